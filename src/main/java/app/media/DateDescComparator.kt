/*
 * Sorts metadata by date string in descending order, with later strings first.
 */
package app.media

import android.support.v4.media.MediaMetadataCompat

class DateDescComparator : Comparator<MediaMetadataCompat> {
    override fun compare(o1: MediaMetadataCompat, o2: MediaMetadataCompat): Int {
        val d1 = o1.getString(MediaMetadataCompat.METADATA_KEY_DATE)
        val d2 = o2.getString(MediaMetadataCompat.METADATA_KEY_DATE)
        // With d2 passed first, a missing date, which compareValues ranks lowest, sorts after
        // every dated item.
        return compareValues(d2, d1)
    }
}
