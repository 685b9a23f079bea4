package push

import android.content.Context
import com.onesignal.common.services.IServiceProvider
import com.onesignal.IOneSignal
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationsManager
import com.onesignal.user.IUserManager

/**
 * Every accessor goes through one lazily taken provider, cast to IOneSignal.
 */
object PushSdk {
    @JvmStatic
    val notifications: INotificationsManager
        get() = getServiceProvider().notifications

    private fun getServiceProvider(): IOneSignal = serviceLazy.value as IOneSignal

    @JvmStatic
    fun initializeWithoutAppId(context: Context): Boolean {
        // Passes null as the app id and returns the result of initWithContext.
        return getServiceProvider().initWithContext(context, null)
    }

    // Taken on first access: the SDK's own instance, the one its receivers and services start too.
    private val serviceLazy: Lazy<IServiceProvider> = lazy { OneSignal.services }

    @JvmStatic
    fun initializeWithAppId(context: Context, appId: String) {
        getServiceProvider().initWithContext(context, appId)
    }

    @JvmStatic
    val user: IUserManager
        get() = getServiceProvider().user

    /**
     * The same instance, exposed as IServiceProvider.
     */
    val services: IServiceProvider
        get() = getServiceProvider() as IServiceProvider
}
