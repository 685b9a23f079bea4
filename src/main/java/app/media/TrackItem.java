/*
 * Pairs a fixed track id with replaceable media metadata; equality is by identity, while the hash
 * comes from the id.
 */
package app.media;

import android.support.v4.media.MediaMetadataCompat;

public final class TrackItem {
    private final String trackId;
    /**
     * The only mutable state; setMetadata replaces it in place.
     */
    private MediaMetadataCompat metadata;

    public TrackItem(String trackId, MediaMetadataCompat metadata) {
        // trackId must be non-null, because hashCode dereferences it.
        this.trackId = trackId;
        this.metadata = metadata;
    }

    public final MediaMetadataCompat getMetadata() {
        return this.metadata;
    }

    public final void setMetadata(MediaMetadataCompat mediaMetadataCompat) {
        this.metadata = mediaMetadataCompat;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return this.trackId.hashCode();
    }
}
