package app.listitem;

import android.support.v4.media.MediaBrowserCompat;

import app.list.ListItem;

/**
 * A show row (title and image) or a recent episode row (title, show, image and the item to play).
 */
public record PodcastItem(String title, String show, String imageUrl, MediaBrowserCompat.MediaItem mediaItem)
        implements ListItem {

    public PodcastItem(String title, String imageUrl) {
        this(title, "", imageUrl, null);
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isSeparator() {
        return false;
    }
}
