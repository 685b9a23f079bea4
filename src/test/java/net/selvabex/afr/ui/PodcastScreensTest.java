/*
 * Launches the app from its launcher intent before each test and drives the podcast screens by
 * clicking views. Each step waits on the main looper through AppHost.idleUntil. Episode data comes
 * from the local server on port 8089, and downloads go to the HostDownloads shadow, whose
 * progress, complete and fail calls move each request along. Tests cover the shows list, a show's
 * header and episodes, both kinds of refresh, playing, downloading with and without the
 * mobile-data warning, cancelling, failing, rows rebound to another episode, deleting, and the
 * recent episodes panel. endProcess() nulls the singletons so each test begins with fresh app
 * state.
 */
package net.selvabex.afr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lineup.PodcastDownloader;
import app.media.MediaLibrary;
import app.media.PodcastLibrary;
import app.media.StreamCatalog;
import app.network.NowPlayingPoller;
import app.network.PlaybackManager;
import app.network.PodcastFeedRepository;
import app.podcast.db.PodcastDatabase;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.selvabex.afr.AppHost;
import net.selvabex.afr.HostDownloads;
import net.selvabex.afr.R;
import net.selvabex.afr.SessionRouting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The podcast screens from the app's start, against the stand-in station server: the shows list,
 * a show's detail with its episodes, playing, downloading (the host's DownloadManager part done by
 * HostDownloads), cancelling and deleting, and the recent episodes panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloads.class, SessionRouting.Sessions.class, SessionRouting.Controllers.class, SessionRouting.Controls.class},
        qualifiers = "w411dp-h891dp")
public class PodcastScreensTest {
    // Night Harbor's three episodes in the order the show screen lists them; the same order is
    // expected after both refresh tests.
    private static final List<String> NIGHT_HARBOR_NEWEST_FIRST =
            Arrays.asList("Night Shift Callers", "The Long Drive Home", "Lighthouse Keepers");

    private FragmentActivity activity;

    @Before
    public void start() throws Exception {
        // The app is prepared before the launch, and every test starts on the launcher screen.
        AppHost.prepare();
        activity = AppHost.launch(AppHost.launcherIntent());
    }

