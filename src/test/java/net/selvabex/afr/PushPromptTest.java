/*
 * Checks the one-time push prompt on the radio screen. Each test forces SDK_INT below 13 before
 * launch, answers the dialog with one button through answer, then reads the default shared
 * preferences that answer wrote. The real SDK value is put back after each test.
 */
package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Below Android 13 the radio screen asks once whether to get push notifications. The host runs
 * Android 15; the app is told it runs on Android 12L (SDK_INT 32) for these tests only.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPromptTest {
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void belowAndroid13() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private SharedPreferences answer(int button) throws Exception {
        AppHost.prepare();
        AppHost.launch(AppHost.launcherIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Waiting until the dialog has closed means the preferences are read only after the click
        // has been handled.
        AppHost.idleUntil("the answer", () -> !dialog.isShowing());
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void yesOptsInAndIsNotAskedAgain() throws Exception {
        SharedPreferences prefs = answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("pref_key_push_notifications", false));
        assertTrue(prefs.getBoolean("pref_key_push_notifications_ask", false));

        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.launch(AppHost.launcherIntent());
        // An unchanged count of shown dialogs means the second launch showed no prompt.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noOptsOut() throws Exception {
        SharedPreferences prefs = answer(DialogInterface.BUTTON_NEGATIVE);
        // The default is the opposite of the expected value, so the assertion fails if the key was
        // never written.
        assertFalse(prefs.getBoolean("pref_key_push_notifications", true));
        assertTrue(prefs.getBoolean("pref_key_push_notifications_ask", false));
    }
}
