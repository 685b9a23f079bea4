package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Below Android 13 the radio screen asks once whether to get push notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 32)
public class PushPromptTest {
    private SharedPreferences answer(int button) throws Exception {
        AppHost.prepare();
        AppHost.launch(AppHost.launcherIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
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
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noOptsOut() throws Exception {
        SharedPreferences prefs = answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("pref_key_push_notifications", true));
        assertTrue(prefs.getBoolean("pref_key_push_notifications_ask", false));
    }
}
