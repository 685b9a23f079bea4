/*
 * Checks the live-stream catalog after init with the app context. The first two entries of
 * getTalkAndMusicMetadata are talk, then music. StreamCatalog.Companion.isLiveStream recognises
 * each entry from both its title and its media id, and each entry's album art URI names a drawable
 * in the app's own package. The web metadata list carries a remote image URL instead, and an
 * ordinary episode title is not taken for a live stream.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StreamCatalogTest {

    @Test
    public void streamsCarryTheTitlesOtherClassesCompareWithAndTheirArtResolvesInTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // Companion is how Java reaches the Kotlin companion object's members; init runs here
        // before any metadata is read.
        StreamCatalog catalog = StreamCatalog.Companion.getInstance();
        catalog.init(context);

        List<MediaMetadataCompat> streams = catalog.getTalkAndMusicMetadata();
        assertEquals("AFR Talk", streams.get(0).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("AFR Music", streams.get(1).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        for (MediaMetadataCompat stream : streams) {
            assertTrue(StreamCatalog.Companion.isLiveStream(stream.getDescription().getTitle()));
            assertTrue(StreamCatalog.Companion.isLiveStream(stream.getDescription().getMediaId()));
            Uri art = Uri.parse(stream.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
            assertEquals(context.getPackageName(), art.getAuthority());
            // getIdentifier returns 0 when the package has no drawable of that name, so a nonzero
            // id means the URI's last path segment is a real resource.
            assertNotEquals(0, context.getResources().getIdentifier(art.getLastPathSegment(), "drawable", art.getAuthority()));
        }
        // Index 1 of the web list points at an https image, not a package resource as the app list
        // does.
        assertEquals("https://media.example/images/cast-music.png",
                catalog.getWebMetadataList().get(1).getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        assertFalse(StreamCatalog.Companion.isLiveStream("The Long Drive Home"));
    }
}
