/*
 * Adapts a MediaBrowserCompat.MediaItem to ListItem so it sits in a list as an ordinary row, never
 * a header or separator.
 */
package app.playback2;

import app.list.ListItem;

import android.support.v4.media.MediaBrowserCompat;

import kotlin.jvm.internal.Intrinsics;

public final class MediaItemWrapper implements ListItem {

    private final MediaBrowserCompat.MediaItem mediaItem;

    /**
     * Rejects null, so getMediaItem never returns null.
     */
    public MediaItemWrapper(MediaBrowserCompat.MediaItem mediaItem) {
        Intrinsics.checkNotNullParameter(mediaItem, "mediaItem");
        this.mediaItem = mediaItem;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isSeparator() {
        return false;
    }

    public final MediaBrowserCompat.MediaItem getMediaItem() {
        return this.mediaItem;
    }
}
