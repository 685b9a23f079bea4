/*
 * Reads and writes three app settings in one private SharedPreferences file: a cellular download
 * warning flag, a day/night mode integer and a skipped version code. Each static accessor reopens
 * the file through getPrefs. The setters use apply, so the disk write is queued while later reads
 * see the new value at once.
 */
package app.lineup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesStore {
    public static final PreferencesStore INSTANCE = new PreferencesStore();

    private final SharedPreferences getPrefs(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("net.selvabex.afr.utils.PREFS", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        return prefs;
    }

    public static boolean isCellDownloadWarn(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returns false until setCellDownloadWarn stores a value.
        return INSTANCE.getPrefs(context).getBoolean("cell_download_warn", false);
    }

    public static int getDayNightMode(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returns 0 until a value is set; setDayNightMode stores the int as given, with no range
        // check.
        return INSTANCE.getPrefs(context).getInt("day_night_mode", 0);
    }

    public static void setDayNightMode(@NonNull Context context, int dayNight) {
        Intrinsics.checkNotNullParameter(context, "context");
        INSTANCE.getPrefs(context).edit().putInt("day_night_mode", dayNight).apply();
    }

    public static void setCellDownloadWarn(@NonNull Context context, boolean warn) {
        Intrinsics.checkNotNullParameter(context, "context");
        INSTANCE.getPrefs(context).edit().putBoolean("cell_download_warn", warn).apply();
    }

    public static int getSkipVersionCode(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returns 0 when no version code has been stored yet.
        return INSTANCE.getPrefs(context).getInt("skip_version_code", 0);
    }

    public static void setSkipVersionCode(@NonNull Context context, int version) {
        Intrinsics.checkNotNullParameter(context, "context");
        INSTANCE.getPrefs(context).edit().putInt("skip_version_code", version).apply();
    }

    private PreferencesStore() {
    }
}
