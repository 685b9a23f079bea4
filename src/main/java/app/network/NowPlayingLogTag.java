/*
 * Supplies one log tag, derived from NowPlayingPoller and computed once at class load.
 */
package app.network;

import app.device.TagLogger;

public abstract class NowPlayingLogTag {
    private static final String tag = TagLogger.INSTANCE.getTag(NowPlayingPoller.class);

    public static String getTag() {
        return tag;
    }
}
