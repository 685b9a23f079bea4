/*
 * Sets Firebase Remote Config defaults that announce version 7 with release notes and an app link,
 * then launches the app and waits for the update AlertDialog. start() also checks the dialog's
 * message. Each test then presses one of the dialog's three buttons and checks one result: an
 * ACTION_VIEW intent for the link, the skipped version stored in preferences, or the value of
 * ReleaseNotesChecker.enabled.
 */
package net.selvabex.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import app.lineup.PreferencesStore;
import app.lineup.ReleaseNotesChecker;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update check at start: Remote Config holds a newer version (values this test gives it, as
 * the app's in-app defaults would; its server cannot be reached), and the dialog's three buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AlertDialog dialog;

    @Before
    public void start() throws Exception {
        AppHost.prepare();
        Map<String, Object> values = new HashMap<>();
        // The "!!" in the notes becomes a line break in the dialog, so "Faster start!!Fixes" is
        // expected below as "Faster start\nFixes".
        values.put("Android_Release_Notes", "Faster start!!Fixes");
        // This is the version the negative button stores; skipStoresTheVersion expects it back as
        // 7.
        values.put("Android_Version", 7L);
        values.put("App_URL", "https://apps.example/afr");
        Task<Void> set = FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        // setDefaultsAsync completes asynchronously, so the launch waits until its task reports
        // complete.
        AppHost.idleUntil("the Remote Config values", set::isComplete);
        // Cleared before the launch; remindLaterStopsTheCheckForNow reads it again after the
        // neutral button.
        ReleaseNotesChecker.enabled = false;
        AppHost.launch(AppHost.launcherIntent());
        // The dialog appears some time after the launch returns, so the looper runs until the
        // latest dialog is a showing AlertDialog.
        AppHost.idleUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Would you like to update now?\n\nRelease Notes: Faster start\nFixes",
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void yesOpensTheAppLink() {
        // Drains every activity start queued before the click, so the next one read after the
        // click is the one the positive button caused.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the app started before the dialog
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil("the dialog closed", () -> !dialog.isShowing());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://apps.example/afr", open.getDataString());
    }

    @Test
    public void skipStoresTheVersion() {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil("the dialog closed", () -> !dialog.isShowing());
        assertEquals(7, PreferencesStore.getSkipVersionCode(app));
    }

    @Test
    public void remindLaterStopsTheCheckForNow() {
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idleUntil("the dialog closed", () -> !dialog.isShowing());
        assertTrue(ReleaseNotesChecker.enabled);
    }
}
