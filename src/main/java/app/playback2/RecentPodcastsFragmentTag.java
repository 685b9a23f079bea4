/*
 * Logging tag for RecentPodcastsFragment, computed once at class load and returned unchanged by
 * getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.RecentPodcastsFragment;

public abstract class RecentPodcastsFragmentTag {
    private static final String tag = TagLogger.INSTANCE.getTag(RecentPodcastsFragment.class);

    public static final String getTag() {
        return tag;
    }
}
