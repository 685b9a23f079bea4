/*
 * Orders by the wrapped comparator and, only when it returns zero, by media id, so ties still get
 * a fixed order.
 */
package app.media

import android.support.v4.media.MediaMetadataCompat

class MediaIdTieBreakComparator(private val comparator: Comparator<MediaMetadataCompat>) : Comparator<MediaMetadataCompat> {
    override fun compare(o1: MediaMetadataCompat, o2: MediaMetadataCompat): Int {
        val result = comparator.compare(o1, o2)
        if (result != 0) return result
        // Ids are read crosswise, so larger id strings come first; for example, "5r" precedes
        // "3r".
        val id1 = o2.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        val id2 = o1.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        return compareValues(id1, id2)
    }
}
