/*
 * Logging tag for PodcastDetailFragment, computed once at class load and returned by getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.PodcastDetailFragment;

public abstract class PodcastDetailFragmentTag {
    private static final String tag = TagLogger.INSTANCE.getTag(PodcastDetailFragment.class);

    public static final String getTag() {
        return tag;
    }
}