    /** What ends with the app's process: MediaService and the singletons, so the next test starts a fresh app. */
    @After
    public void endProcess() throws Exception {
        AppHost.end();
        NowPlayingPoller.provider.getInstance().stop();
        PlaybackManager.getInstance().release();
        NowPlayingPoller.setInstance(null);
        PodcastFeedRepository.setInstance(null);
        PodcastDatabase.setInstance(null);
        MediaLibrary.Companion.setInstance(null);
        StreamCatalog.setInstance(null);
        // Both classes keep their singleton in a static field named instance, which is nulled
        // through reflection.
        for (Class<?> cls : new Class<?>[] {PodcastLibrary.class, PodcastDownloader.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void showsListOpensAShowWithItsHeaderAndEpisodesNewestFirst() {
        List<String> shows = rowTitles(waitForShows(), R.id.title);
        // Compared as sets, so the order of the shows list does not matter. Set.copyOf also
        // collapses a repeated row title into one.
        assertEquals(Set.of("Night Harbor", "Morning Lantern", "The Open Line", "Weekend Workshop",
                "Starlight Set", "Sunrise Songs", "Midday Mix", "Porch Light Favorites"), Set.copyOf(shows));

        openRow(showsList(), "Night Harbor");
        assertEquals(NIGHT_HARBOR_NEWEST_FIRST, episodeTitles());
        assertEquals("Night Harbor", AppHost.text(activity, R.id.podcastTitle));
        assertEquals("Daily - 12:00 AM - 6:00 AM & 6:00 PM - 12:00 AM", AppHost.text(activity, R.id.podcastSubtitle));
        assertEquals("Calls, stories and quiet conversation for the late hours.", AppHost.text(activity, R.id.expandable_text));
        // Once the show has loaded, its details are visible and the refresh spinner has stopped.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.podcastDetails).getVisibility());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh)).isRefreshing());
        // A row not downloaded shows the download button's image.
        ImageView download = episodeRow("Night Shift Callers").findViewById(R.id.download_icon);
        // getCreatedFromResId gives the resource the drawable was loaded from, so this checks
        // which image is shown, not just that one is set.
        assertEquals(R.drawable.ic_download, shadowOf(download.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pullToRefreshFetchesTheShowAgain() throws Exception {
        openRow(waitForShows(), "Night Harbor");
        episodeTitles();
        PodcastDatabase database = PodcastDatabase.get(activity);
        // Removing the show from the database makes the refresh's effect visible: the wait below
        // needs its three episodes back.
        database.deleteShow("Night Harbor");

        SwipeRefreshLayout swipe = pullToRefresh();

        // The wait ends only when the database holds the 3 episodes again and the spinner has
        // stopped.
        AppHost.idleUntil("the show fetched into the database again", () ->
                database.getPodcastsByShow("Night Harbor").size() == 3 && !swipe.isRefreshing());
        assertEquals(NIGHT_HARBOR_NEWEST_FIRST, episodeTitles());
    }

    @Test
    public void aRefreshServedFromTheDatabaseFirstEndsWithPodcastsUpdated() throws Exception {
        openRow(waitForShows(), "Night Harbor");
        episodeTitles();
        // A one-element array lets the receiver set a flag that the lambda below can read, since
        // both need an effectively final reference.
        boolean[] updated = {false};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = true;
            }
        }, new IntentFilter("net.selvabex.afr.PODCASTS_UPDATED"));

        SwipeRefreshLayout swipe = pullToRefresh();
        AppHost.idleUntil("the fresh episodes announced and the refresh ended", () -> updated[0] && !swipe.isRefreshing());
        assertEquals(NIGHT_HARBOR_NEWEST_FIRST, episodeTitles());
    }

    @Test
    public void aTappedEpisodePlays() {
        openRow(waitForShows(), "Night Harbor");
        episodeTitles();
        episodeRow("The Long Drive Home").performClick();
        waitForPlaying("The Long Drive Home");
        // The playing row's icon becomes an AnimationDrawable.
        AppHost.idleUntil("the row marked as playing", () -> ((ImageView) episodeRow("The Long Drive Home")
                .findViewById(R.id.media_playback_icon)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void anEpisodeDownloadsWithProgressThenPlaysFromItsFileUnderTheDownloadedPodcasts() throws Exception {
        // On mobile data the download asks first, so startDownload expects the warning dialog and
        // accepts it.
        network(ConnectivityManager.TYPE_MOBILE);
        openRow(waitForShows(), "Night Harbor");
        long id = startDownload("Night Shift Callers", true);

        // Worked example: with 2000 of 8000 bytes done, the progress view must show 2000 against a
        // maximum of 8000, one quarter.
        HostDownloads.progress(id, 2000, 8000);
        CircularProgressView progress = episodeRow("Night Shift Callers").findViewById(R.id.progressView);
        AppHost.idleUntil("the progress shown", () -> progress.getProgress() == 2000f && progress.getMaxProgress() == 8000f);
        assertEquals(View.VISIBLE, progress.getVisibility());

        HostDownloads.complete(id);
        // Night Shift Callers is stored as ep1003.mp3 under the app's external files directory.
        File file = new File(activity.getExternalFilesDir(null), "ep1003.mp3");
        AppHost.idleUntil("the episode stored as downloaded", () ->
                file.length() > 0 && PodcastDatabase.get(activity).getDownloadedPodcasts().size() == 1);
        // A completed request no longer appears in HostDownloads' list.
        assertTrue(HostDownloads.ids().isEmpty());

        // Back on the shows list, a "Downloaded Podcasts" row now comes first.
        activity.getSupportFragmentManager().popBackStack();
        AppHost.idleUntil("the downloaded row first", () -> "Downloaded Podcasts".equals(rowTitles(showsList(), R.id.title).get(0)));
        openRow(showsList(), "Downloaded Podcasts");
        // In the downloads screen the show's header row sits above its downloaded episode.
        AppHost.idleUntil("the show's header over its downloaded episode", () ->
                rowTitles(episodeList(), R.id.headerTitle).equals(List.of("Night Harbor"))
                        && rowTitles(episodeList(), R.id.title).equals(List.of("Night Shift Callers")));

        episodeRow("Night Shift Callers").performClick();
        MediaMetadataCompat playing = waitForPlaying("Night Shift Callers");
        // The media id from the playing metadata is looked up in the library: status 2 and the
        // stored file name show the episode played from its download.
        MediaMetadataCompat stored = MediaLibrary.Companion.getInstance().getMetadata(playing.getDescription().getMediaId());
        assertEquals(2L, stored.getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS));
        assertEquals("ep1003.mp3", stored.getString("__file_name__"));
    }

    @Test
    public void aRunningDownloadCancelsAndAFailedOneEnds() {
        // On Wi-Fi there is no warning dialog.
        network(ConnectivityManager.TYPE_WIFI);
        openRow(waitForShows(), "Night Harbor");
        startDownload("Lighthouse Keepers", false);
        // A second click on the button of a row whose request is running cancels that request.
        episodeRow("Lighthouse Keepers").findViewById(R.id.download_button).performClick();
        AppHost.idleUntil("the request removed", () -> HostDownloads.ids().isEmpty());
        assertEquals(View.GONE, episodeRow("Lighthouse Keepers").findViewById(R.id.progressView).getVisibility());

        long id = startDownload("Lighthouse Keepers", false);
        // A failed request ends like a cancelled one: no request left, the progress hidden, the
        // episode's URL (ep1001 for Lighthouse Keepers) not downloading, and nothing stored.
        HostDownloads.fail(id);
        AppHost.idleUntil("the failure reported to the row", () ->
                episodeRow("Lighthouse Keepers").findViewById(R.id.progressView).getVisibility() == View.GONE);
        assertTrue(HostDownloads.ids().isEmpty());
        assertFalse(PodcastDownloader.Companion.getInstance(activity).isDownloading("http://localhost:8089/episodes/ep1001.mp3"));
        assertTrue(PodcastDatabase.get(activity).getDownloadedPodcasts().isEmpty());
    }

    @Test
    public void aRowRecycledFromADownloadingEpisodeStartsItsOwnDownload() {
        network(ConnectivityManager.TYPE_WIFI);
        openRow(waitForShows(), "Night Harbor");
        startDownload("Night Shift Callers", false);
        // The row showing Night Shift Callers' running download is rebound to Lighthouse Keepers.
        // Clicking its button must enqueue a second request rather than cancel the first, so the
        // count reaches 2.
        View row = rebind("Night Shift Callers", "Lighthouse Keepers");
        row.findViewById(R.id.download_button).performClick();
        AppHost.idleUntil("the recycled row's own request", () -> HostDownloads.ids().size() == 2);
    }

    @Test
    public void aDownloadFinishingAfterItsRowWasRecycledMarksItsOwnEpisode() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        openRow(waitForShows(), "Night Harbor");
        long id = startDownload("Night Shift Callers", false);
        rebind("Night Shift Callers", "Lighthouse Keepers");
        HostDownloads.complete(id);
        // Up to the completion's own work, before the list reloads.
        for (int task = 0; task < 1000 && PodcastDatabase.get(activity).getDownloadedPodcasts().isEmpty(); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        MediaLibrary library = MediaLibrary.Companion.getInstance();
        // 1003 (Night Shift Callers, whose request completed) is marked downloaded with status 2.
        // 1001 (Lighthouse Keepers, which the row showed at completion) stays at 0.
        assertEquals(2L, library.getMetadata("1003").getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS));
        assertEquals(0L, library.getMetadata("1001").getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS));
    }

    @Test
    public void deletingTheLastDownloadLeavesTheEmptiedDownloadsScreen() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        openRow(waitForShows(), "Night Harbor");
        // On Wi-Fi there is no warning dialog, and the request is completed immediately.
        HostDownloads.complete(startDownload("The Long Drive Home", false));
        File file = new File(activity.getExternalFilesDir(null), "ep1002.mp3");
        AppHost.idleUntil("the download stored", () -> PodcastDatabase.get(activity).getDownloadedPodcasts().size() == 1);
        activity.getSupportFragmentManager().popBackStack();
        AppHost.idleUntil("the downloaded row", () -> rowTitles(showsList(), R.id.title).contains("Downloaded Podcasts"));
        openRow(showsList(), "Downloaded Podcasts");

        AppHost.idleUntil("the downloaded episode", () -> rowTitles(episodeList(), R.id.title).contains("The Long Drive Home"));
        // On a downloaded row the same button deletes the download.
        episodeRow("The Long Drive Home").findViewById(R.id.download_button).performClick();
        // Advances the main looper clock 300 ms before the polling wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Removing the last download closes the show screen and drops the Downloaded Podcasts row.
        AppHost.idleUntil("back on the shows list without the downloaded row", () ->
                activity.getSupportFragmentManager().findFragmentByTag("show_container") == null
                        && !rowTitles(showsList(), R.id.title).contains("Downloaded Podcasts"));
        assertFalse(file.exists());
        assertTrue(PodcastDatabase.get(activity).getDownloadedPodcasts().isEmpty());
    }

    @Test
    public void recentPanelListsTheRecentEpisodesAndATapPlaysOne() {
        ViewGroup recents = activity.findViewById(R.id.recentPodcastsList);
        // The panel shows 10 rows. text_primary holds the episode title and text_secondary the
        // show's name.
        AppHost.idleUntil("the recent episodes", () -> rowTitles(recents, R.id.text_primary).size() == 10);
        List<String> titles = rowTitles(recents, R.id.text_primary);
        assertEquals("Listeners Pick", titles.get(0));
        assertEquals("Porch Light Favorites", rowTitles(recents, R.id.text_secondary).get(0));

        // getChildAt(1) is the second attached row, whose title is titles.get(1).
        View second = recents.getChildAt(1);
        second.performClick();
        waitForPlaying(titles.get(1));
    }

    // --- helpers ---

    /** The user's pull on the show screen: the SwipeRefreshLayout calls its listener. */
    private SwipeRefreshLayout pullToRefresh() throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // mListener is SwipeRefreshLayout's private field for the listener the screen registered.
        // Calling onRefresh on it directly does what a finished pull gesture triggers.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    private ViewGroup showsList() {
        return activity.findViewById(R.id.podcasts_fragment);
    }

    private ViewGroup waitForShows() {
        // At least 8 rows, the eight shows; a ninth Downloaded Podcasts row appears in later steps
        // of some tests.
        AppHost.idleUntil("the shows", () -> rowTitles(showsList(), R.id.title).size() >= 8);
        return showsList();
    }

    private RecyclerView episodeList() {
        return activity.findViewById(R.id.podcast_list);
    }

    /** The texts of the views with this id in the list's rows, in row order. */
    private static List<String> rowTitles(ViewGroup list, int id) {
        List<String> titles = new ArrayList<>();
        // A missing list yields an empty result, so a wait on it keeps polling instead of failing.
        if (list == null) return titles;
        // Only the attached child views are read, so rows scrolled off screen are absent; the
        // w411dp-h891dp qualifiers fix the screen size that decides how many rows are attached.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row that itself has the id is read directly; a row without such a view adds
            // nothing.
            TextView text = row.getId() == id ? (TextView) row : row.findViewById(id);
            if (text != null) titles.add(text.getText().toString());
        }
        return titles;
    }

