/*
 * Inspects the media session attached to an activity to decide whether a titled live stream is
 * playing and whether it differs from a given station. isPlayingDifferentStation builds on
 * isTitleSet. Both return false when the activity has no media controller or the controller has no
 * metadata. The checks read the controller on each call and keep no state; callers reach them
 * through the static checker instance.
 */
package app.lineup;

import android.app.Activity;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;

import app.media.StreamCatalog;

import kotlin.jvm.internal.Intrinsics;

public abstract class MediaSessionUtils {
    public static final class MediaSessionChecker {
        /**
         * True only when a controller with metadata exists, its title is non-empty, and
         * isLiveStream accepts the description title.
         */
        public final boolean isTitleSet(@NonNull Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            MediaControllerCompat mediaController =
                    MediaControllerCompat.getMediaController(activity);
            if (mediaController != null && (mediaController.getMetadata() != null)) {
                MediaMetadataCompat currentMedia = mediaController.getMetadata();
                if (currentMedia != null) {
                    CharSequence title = currentMedia.getText(MediaMetadataCompat.METADATA_KEY_TITLE);
                    // A null or empty metadata title fails the check before the description is
                    // consulted.
                    if (title == null || title.length() == 0) {
                        return false;
                    }
                } else return false;
                // The live-stream decision uses the description title, which can differ from the
                // metadata title checked above.
                MediaDescriptionCompat description = currentMedia.getDescription();
                // When there is no description, null is passed to isLiveStream.
                return StreamCatalog.Companion.isLiveStream(description != null ? description.getTitle() : null);

            } else {
                return false;
            }
        }

        public final boolean isPlayingDifferentStation(@NonNull String station,
                @NonNull Activity activity) {
            Intrinsics.checkNotNullParameter(station, "station");
            Intrinsics.checkNotNullParameter(activity, "activity");
            MediaControllerCompat mediaController =
                    MediaControllerCompat.getMediaController(activity);
            // With a metadata title equal to station the result is false; a different title gives
            // true only if isTitleSet also passed. The comparison uses exact, case-sensitive
            // equality.
            return mediaController != null
                    && (mediaController.getMetadata() != null)
                    && isTitleSet(activity)
                    && !Intrinsics.areEqual(
                            mediaController.getMetadata().getText(MediaMetadataCompat.METADATA_KEY_TITLE), station);
        }

        private MediaSessionChecker() {}
    }

    public static final MediaSessionChecker checker = new MediaSessionChecker();
}
