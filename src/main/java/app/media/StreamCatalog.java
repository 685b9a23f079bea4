/*
 * Keeps a lazily created shared catalog of two live streams, talk and music, each keyed by a fixed
 * media id. init must run before any lookup: it picks the URL scheme from the device, then fills
 * two maps with MediaMetadataCompat entries. The entries in the two maps differ only in artwork:
 * local drawable resources for streams, remote images for webStreams. getMetadata and
 * getTalkAndMusicMetadata read streams, and getWebMetadataList reads webStreams. The Companion
 * supplies the instance and a title-or-id check for live streams.
 */
package app.media;

import kotlin.collections.ArraysKt;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

public final class StreamCatalog {
    /**
     * Set on the first Companion.getInstance call; the static getter alone returns null until
     * then.
     */
    private static StreamCatalog instance;
    private Context appContext;
    private ConcurrentSkipListMap<String, TrackItem> streams = new ConcurrentSkipListMap<>();
    private ConcurrentSkipListMap<String, TrackItem> webStreams = new ConcurrentSkipListMap<>();

    public static final Companion Companion = new Companion();

    public static final StreamCatalog getInstance() {
        return instance;
    }

    public static final void setInstance(StreamCatalog streamCatalog) {
        instance = streamCatalog;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the catalog on first use but does not call init, so its maps start empty.
         */
        public final StreamCatalog getInstance() {
            if (StreamCatalog.getInstance() == null) {
                setInstance(new StreamCatalog());
            }
            return StreamCatalog.getInstance();
        }

        /**
         * Matches either display titles or media ids exactly and case-sensitively; "afrtalkstream"
         * and "AFR Music" match, "afr talk" does not.
         */
        public static boolean isLiveStream(CharSequence streamTitle) {
            return ArraysKt.contains(new String[]{"AFR Talk", "AFR Music"}, streamTitle) || ArraysKt.contains(new String[]{"afrtalkstream", "afrmusicstream"}, streamTitle);
        }
    }

    /**
     * Genre is fixed, and one artwork URI fills both the album-art and display-icon keys.
     */
    private TrackItem buildItem(String mediaId, String mediaTitle, String mediaUri, String albumArtwork) {
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtwork)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, albumArtwork)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "Christian")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaTitle)
                .build();
        return new TrackItem(mediaId, metadata);
    }

    /**
     * Only streams is searched, not webStreams. Unknown ids, or any id before init, return null.
     */
    public final MediaMetadataCompat getMetadata(String streamId) {
        if (streams.containsKey(streamId) && streams.get(streamId) != null) {
            TrackItem trackItem = streams.get(streamId);
            return trackItem.getMetadata();
        }
        return null;
    }

    public final ConcurrentSkipListMap<String, TrackItem> getStreams() {
        return this.streams;
    }

    /**
     * Returns talk then music; before init the lookup yields null and the call fails with a
     * NullPointerException.
     */
    public final List<MediaMetadataCompat> getTalkAndMusicMetadata() {
        TrackItem trackItem = streams.get("afrtalkstream");
        MediaMetadataCompat metadata1 = trackItem.getMetadata();
        TrackItem trackItem2 = streams.get("afrmusicstream");
        return kotlin.collections.CollectionsKt.listOf(new MediaMetadataCompat[]{metadata1, trackItem2.getMetadata()});
    }

    /**
     * Same order and same failure before init as getTalkAndMusicMetadata, but read from
     * webStreams.
     */
    public final List<MediaMetadataCompat> getWebMetadataList() {
        TrackItem trackItem = webStreams.get("afrtalkstream");
        MediaMetadataCompat metadata1 = trackItem.getMetadata();
        TrackItem trackItem2 = webStreams.get("afrmusicstream");
        return kotlin.collections.CollectionsKt.listOf(new MediaMetadataCompat[]{metadata1, trackItem2.getMetadata()});
    }

    public final void init(Context context) {
        // Keeps the application context rather than the caller's, so the catalog does not hold on
        // to a shorter-lived context.
        this.appContext = context.getApplicationContext();
        // Defaults to http; both stream URLs share whichever scheme ends up chosen.
        String streamScheme = "http";
        Context applicationContext = this.appContext;
        // Fire TV devices use the secure scheme for the streams
        if (applicationContext.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            streamScheme = "https";
        }

        String talkURL = streamScheme + "://stream.example/talk.mp4";
        String musicURL = streamScheme + "://stream.example/music.mp4";

        // Repeat calls overwrite the same two keys, so running init again adds no entries.
        this.streams.put("afrtalkstream", buildItem("afrtalkstream", "AFR Talk", talkURL, "android.resource://" + applicationContext.getPackageName() + "/drawable/ic_afr_talk"));
        this.streams.put("afrmusicstream", buildItem("afrmusicstream", "AFR Music", musicURL, "android.resource://" + applicationContext.getPackageName() + "/drawable/ic_afr_music"));

        // Same ids, titles and URLs as streams; only the artwork points to remote images.
        this.webStreams.put("afrtalkstream", buildItem("afrtalkstream", "AFR Talk", talkURL, "https://media.example/images/cast-talk.png"));
        this.webStreams.put("afrmusicstream", buildItem("afrmusicstream", "AFR Music", musicURL, "https://media.example/images/cast-music.png"));
    }
}
