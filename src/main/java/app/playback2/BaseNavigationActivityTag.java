/*
 * Logging tag for BaseNavigationActivity, computed once at class load and returned unchanged by
 * getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.BaseNavigationActivity;

public abstract class BaseNavigationActivityTag {
    private static final String tag = TagLogger.INSTANCE.getTag(BaseNavigationActivity.class);

    public static final String getTag() {
        return tag;
    }
}
