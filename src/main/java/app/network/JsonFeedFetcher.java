package app.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.TagLogger;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * Fetches a remote feed (which may be plain JSON, or JSON wrapped in
 * {@code <pre>} tags) and returns it parsed as a {@link JSONObject}.
 * Returns <code>null</code> on any failure — callers must null-check.
 */
public abstract class JsonFeedFetcher {

    public static final Loader loader = new Loader();

    public static final class Loader {

        /**
         * Downloads the JSON at the given URL and parses it.
         * Blank lines are skipped and {@code <pre>} tags are removed from the rest.
         * A body that doesn't parse as an object is wrapped as the "items" field of one.
         *
         * @param url The URL to fetch
         * @return The JSONObject parsed from the feed, or <code>null</code> on failure.
         */
        @Nullable
        public JSONObject fetchJson(@NonNull String url) {
            String inputLine;
            TagLogger.INSTANCE.debug(JsonFeedLogTag.getTag(), "Feed Url: " + url);
            BufferedReader reader = null;

            try {
                URL feed = new URL(url);
                // The connection is wrapped by Firebase Performance instrumentation before its
                // stream is opened, so this request is measured.
                URLConnection con = (URLConnection) FirebasePerfUrlConnection.instrument(feed.openConnection());

                reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));

                StringBuilder sb = new StringBuilder();

                // readLine drops line breaks, and the kept lines are appended with no separator
                // between them.
                while ((inputLine = reader.readLine()) != null) {

                    if (!StringsKt.isBlank(inputLine)) {
                        sb.append(StringsKt.replace(StringsKt.replace(inputLine, "<pre>", "", false), "</pre>", "", false));
                    }
                }

                TagLogger.INSTANCE.debug(JsonFeedLogTag.getTag(), sb.toString());

                JSONObject items;

                try {
                    items = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    // Fallback for a body that is not an object, such as a top-level array, which
                    // becomes its "items" field. If this also fails, the outer catch returns null.
                    String json = "{ items:" + sb + "}";
                    items = new JSONObject(json);
                }

                return items;
            } catch (Exception e) {
                TagLogger.INSTANCE.error(JsonFeedLogTag.getTag(), "Failed to parse the json for media list", e);
            } finally {
                // reader is still null if the connection failed before the stream opened.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return null;
        }

        private Loader() {}
    }
}
