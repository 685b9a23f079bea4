package queue;

import android.support.v4.media.session.MediaSessionCompat;

import app.util.IdCodec;

import java.util.List;

public final class QueueUtils {
    private QueueUtils() {
    }

    /**
     * Position of the item with this media id in the session queue, or -1 when it is not there.
     * The queue's ids carry their categories before the item's own id (IdCodec.encode).
     */
    public static int indexOfMediaId(List<MediaSessionCompat.QueueItem> queue, String mediaId) {
        for (int i = 0; i < queue.size(); i++) {
            if (mediaId != null && mediaId.equals(IdCodec.INSTANCE.extractMusicId(queue.get(i).getDescription().getMediaId()))) {
                return i;
            }
        }
        return -1;
    }
}
