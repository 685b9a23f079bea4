/*
 * Exercises PodcastDatabase directly. An episode counts as available once its file is also stored
 * as downloaded. deletePodcastsNotIn removes the episodes of shows missing from the given names.
 * Queries on empty tables leave no cursor open. Each test gets the singleton through the app
 * context; afterwards it is closed and cleared, so the next test starts with a new instance.
 */
package app.podcast.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.Episode;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PodcastDatabaseTest {
    private final PodcastDatabase db = PodcastDatabase.get(RuntimeEnvironment.getApplication());

    @After
    public void reset() {
        db.close();
        PodcastDatabase.setInstance(null);
    }

    /**
     * Builds an episode whose URL ends with file on the local server; the null arguments show how
     * missing values read back.
     */
    private static Episode episode(String id, String show, String file) {
        return new Episode(id, "Title " + id, "http://localhost:8089/episodes/" + file, show, "", "5000",
                "2025/03/04", "img", null, file, false, null);
    }

    @Test
    public void anEpisodeIsDownloadedWhenItsFileIsStoredAsDownloaded() {
        db.insertPodcast(episode("1", "Bob's Hour", "ep1.mp3"));
        db.insertPodcast(episode("2", "Bob's Hour", "ep2.mp3"));
        // Only episode 1 is stored as downloaded; episode 2 stays only in the plain table.
        db.insertDownloadedPodcast(episode("1", "Bob's Hour", "ep1.mp3"));

        List<Episode> episodes = db.getPodcastsByShow("Bob's Hour");
        assertEquals(2, episodes.size());
        assertTrue(episodes.get(0).isAvailable());
        assertFalse(episodes.get(1).isAvailable());
        assertEquals("", episodes.get(0).getShowImage());  // a missing image reads back empty
    }

    @Test
    public void episodesOfShowsNoLongerInTheFeedAreDeleted() {
        db.insertPodcast(episode("1", "Bob's Hour", "ep1.mp3"));
        db.insertPodcast(episode("2", "Gone", "ep2.mp3"));
        // The array lists the shows whose episodes are kept.
        db.deletePodcastsNotIn(new String[]{"Bob's Hour"});
        assertEquals(1, db.getPodcastsByShow("Bob's Hour").size());
        assertTrue(db.getPodcastsByShow("Gone").isEmpty());
    }

    @Test
    public void readingEmptyTablesLeavesNoCursorOpen() {
        // Opening the database first keeps any errors from that step out of the count taken next.
        db.getWritableDatabase();
        // The errors ShadowCloseGuard has recorded so far; the three reads below must not add any.
        int open = ShadowCloseGuard.getErrors().size();
        assertTrue(db.getDownloadedPodcasts().isEmpty());
        assertTrue(db.getPodcastsByShow("Bob's Hour").isEmpty());
        assertTrue(db.getRecentPodcasts().isEmpty());
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }
}
