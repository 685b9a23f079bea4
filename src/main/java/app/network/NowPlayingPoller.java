/*
 * Polls a now-playing feed once a minute and announces the current show through a local broadcast.
 * start or startWithIndex stores the application context and runs pollTask at once. pollTask then
 * reposts itself on the main-looper handler every 60 seconds until stop removes it. When online,
 * each run hands a NowPlayingFetcher to an AsyncExecutor, and the result replaces items and is
 * broadcast with the entry at index. When offline, an error broadcast goes out without a fetch. A
 * single shared instance is reached through getInstance or provider.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.device.AppInfoUrlBuilder;
import app.device.AsyncExecutor;
import app.device.ConnectivityChecker;
import app.device.TagLogger;
import app.model.Chapter;
import app.res.FeedUrlStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.selvabex.afr.core.audioplayer.MediaService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

public final class NowPlayingPoller {
    public static final Provider provider = new Provider();
    /**
     * Created lazily by getInstance. setInstance can replace it, and a replacement starts with no
     * context, empty items and index 0.
     */
    private static NowPlayingPoller instance;

    /**
     * Application context set by start or startWithIndex. pollTask reads it and only those two
     * methods run pollTask, so it is always set before a poll.
     */
    private Context context;
    /**
     * Optional. When set, it is told its children changed after each broadcast sent from a fetch
     * result.
     */
    private MediaService mediaService;

    /**
     * Latest fetch result. It is replaced wholesale on each fetch, even by an empty list when the
     * fetch fails, and left as is while offline.
     */
    @NonNull
    private List<Chapter> items = new ArrayList<>();
    /**
     * Position in items whose entry is broadcast. Only startWithIndex sets it, otherwise it stays
     * 0.
     */
    private int index;

    /**
     * Bound to the main looper, so every delayed pollTask run happens on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static final class Provider {
        /**
         * Delegates to the static getInstance, which creates the instance itself when none exists.
         */
        public NowPlayingPoller getInstance() {

            if (NowPlayingPoller.getInstance() == null) {
                NowPlayingPoller.setInstance(new NowPlayingPoller());
            }
            return NowPlayingPoller.getInstance();
        }

        private Provider() {}
    }

    public final static NowPlayingPoller getInstance() {
        if (instance == null) instance = new NowPlayingPoller();
        return instance;
    }

    public static final void setInstance(NowPlayingPoller poller) {
        instance = poller;
    }

    public final MediaService getMediaService() {
        return mediaService;
    }

    public final void setMediaService(MediaService mediaService) {
        this.mediaService = mediaService;
    }

    @NonNull
    public final List<Chapter> getItems() {
        return items;
    }

    public final void setItems(@NonNull List<Chapter> items) {
        this.items = items;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * pollTask runs this through AsyncExecutor and passes the returned list to updateNowPlaying.
     */
    private static final class NowPlayingFetcher implements Callable<List<? extends Chapter>> {
        private final Context context;

        public NowPlayingFetcher(Context context) {
            this.context = context;
        }

        @Override
        @NonNull
        public List<Chapter> call() throws PackageManager.NameNotFoundException {
            // The feed address comes from a string resource and is passed through
            // AppInfoUrlBuilder before fetching.
            String baseUrl = context.getResources().getString(FeedUrlStrings.nowPlayingUrl);

            try {
                String url = AppInfoUrlBuilder.Companion.buildAppInfoUrl(baseUrl, context);
                JSONObject json = JsonFeedFetcher.loader.fetchJson(url);
                List<Chapter> items = new ArrayList<>();

                // fetchJson returns null on any download or parse failure. The empty list then
                // makes updateNowPlaying broadcast an error.
                if (json == null) {
                    TagLogger.INSTANCE.debug(NowPlayingLogTag.getTag(), "Could not retrieve now playing");
                    return new ArrayList<>();
                }

                // fetchJson wraps a body that isn't an object as items, so a bare array from the
                // server is read here too. A missing items key throws JSONException and also ends
                // in an empty list.
                JSONArray array = json.getJSONArray("items");

                for (int i = 0; i < array.length(); ++i) {
                    String title;
                    String time;
                    boolean playsMusic;

                    JSONObject jsonObject = array.getJSONObject(i);

                    title = jsonObject.getString("showName");
                    // Example: startTime 21:00 and endTime 22:00 give the time "21:00 - 22:00".
                    time = jsonObject.getString("startTime") + " - " + jsonObject.getString("endTime");
                    playsMusic = jsonObject.getBoolean("playsMusic");

                    // Entries keep feed order, so index refers to the same position in the feed's
                    // items array.
                    items.add(new Chapter(title, time, playsMusic));
                }

                return items;
            } catch (JSONException e) {
                TagLogger.INSTANCE.error(NowPlayingLogTag.getTag(), "Could not retrieve now playing: ", e);
            }

            return new ArrayList<>();
        }
    }

    /**
     * Runs one poll and schedules the next. start and startWithIndex remove any pending run before
     * calling it, so only one chain of posts stays alive.
     */
    private final Runnable pollTask = new Runnable() {
        // Stores each NowPlayingFetcher result and then decides whether to broadcast it.
        private static Unit updateNowPlaying(NowPlayingPoller poller, List<Chapter> items) {
            poller.setItems(items);

            // A list of exactly two entries is broadcast, and the empty list of a failed fetch is
            // broadcast as an error. Any other size is stored but nothing is sent.
            if (CollectionsKt.any(poller.getItems()) && poller.getItems().size() != 2) {
                return Unit.INSTANCE;
            }

            Intent intent = new Intent("net.selvabex.afr.NOW_PLAYING_UPDATED");

            if (CollectionsKt.any(poller.getItems())) {

                // Example: with two entries and index 1, the second entry's title, time and
                // playsMusic are sent.
                intent.putExtra("title", poller.getItems().get(poller.getIndex()).getTitle());
                intent.putExtra("time", poller.getItems().get(poller.getIndex()).getTime());
                intent.putExtra("playsMusic", poller.getItems().get(poller.getIndex()).getPlaysMusic());
            } else {
                // An empty list means the fetch failed or the feed had no entries, so receivers
                // get only the error flag.
                intent.putExtra("error", true);
            }

            TagLogger.INSTANCE.debug(NowPlayingLogTag.getTag(), "send NOW_PLAYING_UPDATED");
            LocalBroadcastManager.getInstance(poller.context).sendBroadcast(intent);
            // mediaService is notified only when set, and only on this fetched path, never after
            // the offline broadcast.
            if (poller.getMediaService() != null) {
                poller.getMediaService().notifyChildrenChanged("Radio$|Radio");
                return Unit.INSTANCE;
            } else {
                return Unit.INSTANCE;
            }
        }

        @Override
        public void run() {
            TagLogger.INSTANCE.debug(NowPlayingLogTag.getTag(), "NowPlayingRunnable Run");

            // Offline runs send the error broadcast straight away and leave items unchanged.
            if (ConnectivityChecker.INSTANCE.isOnline(context)) {
                new AsyncExecutor().execute(new NowPlayingFetcher(context), chapters -> updateNowPlaying(NowPlayingPoller.this, (List) chapters));
            } else {
                TagLogger.INSTANCE.debug(NowPlayingLogTag.getTag(), "Offline");
                Intent intent = new Intent("net.selvabex.afr.NOW_PLAYING_UPDATED");
                intent.putExtra("error", true);
                TagLogger.INSTANCE.debug(NowPlayingLogTag.getTag(), "send NOW_PLAYING_UPDATED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // Reposting happens even when offline, so polling resumes on its own once connectivity
            // returns. 60000 ms is one minute.
            handler.postDelayed(this, 60000L);
        }
    };

    /**
     * Sets which entry is broadcast and restarts polling at once. The first run happens on the
     * calling thread, later ones on the main looper.
     */
    public final void startWithIndex(int index, Context contextToUse) {
        this.index = index;
        this.context = contextToUse.getApplicationContext();

        handler.removeCallbacks(pollTask);
        pollTask.run();
    }

    /**
     * Restarts polling without touching index, so the last value set by startWithIndex, or 0,
     * stays in use.
     */
    public final void start(Context contextToUse) {
        this.context = contextToUse.getApplicationContext();

        handler.removeCallbacks(pollTask);
        pollTask.run();
    }

    /**
     * Removes only the pending scheduled run. It does not reach a fetch already handed to the
     * executor.
     */
    public final void stop() {
        handler.removeCallbacks(pollTask);
    }
}
