/*
 * Starts the singleton NowPlayingPoller on stream index 0 and waits for its local broadcast. With
 * the real feed, the broadcast carries the show on air, its time range and that it plays no music.
 * With FeedsElsewhere the fetch fails, and the broadcast carries only an error flag. Each test
 * registers the receiver before starting; afterwards it stops the poller and unregisters, so no
 * poll or broadcast leaks into the next test.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StationServerProcess;

/** Now playing: the poller reads the stand-in's feed (clock 2025-03-04 10:30, a Tuesday). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NowPlayingPollerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Collects every broadcast in order; update reads only the first one.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @BeforeClass
    public static void server() {
        StationServerProcess.ensureRunning();
    }

    @Before
    public void listen() {
        // Registered before startWithIndex so the first broadcast is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("net.selvabex.afr.NOW_PLAYING_UPDATED"));
    }

    @After
    public void stop() {
        // The poller is one instance shared across tests, so stopping it here keeps the next
        // test's broadcasts its own.
        NowPlayingPoller.getInstance().stop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Local broadcasts are delivered on the main looper, so it is idled between sleeps; 500 rounds
     * of 10 ms give about 5 s. If nothing arrives, get(0) throws and the test fails.
     */
    private Intent update() throws InterruptedException {
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received.get(0);
    }

    @Test
    public void theBroadcastCarriesTheTalkShowOnAirNow() throws Exception {
        NowPlayingPoller.getInstance().startWithIndex(0, context);
        Intent intent = update();
        assertEquals("The Open Line", intent.getStringExtra("title"));
        assertEquals("9:00 - 6:00", intent.getStringExtra("time"));
        assertFalse(intent.getBooleanExtra("playsMusic", true));
        assertFalse(intent.hasExtra("error"));
    }

    @Test
    public void aFeedThatCannotBeReadIsBroadcastAsAnError() throws Exception {
        NowPlayingPoller.getInstance().startWithIndex(0, new FeedsElsewhere(context));
        Intent intent = update();
        assertTrue(intent.getBooleanExtra("error", false));
        // The error broadcast carries no show fields.
        assertFalse(intent.hasExtra("title"));
    }
}
