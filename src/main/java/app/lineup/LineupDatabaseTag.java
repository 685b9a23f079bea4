/*
 * Holds the log tag, computed once from LineupDatabase, for that class's error messages.
 */
package app.lineup;

import androidx.annotation.NonNull;

import app.device.TagLogger;

public abstract class LineupDatabaseTag {
    private static final String TAG = TagLogger.INSTANCE.getTag(LineupDatabase.class);

    @NonNull
    public static String getTag() {
        return TAG;
    }
}
