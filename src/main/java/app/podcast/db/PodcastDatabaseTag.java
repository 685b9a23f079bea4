/*
 * Holds the logging tag computed once from PodcastDatabase's class for its debug messages.
 */
package app.podcast.db;

import app.device.TagLogger;

public abstract class PodcastDatabaseTag {
    private static final String TAG = TagLogger.INSTANCE.getTag(PodcastDatabase.class);

    public static final String getTag() {
        return TAG;
    }
}
