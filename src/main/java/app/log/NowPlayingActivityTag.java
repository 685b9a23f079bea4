package app.log;

import app.device.TagLogger;

import net.selvabex.afr.NowPlayingActivity;

public abstract class NowPlayingActivityTag {
    /**
     * Caches the TagLogger tag for NowPlayingActivity, computed once at class load.
     */
    private static final String tag = TagLogger.getTag(NowPlayingActivity.class);

    public static final String getLogTag() {
        return tag;
    }
}
