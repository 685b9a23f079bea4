/*
 * Gives callers the MediaBrowserCompat that an implementer, such as MediaControllerActivity,
 * holds.
 */
package app.playback2;

import android.support.v4.media.MediaBrowserCompat;

public interface MediaBrowserProvider {
    MediaBrowserCompat getMediaBrowser();
}
