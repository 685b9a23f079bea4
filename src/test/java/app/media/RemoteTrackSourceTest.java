/*
 * Reads show 2's episode feed from the local station server through RemoteTrackSource.fetchTracks.
 * It checks how each entry becomes an Episode: the id, the title, the day date, a clock-style
 * duration turned into milliseconds, a subtitle that falls back to the show's name, and the audio
 * URL. A second test checks that a feed the fetch cannot read gives an empty list instead of an
 * exception.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.Episode;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StationServerProcess;

/** A show's episode feed (its url in the shows feed) read from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteTrackSourceTest {
    /**
     * Runs once for the class, so both tests share one server process that is up before any fetch.
     */
    @BeforeClass
    public static void server() {
        StationServerProcess.ensureRunning();
    }

    @Test
    public void episodesComeWithDayDateAndDurationInMilliseconds() {
        List<Episode> episodes = new RemoteTrackSource().fetchTracks("http://localhost:8089/shows/2/episodes");
        // The feed holds four episodes, newest first, so index 0 is the latest.
        assertEquals(4, episodes.size());
        Episode newest = episodes.get(0);
        assertEquals("1014", newest.getId());
        assertEquals("Thursday Roundup", newest.getTitle());
        assertEquals("2025/03/06", newest.getDate());
        // Two fields are read as minutes and seconds: 0 × 60 + 5 = 5 s, and 5 × 1000 = 5000.
        assertEquals("5000", newest.getDuration());            // "00:05"
        assertEquals("Morning Lantern", newest.getSubtitle());  // no subtitle: the show's name
        assertEquals("http://localhost:8089/episodes/ep1014.mp3", newest.getUrl());
        // Three fields are read as hours, minutes and seconds: 0, 0 and 4 give 4 s, which is 4000.
        assertEquals("4000", episodes.get(1).getDuration());   // "0:00:04"
        assertEquals("Traffic, weather and a guest", episodes.get(1).getSubtitle());
    }

    @Test
    public void aFeedThatCannotBeReadGivesNoEpisodes() {
        // Show 999 is not in the server's feeds, and an empty list is expected back, so a failed
        // read must not throw.
        assertTrue(new RemoteTrackSource().fetchTracks("http://localhost:8089/shows/999/episodes").isEmpty());
    }
}
