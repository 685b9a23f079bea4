/*
 * Holds the log tag, computed once from PodcastDownloader, for that class's log messages.
 */
package app.lineup;

import androidx.annotation.NonNull;

import app.device.TagLogger;

public abstract class PodcastDownloaderTag {
    private static final String TAG = TagLogger.INSTANCE.getTag(PodcastDownloader.class);

    @NonNull
    public static String getTag() {
        return TAG;
    }
}
