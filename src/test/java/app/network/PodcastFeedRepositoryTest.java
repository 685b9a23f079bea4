/*
 * Fetches the shows feed from the local server through PodcastFeedRepository and checks that it is
 * stored and can be found again by name. It also checks that a failed fetch leaves the shows and
 * episodes stored earlier in place. Results arrive through a callback on the main looper, so idle
 * runs that looper until something is delivered. After each test the database is closed and both
 * singletons are cleared, so the next test builds fresh ones from its own context.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.model.Episode;
import app.model.Show;
import app.podcast.db.PodcastDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StationServerProcess;

/** The shows feed of the stand-in server, stored in podcasts.db and looked up by name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PodcastFeedRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<List<Show>> delivered = new ArrayList<>();

    @BeforeClass
    public static void server() {
        StationServerProcess.ensureRunning();
    }

    @After
    public void reset() {
        // Closed first, while get still returns the instance to close.
        PodcastDatabase.get(context).close();
        PodcastDatabase.setInstance(null);
        PodcastFeedRepository.setInstance(null);
    }

    /**
     * Returns as soon as delivered has an entry; after millis it returns anyway and leaves the
     * failure to the assertion.
     */
    private void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && delivered.isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theShowsFeedLandsInTheDatabaseAndIsFoundByName() throws Exception {
        PodcastFeedRepository repository = PodcastFeedRepository.provider.getInstance(context);
        repository.fetchFeeds(null, "AFR", delivered::add);
        idle(5000);
        // The server's 8 shows arrive together in one delivered list.
        assertEquals(8, delivered.get(0).size());

        // A lowercase query still finds the show, so the lookup ignores case.
        List<Show> found = repository.findFeedsByName("the open line");
        assertEquals(1, found.size());
        Show show = found.get(0);
        assertEquals("3", show.getId());
        assertEquals("Mon-Fri - 9:00 AM - 6:00 PM", show.getSchedule());
        assertEquals("http://localhost:8089/shows/3/episodes", show.getUrl());
        assertEquals("http://localhost:8089/img/share-talk.png", show.getShareImage());
    }

    @Test
    public void aFailedFetchKeepsTheStoredFeedsAndEpisodes() throws Exception {
        Context failing = new FeedsElsewhere(context);
        // The singleton database the repository reads, opened here with the failing context.
        PodcastDatabase db = PodcastDatabase.get(failing);
        db.insertPodcastFeed(new Show("3", "The Open Line", "Calls", "9:00 AM - 6:00 PM", "Mon-Fri", "url", 0, 1, "img", "share"));
        db.insertPodcast(new Episode("1021", "Budgeting", "url", "The Open Line", "", "6000", "2025/03/03", "img", "img", "ep1021.mp3", false, "site"));

        new PodcastFeedRepository(failing).fetchFeeds(null, "AFR", delivered::add);
        // This check runs before any idling, so the stored feeds are delivered from the database
        // at once, ahead of the web fetch.
        assertEquals(1, delivered.get(0).size());  // the stored feeds come at once
        // Cleared so that idle waits for a delivery after the failed fetch instead of returning at
        // once.
        delivered.clear();
        idle(1500);  // the web fetch fails meanwhile

        // A new repository reads the database again: the stored show has survived the failed
        // fetch.
        assertEquals(1, new PodcastFeedRepository(failing).findFeedsByName("The Open Line").size());
        assertEquals(1, db.getPodcastsByShow("The Open Line").size());
    }

    @Test
    public void aTopLevelArrayInPreTagsIsReadAsItsItems() throws Exception {
        File feed = File.createTempFile("feed", ".json");
        // The JSON is a top-level array inside pre tags, written to a temp file and read through
        // its file URI.
        Files.writeString(feed.toPath(), "<pre>[{\"id\": \"3\"}, {\"id\": \"4\"}]</pre>\n");
        // fetchJson returns an object whose "items" array holds the array's two elements.
        assertEquals(2, JsonFeedFetcher.loader.fetchJson(feed.toURI().toString()).getJSONArray("items").length());
    }
}
