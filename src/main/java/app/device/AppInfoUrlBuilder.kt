package app.device

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat

/**
 * Adds the app's package name and version code to a feed URL, so the server can tell which app
 * build asks: "http://host/shows" becomes "http://host/shows?app=net.selvabex.afr&version=1".
 */
class AppInfoUrlBuilder {
    companion object {
        @Throws(PackageManager.NameNotFoundException::class)
        fun buildAppInfoUrl(url: String, context: Context): String {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            return Uri.parse(url).buildUpon()
                .appendQueryParameter("app", context.packageName)
                .appendQueryParameter("version", PackageInfoCompat.getLongVersionCode(info).toString())
                .build().toString()
        }
    }
}
