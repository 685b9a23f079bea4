/*
 * Runs MediaService under Robolectric the way the system would. The service is created and its
 * binder is registered for bindService. Each test then connects a MediaBrowserCompat and a
 * MediaControllerCompat, plays a live stream or a podcast episode by media id, and checks the
 * session's playback state, metadata, notification and foreground status. await() drives the main
 * looper, delivers queued start commands and sleeps so the player's own threads can advance. Feeds
 * and audio come from a local HTTP server on port 8089, which server() makes sure is running once
 * for the class. destroyAndForget() nulls the app's singletons after each test.
 */
package net.selvabex.afr.core.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import app.media.MediaLibrary;
import app.media.PodcastLibrary;
import app.media.StreamCatalog;
import app.network.NowPlayingPoller;
import app.network.PlaybackManager;
import app.network.PodcastFeedRepository;
import app.podcast.db.PodcastDatabase;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.StationServerProcess;
import stubs.SystemMediaSessions;

/**
 * MediaService as the system runs it: created and bound by its browser-service intent, browsed and
 * controlled through MediaBrowserCompat/MediaControllerCompat, its start commands delivered, the
 * feeds, streams and episodes coming from the stand-in server. The host's decoders are Robolectric's
 * MediaCodec shadows (one passing audio through for each format the server sends), so ExoPlayer
 * really loads and plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaServiceTest {
    /**
     * Media ids of the two live streams; an episode's id is cut from its media id after "$|" in
     * the same way in aDownloadedEpisodePlaysFromItsFile.
     */
    private static final String TALK = "Radio$/Christian$|afrtalkstream";
    private static final String MUSIC = "Radio$/Christian$|afrmusicstream";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaService> service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    /**
     * Both are filled by the controller callback in connect(). They keep every display subtitle
     * and every playback state in arrival order, so a test can check values that the current
     * metadata or state has already replaced.
     */
    private final List<String> subtitles = new ArrayList<>();
    private final List<PlaybackStateCompat> states = new ArrayList<>();

    @BeforeClass
    public static void server() {
        StationServerProcess.ensureRunning();
    }

    @Before
    public void createAndBind() {
        // The decoders are added to the codec list before the service is created, one for each
        // MIME type of the server's audio.
        decoder("host.mp3", "audio/mpeg");
        decoder("host.aac", "audio/mp4a-latm");
        // Only onCreate runs here; binding and start commands are driven by the tests.
        service = Robolectric.buildService(MediaService.class).create();
        ComponentName component = new ComponentName(app, MediaService.class);
        // After this, bindService for MediaService's component receives the binder returned by
        // onBind for the browser-service action, so a MediaBrowserCompat in a test connects to
        // this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));
    }

    /** One process per test, as far as the app's singletons go. */
    @After
    public void destroyAndForget() throws Exception {
        // Stops the service, the poller and the player, then nulls each singleton so the next test
        // does not get these instances back.
        service.destroy();
        NowPlayingPoller.getInstance().stop();
        PlaybackManager.getInstance().release();
        NowPlayingPoller.setInstance(null);
        MediaLibrary.Companion.setInstance(null);
        StreamCatalog.setInstance(null);
        PodcastFeedRepository.setInstance(null);
        PodcastDatabase.setInstance(null);
        // PodcastLibrary is reset by writing null into its static field named instance through
        // reflection.
        Field library = PodcastLibrary.class.getDeclaredField("instance");
        library.setAccessible(true);
        library.set(null, null);
    }

    private static void decoder(String name, String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // Registers codec info that advertises the MIME type under the given name, so a codec
        // lookup for that type finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        // The shadow codec has 100,000-byte input and output buffers and copies each input buffer
        // to the output unchanged, so "decoding" passes the bytes straight through.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    private void connect(Context context) {
        // No root hints are passed, so the service receives a null bundle on connect.
        browser = new MediaBrowserCompat(context, new ComponentName(app, MediaService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect() is asynchronous; await() runs the looper until the connection callback has
        // arrived.
        await(browser::isConnected);
        controller = new MediaControllerCompat(context, browser.getSessionToken());
        // The service's session and its notification manager's controller are read from private
        // fields. field() looks only at fields declared on the object's own class.
        MediaSessionCompat session = (MediaSessionCompat) field(service.get(), "session");
        SystemMediaSessions.join(session, controller, session.getController(),
                (MediaControllerCompat) field(field(service.get(), "mediaNotificationManager"), "controller"));
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                // A null subtitle is stored as null. The songs test searches all stored values for
                // its "title - artist" line.
                subtitles.add(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
            }

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state);
            }
        });
    }

    /** Runs the main looper (and its clock) in 10 ms steps while the player's threads work. */
    private void await(BooleanSupplier condition) {
        // Worked bound: at most 2000 rounds, each advancing the looper clock 10 ms and sleeping 5
        // ms in real time. That gives about 20 s of looper time and 10 s of sleep before the final
        // assert fails. A condition that is already true returns without any round.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Started services stay queued in the shadow until delivered, so each round hands them
            // to the service.
            deliverStartCommands();
            try {
                // The real sleep gives the player's background threads time, which advancing the
                // looper clock does not.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The system's part after startForegroundService: the service's onStartCommand. */
    private void deliverStartCommands() {
        // Every queued start is delivered in order, each with flags 0 and start id 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(started).startCommand(0, 1);
        }
    }

    private PlaybackStateCompat state() {
        return controller.getPlaybackState();
    }

    private void play(String mediaId) {
        controller.getTransportControls().playFromMediaId(mediaId, null);
        // Runs the session callback posted by the transport control before looking for the start
        // command it may queue.
        ShadowLooper.idleMainLooper();
        deliverStartCommands();
        // play() returns only once the state reads PLAYING; otherwise await() fails the test.
        await(() -> state().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<List<MediaBrowserCompat.MediaItem>> result = new ArrayList<>();
        // Only the first delivered list is returned; later reloads of the same parent are appended
        // to result and ignored.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                result.add(items);
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    /** The newest episode of the first show, browsed as a client would: root, show, episode. */
    private MediaBrowserCompat.MediaItem firstEpisode() {
        // Playable items at the root are skipped. The first browsable item is taken as the show,
        // and its first child as the episode.
        for (MediaBrowserCompat.MediaItem show : children(browser.getRoot())) {
            if (show.isBrowsable()) return children(show.getMediaId()).get(0);
        }
        throw new AssertionError("no show");
    }

    private void customAction(String action, Bundle extras) {
        // Precondition: a playback state already exists. The position update time serves only as a
        // change marker, so the wait ends at the first state published after the action, whatever
        // that state says.
        long updated = state().getLastPositionUpdateTime();
        controller.getTransportControls().sendCustomAction(action, extras);
        await(() -> state().getLastPositionUpdateTime() != updated);
    }

    private static JSONObject feed(String path) throws Exception {
        // A blocking HTTP read of the server's JSON. The result is the first element of its
        // "items" array, for example the show now on air for /nowplaying or the first song for
        // /songs.
        try (InputStream in = new URL("http://localhost:8089" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items").getJSONObject(0);
        }
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField finds only fields declared on the runtime class itself, not
            // inherited ones; a missing name becomes an AssertionError.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theAppGetsTheFullRootAutoTheCarRootAndAnUnknownCallerTheEmptyOne() {
        connect(app);
        // The app's own package gets the full root.
        assertEquals("AFR", browser.getRoot());
        browser.disconnect();

        // A caller registered under the projection package, with its uid as the binder's calling
        // uid, gets the car root.
        connectAs(54322, "com.google.android.projection.gearhead");
        assertEquals("AFR_CAR", browser.getRoot());
        browser.disconnect();

        connectAs(54321, "com.example.other");
        // Any other package gets the empty root, whose child list loads as an empty list rather
        // than never loading.
        assertEquals("__EMPTY_ROOT__", browser.getRoot());
        assertTrue(children("__EMPTY_ROOT__").isEmpty());
    }

    private void connectAs(int uid, String packageName) {
        // The package manager maps the uid to the package, and ShadowBinder makes that uid the
        // calling one during connect, so the service can read both.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        ShadowBinder.setCallingUid(uid);
        // The wrapper reports the given package as the client's own package name.
        connect(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        });
        // Reset right after connecting, so later calls in the test run under the default calling
        // uid.
        ShadowBinder.reset();
    }

    @Test
    public void theTalkStreamPlaysAndTheSessionNamesTheShowOnAir() throws Exception {
        connect(app);
        play(TALK);
        // The expected show is read from the server's /nowplaying feed during the test, not from a
        // fixed string.
        String show = feed("/nowplaying").getString("showName");
        await(() -> show.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)));
        assertEquals("AFR Talk", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(show, controller.getQueueTitle());
        // A live stream publishes no custom actions; an episode publishes two (see the episode
        // test).
        assertTrue(state().getCustomActions().isEmpty());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification follows the session's metadata once it is shown.
        await(() -> shadowOf(notifications).getNotification(488433) != null && show.equals(String.valueOf(
                shadowOf(notifications).getNotification(488433).extras.getCharSequence(NotificationCompat.EXTRA_TEXT))));
        // The same id, 488433, is checked below as the one the service last passed to
        // startForeground.
        Notification notification = shadowOf(notifications).getNotification(488433);
        assertEquals("AFR Talk", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertEquals(show, notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals(1, notification.actions.length);
        assertEquals(488433, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void anEpisodeSeeksSkipsChangesSpeedAndGoesOnToTheNextWhenItEnds() {
        connect(app);
        play(firstEpisode().getMediaId());
        // An episode publishes two custom actions, where a live stream publishes none.
        assertEquals(2, state().getCustomActions().size());

        controller.getTransportControls().seekTo(3000);
        // The seek is reported asynchronously, so the test waits for a position of at least 3 s.
        await(() -> state().getPosition() >= 3000);
        customAction("net.selvabex.afr.BACK_30", null);
        // Worked example: going back 30 s from 3 s would give -27 s, and the published position
        // ends below 1 s.
        assertTrue(state().getPosition() < 1000);

        Bundle speed = new Bundle();
        speed.putFloat("EXTRA_PLAYBACK_SPEED", 1.5f);
        // The speed travels as a float extra under EXTRA_PLAYBACK_SPEED and is read back exactly
        // from the published state.
        customAction("CMD_PLAYBACK_SPEED", speed);
        assertEquals(1.5f, state().getPlaybackSpeed(), 0f);

        // With the first item's id as n, the wait below ends once id n + 1 is active and its state
        // is PLAYING.
        long first = state().getActiveQueueItemId();
        // Sent directly, not through customAction, because the awaited change is the queue item
        // rather than any new state. Going 30 s forward runs past the end of the feed's 5 s
        // episode.
        controller.getTransportControls().sendCustomAction("net.selvabex.afr.FORWARD_30", null);
        await(() -> state().getActiveQueueItemId() == first + 1 && state().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFile() throws Exception {
        connect(app);
        MediaBrowserCompat.MediaItem episode = firstEpisode();
        // The episode id is the part of the media id after "$|"; a media id shaped like TALK would
        // give "afrtalkstream".
        String id = episode.getDescription().getMediaId().substring(episode.getDescription().getMediaId().indexOf("$|") + 2);
        // What the downloader leaves: the file under the app's files directory (here a 12 s
        // recording, where the feed's episode lasts 5 s) and the status "downloaded".
        PodcastLibrary library = PodcastLibrary.Companion.getInstance();
        // The file name is taken from the episode's own metadata, so the copy carries the name
        // that metadata gives.
        String fileName = library.getPodcastById(id).getMetadata().getString("__file_name__");
        // Files.copy throws if the target already exists.
        Files.copy(new File("stubs/data/audio/talk.mp4").toPath(), new File(app.getExternalFilesDir(null), fileName).toPath());
        library.updateDownloadStatus(id, 2L);

        play(episode.getMediaId());
        // A 30 s jump from the start goes past both the feed's 5 s and the file's 12 s, so the
        // last recorded state shows where the player stopped.
        customAction("net.selvabex.afr.FORWARD_30", null);
        // The session's own reading clamps the position to the feed's duration; the published one
        // is the player's: the end of the 12 s file, not of the feed's 5 s audio.
        assertTrue(states.get(states.size() - 1).getPosition() > 10000); // the end of the 12 s file, not of the feed's 5 s audio
    }

    @Test
    public void songsArriveWhileTheMusicStreamPlays() throws Exception {
        List<Intent> updates = new ArrayList<>();
        // Registered before connecting, so the first SONGS_UPDATED broadcast cannot be sent before
        // the receiver listens.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("net.selvabex.afr.SONGS_UPDATED"));
        connect(app);
        play(MUSIC);
        await(() -> !updates.isEmpty());

        JSONObject song = feed("/songs");
        // titles and artists are parallel lists; index 0 of each must match the first item of
        // /songs.
        assertEquals(song.getString("title"), updates.get(0).getStringArrayListExtra("titles").get(0));
        assertEquals(song.getString("artist"), updates.get(0).getStringArrayListExtra("artists").get(0));
        // Worked example: the title "X" and the artist "Y" give the subtitle "X - Y".
        String line = song.getString("title") + " - " + song.getString("artist");
        // subtitles holds every subtitle seen so far, so the line is found even if the current
        // metadata has already moved on.
        await(() -> subtitles.contains(line));
    }

    @Test
    public void commandsAndMediaButtonsReachThePlayer() {
        connect(app);
        play(firstEpisode().getMediaId());
        // Delivered straight to onStartCommand with start id 1. The speed is read back without
        // waiting, so the command takes effect within that call.
        service.withIntent(new Intent("net.selvabex.afr.ACTION_CMD").putExtra("CMD_NAME", "CMD_PLAYBACK_SPEED")
                .putExtra("EXTRA_PLAYBACK_SPEED", 2f)).startCommand(0, 1);
        assertEquals(2f, state().getPlaybackSpeed(), 0f);

        // A media-button intent carries a KeyEvent; only the ACTION_DOWN of PAUSE is sent, with
        // start id 2.
        service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))).startCommand(0, 2);
        // Any state other than PLAYING ends the wait.
        await(() -> state().getState() != PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void aCallPausesTheStreamAndItsEndResumesIt() {
        connect(app);
        play(TALK);
        // On this SDK level the focus is requested with an AudioFocusRequest, and the listener is
        // taken from that request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A transient loss must pause playback; the gain after it must resume it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await(() -> state().getState() == PlaybackStateCompat.STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(() -> state().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void belowAndroid8ACallPausesTheStreamAndKeepsTheFocusListenerForItsEnd() {
        connect(app);
        play(TALK);
        // Pausing first makes the next play request focus again, this time under the lowered
        // SDK_INT.
        controller.getTransportControls().pause();
        await(() -> state().getState() == PlaybackStateCompat.STATE_PAUSED);
        int sdk = Build.VERSION.SDK_INT;
        // Played again as on Android 7.1: the focus is asked for with a listener.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            controller.getTransportControls().play();
            await(() -> state().getState() == PlaybackStateCompat.STATE_PLAYING);
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // On the legacy path the shadow records the listener that was passed to
            // requestAudioFocus.
            AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
            audio.abandonAudioFocus(null); // the shadow's last abandoned listener is now none
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            await(() -> state().getState() == PlaybackStateCompat.STATE_PAUSED);
            // The system tells an abandoned listener nothing more.
            assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
            // The same listener still resumes playback after the pause.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            await(() -> state().getState() == PlaybackStateCompat.STATE_PLAYING);
        } finally {
            // Restored in finally, so a failure here still leaves later tests on the real SDK
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void playAfterAPauseWaitsWhileFocusIsRefusedThenTakesTheWifiLockAgain() {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        connect(app);
        play(TALK);
        controller.getTransportControls().pause();
        await(() -> state().getState() == PlaybackStateCompat.STATE_PAUSED);
        // After the pause no Wi-Fi lock is held.
        assertEquals(0, wifi.getActiveLockCount());

        // The shadow refuses the next focus request. Play then changes nothing: after the looper
        // idles, the state is still PAUSED.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        controller.getTransportControls().play();
        ShadowLooper.idleMainLooper();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // A granted request resumes playback, and the lock is held once again, a count of 1 rather
        // than 2.
        controller.getTransportControls().play();
        await(() -> state().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1, wifi.getActiveLockCount());
    }

    @Test
    public void theServiceStopsItselfThirtySecondsAfterAPause() {
        connect(app);
        play(TALK);
        controller.getTransportControls().pause();
        await(() -> state().getState() != PlaybackStateCompat.STATE_PLAYING);

        // Worked example: 29 s of looper time after the pause has not yet led to stopSelf, and one
        // more second crosses the 30 s mark.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
