/*
 * Recognises the car client by package name, sets or clears the session extras that keep its
 * queue, next and previous button slots in place, and asks the system whether the device is in car
 * mode. The three checks are independent, and none of them keeps state.
 */
package app.device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

/** Android Auto: its client package, the session extras that reserve its button slots, car mode. */
object CarDetector {
    private const val AUTO_PACKAGE = "com.google.android.projection.gearhead"
    private const val SLOT_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE"
    private const val SLOT_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT"
    private const val SLOT_PREVIOUS = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS"

    fun isAndroidAuto(packageName: String): Boolean = packageName == AUTO_PACKAGE

    /**
     * Edits the given bundle in place and returns it. A true flag puts the key and a false one
     * removes it, so (true, false, false) leaves only the queue slot.
     */
    fun applyExtras(extras: Bundle, reserveQueue: Boolean, reserveNext: Boolean, reservePrevious: Boolean): Bundle {
        for ((key, reserve) in listOf(SLOT_QUEUE to reserveQueue, SLOT_NEXT to reserveNext, SLOT_PREVIOUS to reservePrevious)) {
            if (reserve) extras.putBoolean(key, true) else extras.remove(key)
        }
        return extras
    }

    fun isCarMode(context: Context): Boolean =
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_CAR
}