    private void openRow(ViewGroup list, String title) {
        // The title must be among the attached rows. Otherwise indexOf gives -1, getChildAt(-1)
        // returns null, and the click throws.
        list.getChildAt(rowTitles(list, R.id.title).indexOf(title)).performClick();
        // The fragment tagged show_container exists once the row click has opened the show screen.
        AppHost.idleUntil("the show screen", () -> activity.getSupportFragmentManager().findFragmentByTag("show_container") != null);
    }

    private List<String> episodeTitles() {
        // Exactly three rows, Night Harbor's number of episodes.
        AppHost.idleUntil("the episodes", () -> rowTitles(episodeList(), R.id.title).size() == 3);
        return rowTitles(episodeList(), R.id.title);
    }

    private View episodeRow(String title) {
        RecyclerView list = episodeList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            // contentEquals compares the title with the CharSequence that getText returns, styled
            // or plain.
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** The list binds the row to another episode, as it does when the row scrolls out and back in. */
    private View rebind(String title, String otherTitle) {
        RecyclerView list = episodeList();
        View row = episodeRow(title);
        // The other title's adapter position is read before the binding. Afterwards the returned
        // view shows the other episode, as a recycled row would.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), list.getChildAdapterPosition(episodeRow(otherTitle)));
        return row;
    }

    /** Taps the row's download button (Yes on the mobile-data warning if asked) and returns the request. */
    private long startDownload(String title, boolean warned) {
        episodeTitles();
        int before = HostDownloads.ids().size();
        episodeRow(title).findViewById(R.id.download_button).performClick();
        // Idling lets the click show its dialog or enqueue its request before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog may be an earlier one, so the check also requires it to be showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(warned, dialog != null && dialog.isShowing());
        if (warned) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil("the request enqueued", () -> HostDownloads.ids().size() == before + 1);
        List<Long> ids = HostDownloads.ids();
        // The newest request is taken to be the last id in the list.
        return ids.get(ids.size() - 1);
    }

    /** The device's active network: mobile data (the download warning's case) or Wi-Fi. */
    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the network connected and available, with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private MediaMetadataCompat waitForPlaying(String title) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // Both the state and the metadata are null until the session publishes them, so both are
        // checked before the title is compared.
        AppHost.playUntil(title + " playing", () -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && controller.getMetadata() != null
                && title.contentEquals(controller.getMetadata().getDescription().getTitle()));
        return controller.getMetadata();
    }
}
