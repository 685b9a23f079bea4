package app.device

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.annotation.XmlRes
import org.xmlpull.v1.XmlPullParser
import java.security.MessageDigest

/**
 * Decides which browse clients get the full root, from an XML list of
 * `<signature name package><key release>sha-256 hex</key></signature>` entries. A caller is known
 * when its package is listed, belongs to the calling uid and, if the entry has keys, is signed
 * with one of them. Debug keys (release="false") count only while this app is debuggable.
 */
class PackageValidator(context: Context, @XmlRes xmlResId: Int) {
    private val packageManager: PackageManager = context.packageManager
    private val callers: Map<String, Set<String>>

    init {
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val map = HashMap<String, MutableSet<String>>()
        val parser = context.resources.getXml(xmlResId)
        var keys: MutableSet<String>? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "signature" -> keys = map.getOrPut(parser.getAttributeValue(null, "package")) { HashSet() }
                "key" -> {
                    val release = parser.getAttributeValue(null, "release") != "false"
                    val digest = parser.nextText().replace(Regex("[\\s:]"), "").lowercase()
                    if (release || debuggable) keys?.add(digest)
                }
            }
        }
        parser.close()
        callers = map
    }

    fun isKnownCaller(callingPackage: String, callingUid: Int): Boolean {
        val keys = callers[callingPackage] ?: return false
        val uidPackages = packageManager.getPackagesForUid(callingUid) ?: return false
        if (callingPackage !in uidPackages) return false
        return keys.isEmpty() || signatures(callingPackage).any { digest(it) in keys }
    }

    @Suppress("DEPRECATION")
    private fun signatures(packageName: String): Array<Signature> = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        } ?: emptyArray()
    } catch (e: PackageManager.NameNotFoundException) {
        emptyArray()
    }

    private fun digest(signature: Signature): String =
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
