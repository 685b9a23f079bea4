/*
 * Runs the heartbeat components in a Firebase ComponentRuntime and checks their payload end to
 * end. A flush records one heartbeat, and the payload provider returns it compressed and encoded,
 * then empties the store.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import app.device.AppInfo;
import app.network.UserAgentProvider;

import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeartbeatPublisherTest {

    /**
     * Reverses the payload's encoding: URL-safe Base64 without padding or line breaks, then gzip,
     * then UTF-8 JSON.
     */
    private static JSONObject decode(Object payload) throws Exception {
        byte[] zipped = Base64.decode((String) payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            in.transferTo(json);
        }
        return new JSONObject(json.toString("UTF-8"));
    }

    @Test
    public void aFlushedHeartbeatComesBackOnceAsTheGzippedBase64Payload() throws Exception {
        // One same-thread executor serves as both the runtime's executor and the Background
        // executor. The test relies on flush and getPayload having done their work when they
        // return, because it reads getResult at once.
        Executor direct = Runnable::run;
        // Alongside the two heartbeat components, the runtime is given a context, an app id, a
        // user agent and a background executor.
        ComponentRuntime runtime = ComponentRuntime.builder(direct)
                .addComponent(Component.of(RuntimeEnvironment.getApplication(), Context.class))
                .addComponent(Component.of((AppInfo) () -> "app-1", AppInfo.class))
                .addComponent(Component.of((UserAgentProvider) () -> "afr/1.0", UserAgentProvider.class))
                .addComponent(Component.of(direct, Qualified.qualified(Background.class, Executor.class)))
                .addComponent(HeartbeatComponent.component())
                .addComponent(HeartbeatPublisher.getComponent())
                .build();

        runtime.get(HeartbeatPublisher.class).flush();
        HeartbeatPayloadProvider provider = runtime.get(HeartbeatPayloadProvider.class);
        JSONObject payload = decode(provider.getPayload().getResult());

        // Dates are compared as UTC days in yyyy-MM-dd form. A run that crosses midnight UTC
        // between the flush and this line would see different days.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2", payload.getString("version"));
        JSONObject heartbeat = payload.getJSONArray("heartbeats").getJSONObject(0);
        // The agent is the string from the registered UserAgentProvider.
        assertEquals("afr/1.0", heartbeat.getString("agent"));
        assertEquals(day.format(new Date()), heartbeat.getJSONArray("dates").getString(0));
        // Reading cleared the store.
        assertEquals(0, decode(provider.getPayload().getResult()).getJSONArray("heartbeats").length());
    }
}
