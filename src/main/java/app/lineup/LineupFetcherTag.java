/*
 * Holds the log tag, computed once from LineupFetcher, for its debug and error messages.
 */
package app.lineup;

import androidx.annotation.NonNull;

import app.device.TagLogger;

public abstract class LineupFetcherTag {
    private static final String TAG = TagLogger.INSTANCE.getTag(LineupFetcher.class);

    @NonNull
    public static String getTag() {
        return TAG;
    }
}
