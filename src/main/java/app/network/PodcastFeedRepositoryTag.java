/*
 * Supplies one log tag, derived from PodcastFeedRepository and computed once at class load.
 */
package app.network;

import app.device.TagLogger;

public abstract class PodcastFeedRepositoryTag {
    private static final String tag = TagLogger.INSTANCE.getTag(PodcastFeedRepository.class);

    public static String getTag() {
        return tag;
    }
}
