/*
 * Decides whether a newer app release exists by comparing the installed version code with values
 * from Firebase Remote Config. ReleaseNotesTask runs as a Callable and reads the release notes
 * text, target version and app URL. It returns a ReleaseNotes only when the installed version is
 * lower, and null otherwise. The task holds its context weakly, so a context that has already been
 * collected also yields null. The enabled flag and the log tag are static and shared through the
 * INSTANCE singleton and static accessors.
 */
package app.lineup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.pm.PackageInfoCompat;

import app.device.TagLogger;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Utilities for fetching and comparing app release notes versions from Firebase Remote Config.
 */
public final class ReleaseNotesChecker {
    /**
     * Static, so the instance getter and setter read and write one flag shared by all callers.
     */
    public static boolean enabled;

    public static final ReleaseNotesChecker INSTANCE = new ReleaseNotesChecker();

    private static final String TAG = TagLogger.INSTANCE.getTag(ReleaseNotesChecker.class);

    @NonNull
    public static String getTag() {
        return TAG;
    }

    private ReleaseNotesChecker() {}

    /** Container for remote release notes information. */
    public static final class ReleaseNotes {
        @NonNull private final String releaseNotes;

        public final int getVersion() {
            return version;
        }

        @NonNull
        public final String getReleaseNotes() {
            return releaseNotes;
        }

        @NonNull
        public final String getUrl() {
            return url;
        }

        private final int version;
        private final @NonNull String url;

        public ReleaseNotes(@NonNull String releaseNotes, long version, @NonNull String url) {
            Intrinsics.checkNotNullParameter(releaseNotes, "releaseNotes");
            Intrinsics.checkNotNullParameter(url, "url");
            this.releaseNotes = releaseNotes;
            // The remote version arrives as a long and is kept as an int.
            this.version = (int) version;
            this.url = url;
        }
    }

    /**
     * Callable task that loads Firebase Remote Config values to determine whether a newer release
     * is available.
     */
    public static final class ReleaseNotesTask implements Callable {
        /**
         * A weak reference, so a pending task does not keep the context alive.
         */
        private final @NonNull WeakReference contextRef;

        @Nullable
        @Override
        public ReleaseNotes call() {
            try {
                Context context = (Context) contextRef.get();
                // If the context is already gone, the task skips every lookup and returns null.
                if (context != null) {
                    PackageInfo pi =
                            context.getPackageManager()
                                    .getPackageInfo(context.getPackageName(), 0);
                    com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig =
                            com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
                    Intrinsics.checkNotNullExpressionValue(remoteConfig, "getInstance(...)");
                    String releaseNotes = remoteConfig.getString("Android_Release_Notes");

                    Intrinsics.checkNotNullExpressionValue(releaseNotes, "getString(...)");
                    // On devices whose manufacturer string matches exactly, the notes come from
                    // the alternate release notes key instead.
                    if (Intrinsics.areEqual(Build.MANUFACTURER, "Amazon")) {
                        releaseNotes = remoteConfig.getString("FireOS_Release_Notes");
                        Intrinsics.checkNotNullExpressionValue(releaseNotes, "getString(...)");
                    }

                    long version = PackageInfoCompat.getLongVersionCode(pi);
                    // For example, installed 41 and remote 42 yields notes for version 42, while a
                    // remote value of 41 or lower yields null.
                    if (version < remoteConfig.getLong("Android_Version")) {
                        long appVersion = remoteConfig.getLong("Android_Version");
                        String url = remoteConfig.getString("App_URL");
                        Intrinsics.checkNotNullExpressionValue(url, "getString(...)");
                        return new ReleaseNotes(releaseNotes, appVersion, url);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A failed package lookup is logged and reported as null, the same result as no
                // update.
                TagLogger.INSTANCE.error(ReleaseNotesChecker.getTag(), "Get app version Error: " + e.getMessage());
            }

            return null;
        }

        public ReleaseNotesTask(@NonNull Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            this.contextRef = new WeakReference(context);
        }
    }

    public final boolean getEnabled() {
        return enabled;
    }

    /**
     * Writes the static field, so every reference to the class sees the change.
     */
    public final void setEnabled(boolean enabled) {
        ReleaseNotesChecker.enabled = enabled;
    }
}
