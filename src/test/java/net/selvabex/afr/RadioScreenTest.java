package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.selvabex.afr.ui.FullScreenPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The radio screen from the app's start: the player, now playing and the songs panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Sessions.class, SessionRouting.Controllers.class, SessionRouting.Controls.class})
public class RadioScreenTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        AppHost.prepare();
        activity = AppHost.launch(AppHost.launcherIntent());
    }

    private MediaControllerCompat controller() {
        return MediaControllerCompat.getMediaController(activity);
    }

    private void playStation(int toggle, String title) {
        activity.findViewById(toggle).performClick();
        activity.findViewById(R.id.mediaButton).performClick();
        AppHost.idleUntil(title + " playing", () -> controller().getPlaybackState() != null
                && controller().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && controller().getMetadata() != null
                && title.equals(controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }

    @Test
    public void talkToggleAndPlayButtonPlayTheTalkStream() {
        playStation(R.id.networkButtonFREE, "AFR Talk");
        ImageButton button = activity.findViewById(R.id.mediaButton);
        assertEquals(R.drawable.stopbtn_selector, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The mini controls show what plays and open the full-screen player with it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controlsContainer).getVisibility());
        View mini = activity.findViewById(R.id.controls);
        assertEquals("AFR Talk", ((TextView) mini.findViewById(R.id.title)).getText().toString());
        mini.performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), full.getComponent().getClassName());
        MediaDescriptionCompat description = full.getParcelableExtra("net.selvabex.afr.CURRENT_MEDIA_DESCRIPTION");
        assertEquals("AFR Talk", description.getTitle().toString());
    }

    @Test
    public void nowPlayingShowsTheShowOnAirFromTheServer() throws Exception {
        String json;
        try (InputStream in = new URL("http://localhost:8089/nowplaying").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String talkShow = new JSONObject(json).getJSONArray("items").getJSONObject(0).getString("showName");
        AppHost.idleUntil("now playing", () -> !AppHost.text(activity, R.id.streamTitle).isEmpty());
        assertEquals(talkShow, AppHost.text(activity, R.id.streamTitle));
    }

    @Test
    public void musicBringsTheSongsPanelAndASongOpensItsDialog() {
        playStation(R.id.networkButtonPAID, "AFR Music");
        AppHost.idleUntil("the songs list", () -> {
            LinearLayout list = activity.findViewById(R.id.listView);
            return list != null && list.getChildCount() > 2;
        });
        LinearLayout list = activity.findViewById(R.id.listView);
        String title = ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString();
        list.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.song_title)).getText().toString());
    }
}
