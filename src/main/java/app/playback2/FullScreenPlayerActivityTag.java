/*
 * Logging tag for FullScreenPlayerActivity, computed once at class load and returned unchanged by
 * getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.FullScreenPlayerActivity;

public abstract class FullScreenPlayerActivityTag {
    private static final String tag = TagLogger.INSTANCE.getTag(FullScreenPlayerActivity.class);

    public static final String getTag() {
        return tag;
    }
}
