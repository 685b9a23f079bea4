package net.selvabex.afr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.selvabex.afr.core.audioplayer.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.StationServerProcess;

/**
 * The host's part of starting the app under Robolectric: the stand-in station server, the media
 * browser service the system binds for the app, the launcher's intent, and a main looper that runs
 * until the app has done what a test waits for.
 */
public final class AppHost {
    private static ServiceController<MediaService> service;

    private AppHost() {
    }

    /** The end of the app's process for MediaService: the system destroys it. */
    public static void end() {
        service.destroy();
    }

    /**
     * The stand-in server; the manifest's content providers, which Android creates when the app's
     * process starts (Firebase starts through one); and MediaService, created and handed to the
     * app's MediaBrowserCompat when it binds.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void prepare() throws Exception {
        StationServerProcess.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
        }
        // The device's audio decoders: AAC (the stand-in's streams) and MP3 (its episodes), output as PCM.
        decoder("host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC);
        decoder("host.mp3.decoder", MediaFormat.MIMETYPE_AUDIO_MPEG);
        service = Robolectric.buildService(MediaService.class).create();
        IBinder binder = service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), binder);
    }

    private static void decoder(String name, String mime) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, 16000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /** What the launcher starts: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Prepares the host, starts the app as the launcher does, taps the drawer item and returns the
     * intent the app started for that screen (skipping what it started before).
     */
    public static Intent openFromDrawer(int item, Class<? extends Activity> screen) throws Exception {
        prepare();
        launch(launcherIntent()).<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(item, 0);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!screen.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return intent;
    }

    /** Creates, starts and resumes the activity the intent names, then waits for its media controller. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = ActivityController.of(cls.getDeclaredConstructor().newInstance(), intent).setup().get();
            idleUntil("the media controller", () -> MediaControllerCompat.getMediaController(activity) != null);
            return activity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper and the app's other loopers (the player's, the service's) until the
     * condition holds; threads that are not loopers run on their own meanwhile. A looper that
     * Robolectric lists before it has its control service is left for the next round.
     */
    public static void idleUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 90_000;
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()
                        && ReflectionHelpers.getField(shadowOf(looper), "looperControlService") != null) {
                    shadowOf(looper).idle();
                }
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * idleUntil with the clock moving on 10 ms a round, so what the player schedules ahead (its
     * next step while it buffers or plays) comes due.
     */
    public static void playUntil(String what, BooleanSupplier done) {
        idleUntil(what, () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            return done.getAsBoolean();
        });
    }

    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Every shown view under root with an id, as "id (Type): text", one a line, indented by depth;
     * a hidden one (a closed drawer, the mini controls before anything plays) as "id (Type, hidden)".
     */
    public static String describe(View root) {
        StringBuilder out = new StringBuilder();
        describe(root, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        boolean shown = view.getVisibility() == View.VISIBLE;
        if (view.getId() != View.NO_ID) {
            String name;
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name = "#" + Integer.toHexString(view.getId());
            }
            out.append("  ".repeat(depth)).append(name).append(" (").append(view.getClass().getSimpleName()).append(shown ? ")" : ", hidden)");
            if (shown && view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(": ").append(((TextView) view).getText());
            }
            out.append('\n');
        }
        if (!shown) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + (view.getId() != View.NO_ID ? 1 : 0), out);
            }
        }
    }
}
