/*
 * Recognises the watch companion app by package name and writes the session and custom-action
 * extras that it reads into a given bundle. Each call edits the bundle in place and keeps no
 * state.
 */
package app.device

import android.os.Bundle

/** Wear OS: its companion app package and the session and custom-action extras a watch reads. */
object WearDetector {
    private const val WEAR_PACKAGE = "com.google.android.wearable.app"
    private const val SLOT_NEXT = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT"
    private const val SLOT_PREVIOUS = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS"
    private const val BACKGROUND_FROM_THEME = "android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME"
    private const val SHOW_ON_WEAR = "android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR"

    fun isWearDevice(packageName: String): Boolean = packageName == WEAR_PACKAGE

    /**
     * A false flag removes the key rather than storing false, so a slot reserved earlier is
     * released.
     */
    fun applyExtras(extras: Bundle, reserveNext: Boolean, reservePrevious: Boolean) {
        if (reserveNext) extras.putBoolean(SLOT_NEXT, true) else extras.remove(SLOT_NEXT)
        if (reservePrevious) extras.putBoolean(SLOT_PREVIOUS, true) else extras.remove(SLOT_PREVIOUS)
    }

    /** The watch takes its background colour from the app theme. */
    fun setUseThemeBackground(extras: Bundle, useThemeBackground: Boolean) {
        // Unlike the slot flags, false is stored here as an explicit value instead of being
        // removed.
        extras.putBoolean(BACKGROUND_FROM_THEME, useThemeBackground)
    }

    fun setShowOnWear(extras: Bundle, show: Boolean) {
        if (show) extras.putBoolean(SHOW_ON_WEAR, true) else extras.remove(SHOW_ON_WEAR)
    }
}
