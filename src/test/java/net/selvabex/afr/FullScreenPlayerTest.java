/*
 * Drives the full-screen player through the whole app under Robolectric: start() prepares the host
 * and launches the radio screen, each test starts an episode from the recent panel or the live
 * stream, opens the player from the mini controls and then works its controls. The player's
 * controller publishes states to a callback that openFromMiniControls registers; tap() clears that
 * list before each click, and awaitSession waits until one of the fresh states matches.
 * openFromMiniControls must therefore run before tap or awaitSession, since it sets both the
 * player and the callback. The session routing shadows are set for every test here.
 */
package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.selvabex.afr.ui.FullScreenPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The full-screen player, opened from the app's start by tapping the mini controls while an
 * episode (the second recent one, "Painting a Room", 6 s) or the talk stream plays from the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Sessions.class, SessionRouting.Controllers.class, SessionRouting.Controls.class})
public class FullScreenPlayerTest {
    // The radio screen launched before each test; it stays open and is still used to start other
    // episodes while the player is shown.
    private Activity radio;
    // Null until openFromMiniControls launches the player.
    private FullScreenPlayerActivity player;
    /** The states the session has published to the player since the last tap. */
    private final List<PlaybackStateCompat> published = new ArrayList<>();

    // Runs before each test, so every test starts from a freshly prepared host and a new radio
    // screen.
    @Before
    public void start() throws Exception {
        AppHost.prepare();
        radio = AppHost.launch(AppHost.launcherIntent());
    }

    // The controller's current state, which is null until the session has published one; the wait
    // below checks that first.
    private static PlaybackStateCompat state(Activity activity) {
        return MediaControllerCompat.getMediaController(activity).getPlaybackState();
    }

    private void tap(int id) {
        // Clearing before the click keeps a state from an earlier action, such as the playing
        // state before a pause, from satisfying the next wait.
        published.clear();
        player.findViewById(id).performClick();
    }

    private void awaitSession(String what, Predicate<PlaybackStateCompat> done) {
        // playUntil moves the clock on, so the player's scheduled steps run; any state since the
        // last clear may match, so a state that passes quickly is not missed.
        AppHost.playUntil(what, () -> published.stream().anyMatch(done));
    }

