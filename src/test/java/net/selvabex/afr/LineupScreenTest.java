package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.items.HeaderItem;
import app.lineup.LineupDatabase;
import app.lineup.LineupFetcher;
import app.media2.ProgramSlot;
import app.playback2.LineupItemView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.selvabex.afr.ui.BaseNavigationActivity;
import net.selvabex.afr.ui.LineupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The program lineup, opened from the radio screen's drawer, over the stand-in server's schedule. */
@RunWith(RobolectricTestRunner.class)
public class LineupScreenTest {
    /**
     * The seven headers the full schedule shows, in order.
     */
    private static final List<String> DAYS =
            List.of("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");
    private final Application app = RuntimeEnvironment.getApplication();
    private LineupActivity lineup;
    /** The rows the list held when the lineup's view had just been made. */
    private final List<String> firstShown = new ArrayList<>();
    /**
     * Read when each test's instance is made, so reset() can restore whatever selector was in
     * place before a test replaced it.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @After
    public void reset() {
        ProxySelector.setDefault(proxies);
        // Closes the database the factory hands out before clearing the stored instance, so the
        // next test does not reuse this test's rows.
        LineupDatabase.factory.get(app).close();
        LineupDatabase.setInstance(null);
        LineupFetcher.setTalkEnabled(false);
    }

    private void openFromDrawer() throws Exception {
        // AppHost prepares the host, launches the radio screen, taps the drawer and returns the
        // lineup's intent; the activity is built here instead of through AppHost.launch so the
        // callback can be registered between create and start.
        Intent intent = AppHost.openFromDrawer(R.id.nav_lineup, LineupActivity.class);
        ActivityController<LineupActivity> controller = Robolectric.buildActivity(LineupActivity.class, intent).create();
        // The false flag limits the callback to fragments of this manager, not their nested ones.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // Captures the adapter's rows at the moment the view is made, before a fetch can
                // replace them, which is what lets the first test see the cached rows.
                firstShown.addAll(rows(v.<ListView>findViewById(R.id.list_view).getAdapter()));
            }
        }, false);
        // Takes the activity through the rest of its start-up that setup() would otherwise do in
        // one call.
        lineup = controller.start().postCreate(null).resume().visible().get();
        AppHost.idleUntil("the lineup page", () -> lineup.findViewById(R.id.list_view) != null);
    }

    private ListView list() {
        return lineup.findViewById(R.id.list_view);
    }

    private SwipeRefreshLayout swipe() {
        return lineup.findViewById(R.id.swipe_layout);
    }

    /** Headers as "# day", shows as "name time". */
    private static List<String> rows(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Every row that is not a header is cast to LineupItemView, so any other item type
            // would throw ClassCastException.
            out.add(item instanceof HeaderItem ? "# " + ((HeaderItem) item).getTitle()
                    : ((LineupItemView) item).getShowName() + " " + ((LineupItemView) item).getTime());
        }
        return out;
    }

    private static List<String> headers(List<String> rows) {
        List<String> out = new ArrayList<>();
        for (String row : rows) {
            // Keeps only the header rows, without their "# " mark.
            if (row.startsWith("# ")) out.add(row.substring(2));
        }
        return out;
    }

    private void awaitSchedule() {
        // The fetch is done once the spinner has stopped and all seven day headers are in the
        // list.
        AppHost.idleUntil("the fetched schedule", () -> !swipe().isRefreshing() && headers(rows(list().getAdapter())).size() == 7);
    }

    @Test
    public void cachedRowsFirstThenTheStandInsScheduleByDay() throws Exception {
        // A Monday slot stored under "talk" before the screen opens, so it is there to show from
        // the database first.
        LineupDatabase.factory.get(app)
                .insertLineup(new ProgramSlot("0", "Cached Show", "8:00", "9:00", "am", "", "Monday"), "talk");
        openFromDrawer();
        // Exactly the cached header and show, with the times joined as "start - end".
        assertEquals(List.of("# Monday", "Cached Show 8:00 - 9:00"), firstShown);

        awaitSchedule();
        List<String> shown = rows(list().getAdapter());
        assertEquals(DAYS, headers(shown));
        // The fetched schedule replaces the cached rows rather than adding to them.
        assertFalse(shown.contains("Cached Show 8:00 - 9:00"));
        // The rows between the Tuesday and Wednesday headers are Tuesday's shows.
        assertTrue(shown.subList(shown.indexOf("# Tuesday"), shown.indexOf("# Wednesday")).contains("The Open Line 9:00 - 6:00"));
        // Renders the row itself to check the text its views show, not only the adapter's item.
        View row = list().getAdapter().getView(shown.indexOf("The Open Line 9:00 - 6:00"), null, list());
        assertEquals("The Open Line", row.<TextView>findViewById(R.id.artist).getText().toString());
        assertEquals("9:00 - 6:00", row.<TextView>findViewById(R.id.description).getText().toString());
    }

    @Test
    public void pullToRefreshFetchesTheScheduleAgain() throws Exception {
        openFromDrawer();
        awaitSchedule();
        // What was fetched is served from the database now; an emptied table shows that a pull fetches.
        LineupDatabase.factory.get(app).clearLineup();

        // A drag down the layout: down at y 10, moves from 30 to 1470 in 60 px steps, up at 1500,
        // with event times that grow with the distance.
        long t = SystemClock.uptimeMillis();
        swipe().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 1500; y += 60) {
            swipe().dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe().dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 100, 1500, 0));
        // The layout goes into refreshing as the finger lifts, before any fetch has begun.
        assertTrue(swipe().isRefreshing());
        // The spinner moves into place; the refresh starts when its animation ends. Robolectric's
        // animation runner does not tell the view the end (a drawn frame would): tell it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onAnimationEnd is not public, so it is reached by reflection on the layout's child at
        // index 1.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(swipe().getChildAt(1));

        awaitSchedule();
        // The list less its seven headers has as many rows as the database now holds for "talk",
        // so the pull fetched and stored what is shown.
        assertEquals(rows(list().getAdapter()).size() - 7, LineupDatabase.factory.get(app).getLineup("talk").size());
    }

    @Test
    public void aShowWithALinkOpensIt() throws Exception {
        openFromDrawer();
        awaitSchedule();
        int openLine = rows(list().getAdapter()).indexOf("The Open Line 9:00 - 6:00");
        // Drains the activities started so far, so the next started activity is the one the click
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the radio screen and the drawer started
        }

        // Without Play services: the browser.
        list().performItemClick(null, openLine, 0);
        Intent browser = shadowOf(lineup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8089/site/show/3", browser.getDataString());
        // No custom tabs session extra means a plain browser intent.
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // With Play services: a custom tab.
        BaseNavigationActivity.playServicesStatus = 0;
        // The same row clicked again after the status change, so only the Play services status
        // differs between the two intents.
        list().performItemClick(null, openLine, 0);
        Intent tab = shadowOf(lineup).getNextStartedActivity();
        assertEquals("http://localhost:8089/site/show/3", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void aFetchThatFailsWhileOnlineSaysSoAndStopsTheSpinner() throws Exception {
        // Online, but the lineup cannot be fetched: its request waits, then goes to a proxy that is not there.
        CountDownLatch fail = new CountDownLatch(1);
        // Only requests for /lineup block on the latch; every other path goes direct, so the rest
        // of the app still reaches the server.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!uri.getPath().equals("/lineup")) return List.of(Proxy.NO_PROXY);
                try {
                    // Blocking here holds the fetch open so the test can see the spinner before
                    // the failure; countDown below lets it go on and fail.
                    fail.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        openFromDrawer();
        AppHost.idleUntil("the spinner", () -> swipe().isRefreshing());
        fail.countDown();
        AppHost.idleUntil("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        // The failure is reported as the error_loading toast.
        assertEquals(app.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe().isRefreshing());
        // Nothing was cached, so the list stays empty after the failed fetch.
        assertEquals(0, list().getCount());
    }

    @Test
    public void openedOfflineWithNothingCachedItSaysSoAndStopsTheSpinner() throws Exception {
        // Clearing all networks makes the app find itself offline when the screen opens.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        openFromDrawer();
        // A single idle of the main looper is enough here because no network wait is involved.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe().isRefreshing());
    }
}
