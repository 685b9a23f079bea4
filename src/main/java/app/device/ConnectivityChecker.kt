@file:Suppress("DEPRECATION")

package app.device

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state checks through the system ConnectivityManager.
 */
object ConnectivityChecker {

    /** True when the network the system routes through now is connected. */
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** True when any network of the device (Wi-Fi, mobile, ethernet ...) is connected. */
    @JvmStatic
    fun isAnyNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        return manager.allNetworks.any { manager.getNetworkInfo(it)?.isConnected == true }
    }

    /** True when the active connection is mobile data, which the user may pay for. */
    @JvmStatic
    fun isMobileDataConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
    }
}
