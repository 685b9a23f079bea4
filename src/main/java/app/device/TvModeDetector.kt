/*
 * Tells whether the system UI mode reports a television, reading UiModeManager on each call.
 */
package app.device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object TvModeDetector {
    fun isTvMode(context: Context): Boolean =
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
}
