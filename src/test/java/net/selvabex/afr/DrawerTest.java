package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import net.selvabex.afr.ui.LineupActivity;
import net.selvabex.afr.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each drawer item of the radio screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private Activity activity;

    /** Taps the drawer item and returns what the app started, skipping what it started before. */
    private Intent tap(int item) {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier starts (the push SDK's permission request) are not this item's
        }
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(item, 0));
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpens(int item, String url) {
        Intent intent = tap(item);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void eachItemOpensItsScreenOrLink() throws Exception {
        AppHost.prepare();
        activity = AppHost.launch(AppHost.launcherIntent());

        assertNull(tap(R.id.nav_radio));
        assertFalse(activity.isFinishing());

        // Without Play services there are no custom tabs: links open in the browser.
        assertOpens(R.id.nav_help, "https://southwind.example/resources/mobile-apps/");
        assertOpens(R.id.nav_website, "https://northwind.example/");
        assertOpens(R.id.nav_station_finder, "https://northwind.example/station-finder/");
        assertOpens(R.id.nav_donate, "https://northwind.example/donate");
        // The social apps are not installed: their web pages open.
        assertOpens(R.id.nav_facebook, "https://facebook.com/northwindmedia");
        assertOpens(R.id.nav_instagram, "https://instagram.com/northwindmedia/");
        assertOpens(R.id.nav_x, "https://x.com/NorthwindMedia");

        Intent share = tap(R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("Check out the Northwind app. https://northwind.example/app", text.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(LineupActivity.class.getName(), tap(R.id.nav_lineup).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), tap(R.id.nav_settings).getComponent().getClassName());
    }
}
