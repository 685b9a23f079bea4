package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import app.model.Chapter;
import app.model.Episode;
import app.model.Show;
import app.network.NowPlayingPoller;
import app.network.PodcastFeedRepository;
import app.podcast.db.PodcastDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.selvabex.afr.core.audioplayer.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StationServerProcess;

/**
 * The browse tree as a media browser sees it: a MediaBrowserCompat connected to MediaService, whose
 * MediaLibrary answers from podcasts.db and the stand-in station server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaLibraryBrowseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaBrowserCompat browser;

    @Before
    public void connect() {
        StationServerProcess.ensureRunning();
        MediaService service = Robolectric.setupService(MediaService.class);
        ComponentName name = new ComponentName(app, MediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
    }

    @After
    public void reset() {
        browser.disconnect();
        NowPlayingPoller.provider.getInstance().stop();
        NowPlayingPoller.setInstance(null);
        PodcastFeedRepository.setInstance(null);
        PodcastDatabase.get(app).close();
        PodcastDatabase.setInstance(null);
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    private List<MediaItem> children(String parentId) {
        List<MediaItem> loaded = new ArrayList<>();
        boolean[] answered = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> items) {
                loaded.addAll(items);
                answered[0] = true;
            }
        });
        waitFor(() -> answered[0]);
        browser.unsubscribe(parentId);
        return loaded;
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) titles.add(String.valueOf(item.getDescription().getTitle()));
        return titles;
    }

    private static MediaItem named(List<MediaItem> items, String title) {
        return items.get(titles(items).indexOf(title));
    }

    private static Episode episode(String id, String show) {
        return new Episode(id, "Episode " + id, "http://localhost:8089/episodes/ep" + id + ".mp3", show, "", "5000",
                "2025/03/04", "http://localhost:8089/img/x.png", "", "ep" + id + ".mp3", true, "");
    }

    @Test
    public void phoneAndCarTreesListStreamsShowsEpisodesRecentsAndDownloads() {
        List<MediaItem> root = children("AFR");
        assertEquals(Arrays.asList("AFR Talk", "AFR Music"), titles(root).subList(0, 2));
        assertTrue(root.get(0).isPlayable() && root.get(1).isPlayable());
        assertEquals(10, root.size());
        assertTrue(titles(root).containsAll(Arrays.asList("Night Harbor", "Morning Lantern", "Porch Light Favorites")));

        List<MediaItem> episodes = children(named(root, "Night Harbor").getMediaId());
        assertEquals(Arrays.asList("Night Shift Callers", "The Long Drive Home", "Lighthouse Keepers"), titles(episodes));
        assertTrue(episodes.get(0).isPlayable());

        List<MediaItem> car = children("AFR_CAR");
        assertEquals(Arrays.asList("Radio", "Recent", "Podcasts", "Downloaded"), titles(car));

        List<MediaItem> recent = children(named(car, "Recent").getMediaId());
        assertEquals(10, recent.size());
        assertEquals("Listeners Pick", titles(recent).get(0));

        PodcastDatabase db = PodcastDatabase.get(app);
        db.insertDownloadedPodcast(episode("1002", "Night Harbor"));
        db.insertDownloadedPodcast(episode("1021", "The Open Line"));
        db.insertDownloadedPodcast(episode("1001", "Night Harbor"));
        List<MediaItem> downloaded = children(named(car, "Downloaded").getMediaId());
        assertEquals(Arrays.asList("Episode 1002", "Episode 1001", "Episode 1021"), titles(downloaded));
        assertEquals("Night Harbor", downloaded.get(1).getDescription().getExtras().getString("show"));

        assertTrue(titles(children(named(car, "Podcasts").getMediaId())).contains("Night Harbor"));

        // The car root starts the now-playing poller; the streams then carry the show on air.
        waitFor(() -> NowPlayingPoller.provider.getInstance().getItems().size() == 2);
        List<Chapter> now = NowPlayingPoller.provider.getInstance().getItems();
        List<MediaItem> radio = children(named(car, "Radio").getMediaId());
        assertEquals(now.get(0).getTitle(), String.valueOf(radio.get(0).getDescription().getSubtitle()));
        assertEquals(now.get(1).getTitle(), String.valueOf(radio.get(1).getDescription().getSubtitle()));
    }

    @Test
    public void offlineWithNoStoredShowsTheRootListsOnlyTheStreams() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("AFR Talk", "AFR Music"), titles(children("AFR")));
    }

    @Test
    public void aShowWhoseFeedFailsIsAnsweredWithAnEmptyList() {
        PodcastDatabase.get(app).insertPodcastFeed(new Show("99", "Broken Feed", "", "", "", "http://localhost:8089/shows", 0, 0, "", ""));
        assertTrue(children("Podcasts$/Broken Feed").isEmpty());
    }
}
