/*
 * Holds one log tag, computed once at class load from PodcastLibrary's class.
 */
package app.media;

import app.device.TagLogger;

public abstract class PodcastLibraryTag {
    private static final String TAG = TagLogger.INSTANCE.getTag(PodcastLibrary.class);

    public static final String getTag() {
        return TAG;
    }
}
