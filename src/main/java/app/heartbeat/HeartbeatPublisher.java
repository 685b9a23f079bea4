/*
 * Records and reports heartbeat entries kept by a HeartbeatStore. flush appends the current time
 * and user agent on the background executor. getPayload drains every stored record into a
 * gzip-compressed, URL-safe Base64 JSON string. checkSource reports whether a heartbeat is due and
 * resets the store when it is. All store access runs under this object's monitor, through either
 * the synchronized checkSource or lambdas that lock HeartbeatPublisher.this, so reads, clears and
 * writes never interleave.
 */
package app.heartbeat;

import com.google.firebase.inject.Provider;

import app.device.ConnectivityChecker;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import app.device.AppInfo;
import app.network.UserAgentProvider;

import com.google.firebase.annotations.concurrent.Background;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HeartbeatPublisher implements HeartbeatPayloadProvider, HeartbeatChecker {
    private final Context context;
    private final Executor executor;
    private final Provider storeProvider;
    private final Set registrars;
    private final Provider userAgentProvider;

    /**
     * Each storeProvider.get() builds a new HeartbeatStore for the same context and prefix, so
     * this object keeps no store between calls.
     */
    private HeartbeatPublisher(final Context context, final String filePrefix, final Set registrars, Provider userAgentProvider, Executor executor) {
        this(() -> new HeartbeatStore(context, filePrefix), registrars, executor, userAgentProvider, context);
    }

    public static Component getComponent() {
        // The executor is the one qualified with Background, and the factory fetches it with the
        // same Qualified key.
        final Qualified backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        // The type is registered under itself and both interfaces. The app ID from AppInfo becomes
        // the store prefix, and registrars come from the multibound HeartbeatRegistrar set.
        return Component.builder(HeartbeatPublisher.class, HeartbeatPayloadProvider.class, HeartbeatChecker.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(AppInfo.class))
                .add(Dependency.setOf(HeartbeatRegistrar.class))
                .add(Dependency.requiredProvider(UserAgentProvider.class))
                .add(Dependency.required(backgroundExecutor))
                .factory(container -> new HeartbeatPublisher(container.get(Context.class),
                        container.get(AppInfo.class).getAppId(),
                        container.setOf(HeartbeatRegistrar.class),
                        container.getProvider(UserAgentProvider.class),
                        (Executor) container.get(backgroundExecutor)))
                .build();
    }

    @Override
    public Task getPayload() {
        // When offline, the task completes at once with an empty string and stored records stay
        // untouched.
        if (!ConnectivityChecker.INSTANCE.isOnline(context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(
                executor,
                () -> {
                    final HeartbeatStore store;
                    synchronized (HeartbeatPublisher.this) {
                        store = (HeartbeatStore) storeProvider.get();
                        // Reading and clearing under one lock means a concurrent flush cannot add
                        // a record between getAll and clear, where it would be dropped unsent.
                        List<HeartbeatRecord> heartbeats = store.getAll();
                        store.clear();

                        JSONArray heartbeatsJsonArray = new JSONArray();
                        for (int i = 0; i < heartbeats.size(); i++) {
                            HeartbeatRecord heartbeat = heartbeats.get(i);
                            JSONObject currentJsonObject = new JSONObject();
                            currentJsonObject.put("agent", heartbeat.getAgent());
                            currentJsonObject.put("dates", new JSONArray(heartbeat.getDates()));
                            heartbeatsJsonArray.put(currentJsonObject);
                        }
                        // The result has the shape
                        // {"heartbeats":[{"agent":...,"dates":[...]}],"version":"2"}, and an empty
                        // store gives an empty heartbeats array.
                        JSONObject payload = new JSONObject();
                        payload.put("heartbeats", heartbeatsJsonArray);
                        payload.put("version", "2");

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // gzip writes into the Base64 stream, which writes into bytes. Closing
                        // gzip first flushes its trailer, then closing Base64 emits the last
                        // partial group, which is why bytes is read only after the block.
                        try (Base64OutputStream base64 =
                                     new Base64OutputStream(bytes,
                                             Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                             GZIPOutputStream gzip = new GZIPOutputStream(base64)) {
                            gzip.write(payload.toString().getBytes("UTF-8"));
                        }
                        return bytes.toString("UTF-8");
                    }
                });
    }

    @Override
    public synchronized HeartbeatChecker.HeartbeatSource checkSource(String heartbeatTag) {
        // Only GLOBAL or NONE is ever returned, and a due store is reset before GLOBAL is
        // reported.
        final long currentTimeInMillis = System.currentTimeMillis();

        final HeartbeatStore store = (HeartbeatStore) this.storeProvider.get();
        if (store.isDue(currentTimeInMillis)) {
            store.reset();
            return HeartbeatSource.GLOBAL;
        }
        return HeartbeatSource.NONE;
    }

    public Task flush() {
        // With no registrars or no connection, the task completes with null and nothing is
        // recorded.
        if (this.registrars.size() <= 0) {
            return Tasks.forResult(null);
        } else if (!ConnectivityChecker.INSTANCE.isOnline(context)) {
            return Tasks.forResult(null);
        } else {
            return Tasks.call(
                    executor,
                    () -> {
                        synchronized (HeartbeatPublisher.this) {
                            final HeartbeatStore store = (HeartbeatStore) storeProvider.get();
                            long currentTimeInMillis = System.currentTimeMillis();
                            // The user agent is fetched from its provider at record time, paired
                            // with the current wall-clock millis.
                            store.record(currentTimeInMillis, ((UserAgentProvider) userAgentProvider.get()).getUserAgent());
                        }
                        return null;
                    });
        }
    }

    /**
     * Package-visible constructor that takes the store provider directly instead of building one
     * from context and prefix.
     */
    HeartbeatPublisher(Provider storeProvider, Set registrars, Executor executor, Provider userAgentProvider, Context context) {
        this.storeProvider = storeProvider;
        this.registrars = registrars;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }
}
