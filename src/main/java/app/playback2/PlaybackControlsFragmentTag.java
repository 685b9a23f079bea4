/*
 * Logging tag for PlaybackControlsFragment, computed once at class load and returned unchanged by
 * getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.PlaybackControlsFragment;

public abstract class PlaybackControlsFragmentTag {
    private static final String tag = TagLogger.INSTANCE.getTag(PlaybackControlsFragment.class);

    public static final String getTag() {
        return tag;
    }
}
