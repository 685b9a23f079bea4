package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import net.selvabex.afr.ui.RadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** "Play music on ...": the system's MEDIA_PLAY_FROM_SEARCH reaches the app and the music stream plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Sessions.class, SessionRouting.Controllers.class, SessionRouting.Controls.class})
public class VoiceSearchTest {
    @Test
    public void searchForMusicPlaysTheMusicStream() throws Exception {
        AppHost.prepare();
        Application app = RuntimeEnvironment.getApplication();
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "music");
        ActivityInfo target = app.getPackageManager().resolveActivity(search, 0).activityInfo;
        search.setComponent(new ComponentName(target.packageName, target.name));
        assertEquals(NowPlayingActivity.class.getName(), target.name);

        Activity trampoline = Robolectric.buildActivity(NowPlayingActivity.class, search).setup().get();
        assertTrue(trampoline.isFinishing());
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), forwarded.getComponent().getClassName());

        Activity radio = AppHost.launch(forwarded);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(radio);
        AppHost.idleUntil("the music stream playing", () -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && controller.getMetadata() != null
                && "AFR Music".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }
}
