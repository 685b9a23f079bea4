/*
 * Checks small device helpers under Robolectric: TagLogger's tag names and level filtering,
 * AsyncExecutor's delivery of results, theme colour lookup with a fallback, and the shared
 * whitespace pattern.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceHelpersTest {

    static class ARatherLongClassNameForTags {}

    @Test
    public void tagIsPrefixedAndLongNamesAreCut() {
        assertEquals("AFR_DeviceHelpersTest", TagLogger.getTag(DeviceHelpersTest.class));
        // The prefix is kept and the 27-character name is cut to its first 18 characters, making a
        // 22-character tag; the 17-character DeviceHelpersTest fits whole.
        assertEquals("AFR_ARatherLongClassNa", TagLogger.getTag(ARatherLongClassNameForTags.class));
    }

    @Test
    public void warnAndErrorAreLoggedJoinedAndDebugIsDropped() {
        ShadowLog.clear();
        TagLogger.debug("AFR_T", "not ", "shown");
        TagLogger.warn("AFR_T", "a", 1, null);
        TagLogger.error("AFR_T", "boom");
        // The Object cast passes one null argument rather than a null array, and it is logged as
        // the text null.
        TagLogger.warn("AFR_T", (Object) null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AFR_T");
        assertEquals(3, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        // Arguments are joined with no separator and null becomes null, so "a" + 1 + null gives
        // a1null.
        assertEquals("a1null", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("boom", logs.get(1).msg);
        assertEquals("null", logs.get(2).msg);
    }

    @Test
    public void asyncResultIsDeliveredOnTheMainLooperAndAFailureAsNull() throws Exception {
        List<Object> results = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        AsyncExecutor executor = new AsyncExecutor();
        // The first task throws; the callback still runs, and it receives null.
        executor.execute(() -> { throw new IllegalStateException("fails"); }, r -> { results.add(r); return Unit.INSTANCE; });
        executor.execute(() -> Thread.currentThread().getName(), r -> {
            results.add(r);
            threads.add(Thread.currentThread());
            return Unit.INSTANCE;
        });
        // Results are posted to the main looper, which here runs posted work only when the test
        // idles it. The loop idles and sleeps until both results arrive or five seconds pass.
        long end = System.currentTimeMillis() + 5000;
        while (results.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(2, results.size());
        assertEquals(null, results.get(0));
        assertFalse(Looper.getMainLooper().getThread().getName().equals(results.get(1)));
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void themeColorComesFromTheManifestTheme() {
        int primary = ThemeColorResolver.resolveColor(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.attr.colorPrimary, Color.DKGRAY);
        assertTrue(primary != Color.DKGRAY && primary != 0);
        int unset = ThemeColorResolver.resolveColor(RuntimeEnvironment.getApplication(),
                android.R.attr.colorForeground + 100000, Color.DKGRAY);
        assertEquals(Color.DKGRAY, unset);
    }

    @Test
    public void whitespacePatternSplitsOnEachWhitespace() {
        // Each whitespace character is its own separator, so the newline and tab side by side
        // leave an empty string between b and c.
        assertEquals(List.of("a", "b", "", "c"), WhitespaceRegex.getPattern().split("a b\n\tc", 0));
    }
}
