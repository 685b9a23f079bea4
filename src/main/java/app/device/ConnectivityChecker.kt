package app.device

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state checks. Only isOnline is here so far; the data-layer work adds the others
 * (isAnyNetworkConnected, isMobileDataConnected) to this same object.
 */
object ConnectivityChecker {
    /** True when the active network is connected. */
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
