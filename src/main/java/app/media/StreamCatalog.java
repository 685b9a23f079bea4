package app.media;

import kotlin.collections.ArraysKt;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

public final class StreamCatalog {
    /**
     * Unset until Companion.getInstance runs, and the streams stay empty until init is called.
     */
    private static StreamCatalog instance;
    private Context appContext;
    private ConcurrentSkipListMap<String, TrackItem> talkStreams = new ConcurrentSkipListMap<>();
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
         * Creates the catalog lazily on first call. This does not call init.
         */
        public final StreamCatalog getInstance() {
            if (StreamCatalog.getInstance() == null) {
                setInstance(new StreamCatalog());
            }
            StreamCatalog catalog = StreamCatalog.getInstance();
            return catalog;
        }

        public static boolean isLiveStream(CharSequence streamTitle) {
            // Matches either the display titles or the stream ids.
            return ArraysKt.contains(new String[]{"AFR Talk", "AFR Music"}, streamTitle) || ArraysKt.contains(new String[]{"afrtalkstream", "afrmusicstream"}, streamTitle);
        }
    }

    /**
     * TrackItem equality is identity, so every build makes a distinct item even for the same
     * mediaId.
     */
    private TrackItem buildItem(String mediaId, String mediaTitle, String mediaUri, String albumArtwork) {
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString("android.media.metadata.MEDIA_ID", mediaId)
                .putString("android.media.metadata.MEDIA_URI", mediaUri)
                .putString("android.media.metadata.ALBUM_ART_URI", albumArtwork)
                .putString("android.media.metadata.DISPLAY_ICON_URI", albumArtwork)
                .putString("android.media.metadata.GENRE", "Christian")
                .putString("android.media.metadata.TITLE", mediaTitle)
                .build();
        return new TrackItem(mediaId, metadata);
    }

    /**
     * Only talkStreams is searched. Unknown ids, or any id before init, return null.
     */
    public final MediaMetadataCompat getMetadata(String streamId) {
        if (talkStreams.containsKey(streamId) && talkStreams.get(streamId) != null) {
            TrackItem trackItem = talkStreams.get(streamId);
            return trackItem.getMetadata();
        }
        return null;
    }

    public final ConcurrentSkipListMap<String, TrackItem> getStreams() {
        return this.talkStreams;
    }

    /**
     * Requires init to have run. Before that both lookups return null and this throws.
     */
    public final List<MediaMetadataCompat> getTalkAndMusicMetadata() {
        TrackItem trackItem = talkStreams.get("afrtalkstream");
        MediaMetadataCompat metadata1 = trackItem.getMetadata();
        TrackItem trackItem2 = talkStreams.get("afrmusicstream");
        return kotlin.collections.CollectionsKt.listOf(new MediaMetadataCompat[]{metadata1, trackItem2.getMetadata()});
    }

    /**
     * Same streams as getTalkAndMusicMetadata, with artwork as https URLs instead of
     * android.resource URIs. It also throws before init.
     */
    public final List<MediaMetadataCompat> getWebMetadataList() {
        TrackItem trackItem = webStreams.get("afrtalkstream");
        MediaMetadataCompat metadata1 = trackItem.getMetadata();
        TrackItem trackItem2 = webStreams.get("afrmusicstream");
        return kotlin.collections.CollectionsKt.listOf(new MediaMetadataCompat[]{metadata1, trackItem2.getMetadata()});
    }

    public final void init(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained.
        this.appContext = context.getApplicationContext();
        String streamServer = "http";
        Context applicationContext = this.appContext;
        // Fire TV devices use the secure scheme for the streams
        if (applicationContext.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            streamServer = "https";
        }

        String talkURL = streamServer + "://stream.example/talk.mp4";
        String musicURL = streamServer + "://stream.example/music.mp4";

        // Keys are fixed, so calling init again replaces the items rather than adding more.
        this.talkStreams.put("afrtalkstream", buildItem("afrtalkstream", "AFR Talk", talkURL, "android.resource://" + applicationContext.getPackageName() + "/drawable/ic_afr_talk"));
        this.talkStreams.put("afrmusicstream", buildItem("afrmusicstream", "AFR Music", musicURL, "android.resource://" + applicationContext.getPackageName() + "/drawable/ic_afr_music"));

        this.webStreams.put("afrtalkstream", buildItem("afrtalkstream", "AFR Talk", talkURL, "https://media.example/images/cast-talk.png"));
        this.webStreams.put("afrmusicstream", buildItem("afrmusicstream", "AFR Music", musicURL, "https://media.example/images/cast-music.png"));
    }
}
