/*
 * Opens the settings screen from the radio screen's drawer, building SettingsActivity with the
 * intent the drawer produced, and checks it at the host's SDK level. The tests cover the day/night
 * list, the push switch and its system link, the info panel with its copy button, and the privacy
 * link. The preference fragment is found by its container id, and push state is read from the push
 * SDK's subscription model.
 */
package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.lineup.PreferencesStore;

import com.onesignal.user.internal.PushSubscription;

import net.selvabex.afr.ui.SettingsActivity;
import net.selvabex.afr.ui.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import push.PushSdk;

/** The settings screen, opened from the radio screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can fetch the activity again after it has been recreated.
     */
    private ActivityController<SettingsActivity> controller;

    private SettingsActivity openFromDrawer() throws Exception {
        // The drawer helper gives the intent the drawer item starts for SettingsActivity;
        // Robolectric then builds the activity with that intent and takes it through setup.
        Intent intent = AppHost.openFromDrawer(R.id.nav_settings, SettingsActivity.class);
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return controller.get();
    }

    private static SettingsFragment preferences(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private static boolean pushOptedIn() {
        // Reads the opt-in flag from the push SDK's current subscription, cast to the SDK's
        // internal subscription class to reach its model.
        return ((PushSubscription) PushSdk.getUser().getPushSubscription()).getModel().getOptedIn();
    }

    @Test
    public void dayNightModeIsStoredAndApplied() throws Exception {
        SettingsActivity settings = openFromDrawer();
        ListPreference dayNight = preferences(settings).findPreference("pref_key_day_night");
        assertEquals("0", dayNight.getValue());

        dayNight.setValue("2");  // what the list's dialog does with the entry chosen: Night
        // Applying a new mode recreates the activity, so the test waits for the old instance to be
        // destroyed.
        AppHost.idleUntil("the screen made again", settings::isDestroyed);
        assertEquals(2, PreferencesStore.getDayNightMode(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The controller now hands back the recreated activity, whose configuration must carry
        // night mode and whose list must show the stored "2".
        SettingsActivity again = controller.get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals("2", preferences(again).<ListPreference>findPreference("pref_key_day_night").getValue());
    }

    @Test
    public void pushSwitchesOffAndOn() throws Exception {
        // Notifications are disabled at the system level before the screen opens, so the screen
        // offers the link to the system settings.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        SettingsActivity settings = openFromDrawer();
        assertTrue(pushOptedIn());

        // From Android 13 the switch is the system's: with notifications off, the screen links there.
        SettingsFragment fragment = preferences(settings);
        // On the host's Android 15 the app's own switch is absent from the fragment.
        assertNull(fragment.findPreference("pref_key_push_notifications"));
        Preference link = fragment.findPreference("enable_push_notifications");
        link.performClick();
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", system.getAction());
        assertEquals(app.getPackageName(), system.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // Below Android 13 the screen's own switch writes its key; the screen opts out and in.
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
        // The test writes the switch's key itself, because the switch is absent at this SDK level;
        // the app reacts to each stored change by opting the push subscription out and then back
        // in.
        stored.edit().putBoolean("pref_key_push_notifications", false).apply();
        AppHost.idleUntil("the opt-out", () -> !pushOptedIn());
        stored.edit().putBoolean("pref_key_push_notifications", true).apply();
        AppHost.idleUntil("the opt-in", SettingsScreenTest::pushOptedIn);
    }

    @Test
    public void infoPanelShowsVersionsDeviceAndInstallationIdAndCopiesThem() throws Exception {
        ShadowBuild.setDevice("starqltesq");
        ShadowBuild.setModel("SM-G960U");
        SettingsActivity settings = openFromDrawer();
        // The other fields are checked only once the installation id line has text.
        AppHost.idleUntil("the installation id", () -> !AppHost.text(settings, R.id.tokenText).isEmpty());

        assertEquals("Android version: 35", AppHost.text(settings, R.id.androidVersionText));
        assertEquals("Version code: 1", AppHost.text(settings, R.id.versionCodeText));
        // The device line expects the name shown for the device and model set above, not the raw
        // model string.
        assertEquals("Device: Galaxy S9", AppHost.text(settings, R.id.deviceModelText));
        String token = AppHost.text(settings, R.id.tokenText);
        // The message argument prints the actual text on failure; the id part must be exactly 22
        // letters, digits, underscores or hyphens.
        assertTrue(token, token.matches("Installation ID: [\\w-]{22}"));

        settings.findViewById(R.id.infoCopyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Station App Info", clipboard.getPrimaryClip().getDescription().getLabel());
        // The copied text joins the four lines with newlines in the panel's order, and the token
        // line already carries its own label.
        assertEquals("Android version: 35\nVersion code: 1\n" + token + "\nDevice: Galaxy S9",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // From Android 13 the system shows what was copied; the app shows no toast of its own.
        assertFalse(ShadowToast.showedToast("Copied"));
    }

    @Test
    public void privacyLinkOpens() throws Exception {
        SettingsActivity settings = openFromDrawer();
        settings.findViewById(R.id.privacyPolicyButton).performClick();
        // The policy page opens by starting another activity, so the intent is read from the
        // shadow and checked by action and data.
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.station.example/resources/app-privacy-policy/", page.getDataString());
    }
}
