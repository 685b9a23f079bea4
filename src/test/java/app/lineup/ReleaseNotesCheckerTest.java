package app.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The update check reads the release values that Remote Config holds (here its in-app defaults). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReleaseNotesCheckerTest {
    private Context context;

    @Before
    public void firebase() {
        context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:100000000000:android:0000000000000000")
                    .setApiKey("AIzaSyA-stand-in-key-000000000000000000").setProjectId("stand-in").build());
        }
    }

    private void defaults(long version) throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("Android_Release_Notes", "Faster start!!Fixes");
        values.put("FireOS_Release_Notes", "Fire TV remote");
        values.put("Android_Version", version);
        values.put("App_URL", "https://apps.example/afr");
        Task<Void> task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        while (!task.isComplete()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void newerVersionGivesItsNotesAndLink() throws Exception {
        defaults(5);  // the installed version code is 1
        ReleaseNotesChecker.ReleaseNotes notes = new ReleaseNotesChecker.ReleaseNotesTask(context).call();
        assertEquals("Faster start!!Fixes", notes.getReleaseNotes());
        assertEquals(5, notes.getVersion());
        assertEquals("https://apps.example/afr", notes.getUrl());
    }

    @Test
    public void fireOsDevicesGetTheirOwnNotes() throws Exception {
        defaults(5);
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("Fire TV remote", new ReleaseNotesChecker.ReleaseNotesTask(context).call().getReleaseNotes());
    }

    @Test
    public void installedVersionIsUpToDate() throws Exception {
        defaults(1);
        assertNull(new ReleaseNotesChecker.ReleaseNotesTask(context).call());
    }
}
