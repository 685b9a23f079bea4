/*
 * Logging tag for PodcastItemViewHolder, computed once at class load and returned by getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.PodcastItemViewHolder;

public abstract class PodcastItemViewHolderTag {
    private static final String tag = TagLogger.INSTANCE.getTag(PodcastItemViewHolder.class);

    public static final String getTag() {
        return tag;
    }
}
