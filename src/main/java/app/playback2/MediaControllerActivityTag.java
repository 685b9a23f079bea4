/*
 * Logging tag for MediaControllerActivity, computed once at class load; getTag returns it.
 */
package app.playback2;

import app.device.TagLogger;

public abstract class MediaControllerActivityTag {
    private static final String tag = TagLogger.INSTANCE.getTag(MediaControllerActivity.class);

    public static final String getTag() {
        return tag;
    }
}
