package push

import android.content.Context
import com.onesignal.common.services.IServiceProvider
import com.onesignal.notifications.n_2

/**
 * Every accessor goes through one lazily created provider, cast to PushFacade.
 */
object PushSdk {
    @JvmStatic
    val notifications: n_2
        get() = getServiceProvider().notifications

    private fun getServiceProvider(): PushFacade = serviceLazy.value as PushFacade

    @JvmStatic
    fun initializeWithoutAppId(context: Context): Boolean {
        // Passes null as the app id and returns the result of initWithContext.
        return getServiceProvider().initWithContext(context, null)
    }

    // Created on first access.
    private val serviceLazy: Lazy<IServiceProvider> = lazy { com.onesignal.internal.a_2() }

    @JvmStatic
    fun initializeWithAppId(context: Context, appId: String) {
        getServiceProvider().initWithContext(context, appId)
    }

    @JvmStatic
    val user: H6.a_2
        get() = getServiceProvider().user

    /**
     * The same instance, exposed as IServiceProvider.
     */
    val services: IServiceProvider
        get() = getServiceProvider() as IServiceProvider
}
