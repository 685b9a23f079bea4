/*
 * Drives LineupFetcher against a locally running station server and its lineup database, recording
 * each callback as a string. A database read is recorded as db plus the row count, a fetched
 * lineup as network plus the count, and a failure as failed. The server is started once for the
 * class. After each test, the database is closed, its instance cleared and the talk flag turned
 * off, so the next test starts from a fresh instance.
 */
package app.lineup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.media2.ProgramSlot;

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

/** The talk lineup, fetched from the stand-in server into afr.db and served from there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LineupFetcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private List<ProgramSlot> fetched;

    /**
     * Only a network load sets fetched, which is what the polling loop waits for.
     */
    private final LineupFetcher.LineupCallback callback = new LineupFetcher.LineupCallback() {
        @Override
        public void onLineupLoaded(List<ProgramSlot> lineup, boolean fromNetwork) {
            calls.add((fromNetwork ? "network " : "db ") + lineup.size());
            if (fromNetwork) fetched = lineup;
        }

        @Override
        public void onLineupFailed() {
            calls.add("failed");
        }
    };

    @BeforeClass
    public static void server() {
        StationServerProcess.ensureRunning();
    }

    @After
    public void reset() {
        LineupDatabase.factory.get(context).close();
        LineupDatabase.setInstance(null);
        LineupFetcher.setTalkEnabled(false);
    }

    @Test
    public void theLineupLandsInTheDatabaseDayByDay() throws Exception {
        new LineupFetcher(context).fetchLineup("talk", context, callback);
        // The network result comes back through the main looper, which advances only when idled.
        // So the loop idles and sleeps up to 500 times, about five seconds, until that result
        // arrives.
        for (int i = 0; i < 500 && fetched == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The database is read first, before any fetch, and it is empty at that point.
        assertEquals("db 0", calls.get(0));

        List<ProgramSlot> stored = LineupDatabase.factory.get(context).getLineup("talk");
        // Everything fetched was stored: the database holds as many slots as the network
        // delivered.
        assertEquals(fetched.size(), stored.size());
        // The lineup screen opens a header whenever the day changes: one run per day, in order.
        List<String> days = new ArrayList<>();
        for (ProgramSlot slot : stored) {
            if (days.isEmpty() || !days.get(days.size() - 1).equals(slot.getDay())) days.add(slot.getDay());
        }
        assertEquals(List.of("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"), days);
        ProgramSlot tuesdayMorning = stored.stream()
                .filter(s -> s.getDay().equals("Tuesday") && s.getStartTime().equals("9:00")).findFirst().get();
        assertEquals("The Open Line", tuesdayMorning.getShowName());
        assertEquals("9:00 - 6:00", tuesdayMorning.getStartTime() + " - " + tuesdayMorning.getEndTime());
        assertEquals("http://localhost:8089/site/show/3", tuesdayMorning.getLink());

        // Fetched once in this process: the next request is served from the database only.
        calls.clear();
        new LineupFetcher(context).fetchLineup("talk", context, callback);
        // No network entry follows, only the synchronous database read.
        assertEquals(List.of("db " + stored.size()), calls);
    }

    @Test
    public void offlineTheStoredLineupIsShownAndTheFetchFails() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        new LineupFetcher(context).fetchLineup("talk", context, callback);
        // With no network, both callbacks arrive without idling the looper: first the empty stored
        // lineup, then the failure.
        assertEquals(List.of("db 0", "failed"), calls);
    }
}