    /** Once something plays, the mini controls show; a tap on them opens the player. */
    private void openFromMiniControls() {
        // Waits until there is a state, it is playing and the container of the mini controls is
        // visible, since the controls only show once something plays.
        AppHost.playUntil("playback with the mini controls", () -> state(radio) != null
                && state(radio).getState() == PlaybackStateCompat.STATE_PLAYING
                && radio.findViewById(R.id.controlsContainer).getVisibility() == View.VISIBLE);
        radio.findViewById(R.id.controls).performClick();
        // The click only records the start of the activity; launch below actually creates and
        // resumes it.
        Intent started = shadowOf(radio).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), started.getComponent().getClassName());
        player = AppHost.launch(started);
        // The callback is registered once the player's controller exists, so states from before
        // this point are never recorded.
        MediaControllerCompat.getMediaController(player).registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                published.add(state);
            }
        });
    }

    /** Plays the recent episode in this row of the radio screen's panel (10 rows, the queue's order). */
    private void playRecent(int row) {
        // The row is only clicked once all 10 rows exist; with fewer, getChildAt could return null
        // or another row.
        AppHost.idleUntil("the recent episodes", () ->
                ((LinearLayout) radio.findViewById(R.id.recentPodcastsList)).getChildCount() == 10);
        ((LinearLayout) radio.findViewById(R.id.recentPodcastsList)).getChildAt(row).performClick();
    }

    private void openWithRecentEpisode() {
        // Row 1 is the second recent episode, the 6 s one the class comment names.
        playRecent(1);
        openFromMiniControls();
    }

    @Test
    public void miniControlsOpenThePlayerWithTheEpisode() {
        openWithRecentEpisode();
        assertEquals("Painting a Room", AppHost.text(player, R.id.title));
        assertEquals("Mar 08, 2025", AppHost.text(player, R.id.date));
        assertEquals("Weekend Workshop", AppHost.text(player, R.id.description));
        assertEquals("00:06", AppHost.text(player, R.id.end_time));
        // The seekbar counts in milliseconds: 6 s gives a maximum of 6000.
        assertEquals(6000, ((SeekBar) player.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playPauseAndTheSpeedCycleReachTheSession() {
        openWithRecentEpisode();
        SeekBar seekbar = player.findViewById(R.id.seekbar);
        // Playing past 2 s first makes the paused position check below meaningful.
        AppHost.playUntil("2 s of the episode", () -> seekbar.getProgress() >= 2000);
        // Pause keeps the episode where it is, and its notification, now with a play action.
        tap(R.id.play_pause);
        awaitSession("paused", s -> s.getState() == PlaybackStateCompat.STATE_PAUSED);
        long paused = state(player).getPosition();
        assertTrue(String.valueOf(paused), paused >= 2000);
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after the pause, so the test waits for it before reading its
        // actions.
        AppHost.idleUntil("the paused notification", () -> shadowOf(notifications).getNotification(488433) != null);
        Notification notification = shadowOf(notifications).getNotification(488433);
        assertTrue(Arrays.stream(notification.actions).anyMatch(action -> "Play".contentEquals(action.title)));

        // Play goes on from there.
        tap(R.id.play_pause);
        awaitSession("playing again", s -> s.getState() == PlaybackStateCompat.STATE_PLAYING);
        long resumed = state(player).getPosition();
        // The resumed position may drift only a little from the paused one, since the clock moves
        // 10 ms a round while waiting.
        assertTrue(paused + " -> " + resumed, Math.abs(resumed - paused) < 500);

        // Each tap moves the speed one step along the cycle, 1.5, 2.0, 0.75 and back to 1.0, so
        // this order has to follow the cycle.
        for (float speed : new float[] {1.5f, 2.0f, 0.75f, 1.0f}) {
            tap(R.id.speed);
            awaitSession("speed " + speed, s -> s.getPlaybackSpeed() == speed);
        }
    }

    @Test
    public void seekingAndThirtySecondSkipsReachTheSession() {
        openWithRecentEpisode();
        SeekBar seekbar = player.findViewById(R.id.seekbar);
        // setProgress alone does not seek; the stop-tracking call below delivers the seek as a
        // finger's release would, and published is cleared by hand because tap() is not used.
        seekbar.setProgress(3000);
        published.clear();
        shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
        awaitSession("the seek", s -> s.getPosition() == 3000);

        // Back from under 30 s goes to the start; forward stops at the episode's end (6 s).
        tap(R.id.back_30);
        // From 3 s, a 30 s step back goes below zero and stops at 0; from there forward stops at
        // 6000, the episode's end.
        awaitSession("the start", s -> s.getPosition() == 0);
        tap(R.id.forward_30);
        awaitSession("the end", s -> s.getPosition() == 6000);
    }

    /** Previous is off on the queue's first episode, next on its last. */
    @Test
    public void theQueuesEndsDisableTheirSkipButton() {
        // Row 0 is the queue's first episode and row 9 its last, since the panel is in the queue's
        // order.
        playRecent(0);
        openFromMiniControls();
        AppHost.idleUntil("previous off", () -> !player.findViewById(R.id.prev).isEnabled());
        assertTrue(player.findViewById(R.id.next).isEnabled());

        playRecent(9);
        // The second episode starts from the radio screen while the player is open; playUntil lets
        // it load until the player's next button turns off.
        AppHost.playUntil("next off", () -> !player.findViewById(R.id.next).isEnabled());
        assertTrue(player.findViewById(R.id.prev).isEnabled());
    }

    @Test
    public void shareOffersTheEpisodesSiteUrl() {
        openWithRecentEpisode();
        // clickMenuItem returns true only if the share item was handled.
        assertTrue(shadowOf(player).clickMenuItem(R.id.action_share));
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The pattern accepts http or https and any host, so only the title and the episode path
        // are fixed.
        assertTrue(text, text.matches("Painting a Room https?://[^ ]+/site/episode/1033"));
    }

    @Test
    public void aLiveStreamHidesSeekingSkippingAndSpeed() {
        // networkButtonFREE picks the network, then mediaButton starts its live stream, the talk
        // stream the class comment names.
        radio.findViewById(R.id.networkButtonFREE).performClick();
        radio.findViewById(R.id.mediaButton).performClick();
        openFromMiniControls();
        assertEquals("AFR Talk", AppHost.text(player, R.id.title));
        for (int id : new int[] {R.id.seekbar, R.id.start_time, R.id.end_time, R.id.back_30, R.id.forward_30,
                R.id.prev, R.id.next, R.id.speed}) {
            // The message is the view's resource name, so a failure says which control was still
            // shown.
            assertEquals(player.getResources().getResourceEntryName(id), View.GONE, player.findViewById(id).getVisibility());
        }
    }
}
