/*
 * Keeps one shared poller of the songs feed. startUpdates posts pollTask on the main thread; the
 * task fetches on the executor and reposts itself every 30 s until stopUpdates removes it. Each
 * fetched list goes through publish, which stores it as the queue and broadcasts it locally.
 * connect also replays the stored queue to a screen that joins late. The running flag and the
 * application context set in startUpdates are shared by the task and the fetch result.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.AsyncExecutor;
import app.model.Track;

import java.util.ArrayList;
import java.util.List;

import net.selvabex.afr.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The music station's recent songs: polls the songs feed every 30 s while started and broadcasts
 * each answer as net.selvabex.afr.SONGS_UPDATED, newest first ("titles"/"artists" lists and the
 * song on air as "nowPlayingTitle"/"nowPlayingArtist"; "error" when the feed could not be read).
 */
public final class PlaybackManager {
    public static final Companion companion = new Companion();
    private static PlaybackManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AsyncExecutor executor = new AsyncExecutor();
    private Context context;
    private List<Track> queue = new ArrayList<>();
    private boolean running;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            String url = context.getString(R.string.songs_url);
            // The result is dropped when updates stopped while the fetch ran, so no broadcast
            // follows stopUpdates.
            executor.execute(() -> fetchTracks(url), tracks -> {
                if (running) publish((List<Track>) tracks);
                return kotlin.Unit.INSTANCE;
            });
            // The next poll is scheduled now, without waiting for this fetch to finish.
            handler.postDelayed(this, 30000L);
        }
    };

    public static final class Companion {
        private Companion() {
        }

        public PlaybackManager getInstance() {
            if (instance == null) {
                instance = new PlaybackManager();
            }
            return instance;
        }
    }

    public static PlaybackManager getInstance() {
        return companion.getInstance();
    }

    /** The songs of the last answer, newest first. */
    public List<Track> getQueue() {
        return queue;
    }

    public void startUpdates(Context context) {
        // The application context is kept, so the singleton holds on to no activity.
        this.context = context.getApplicationContext();
        // A second start while running posts nothing, so repeated starts do not add another poll
        // chain.
        if (!running) {
            running = true;
            handler.post(pollTask);
        }
    }

    public void stopUpdates() {
        running = false;
        handler.removeCallbacks(pollTask);
    }

    /** A songs screen connects: it gets the last list at once and the updates after it. */
    public void connect(Activity activity) {
        startUpdates(activity);
        // An empty queue (nothing fetched yet, or after release) is not replayed, so a connecting
        // screen gets no error broadcast from this call.
        if (!queue.isEmpty()) {
            publish(queue);
        }
    }

    public void disconnect() {
        stopUpdates();
    }

    public void release() {
        stopUpdates();
        queue = new ArrayList<>();
    }

    private void publish(List<Track> tracks) {
        Intent intent = new Intent("net.selvabex.afr.SONGS_UPDATED");
        // A failed or empty fetch broadcasts only error and keeps the previous queue.
        if (tracks == null || tracks.isEmpty()) {
            intent.putExtra("error", true);
        } else {
            queue = tracks;
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<String> artists = new ArrayList<>();
            for (Track track : tracks) {
                titles.add(track.getTitle());
                artists.add(track.getArtist());
            }
            intent.putStringArrayListExtra("titles", titles);
            intent.putStringArrayListExtra("artists", artists);
            // Index 0 is the newest song, which is taken as the one on air.
            intent.putExtra("nowPlayingTitle", titles.get(0));
            intent.putExtra("nowPlayingArtist", artists.get(0));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Returns null when the feed cannot be read or parsed. */
    private static List<Track> fetchTracks(String url) {
        JSONObject json = JsonFeedFetcher.loader.fetchJson(url);
        if (json == null) {
            return null;
        }
        try {
            // Any missing key or wrong type throws JSONException, which turns the whole answer
            // into null rather than a partial list.
            JSONArray items = json.getJSONArray("items");
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                tracks.add(new Track(item.getString("id"), item.getString("title"), item.getString("artist"),
                        item.getString("image"), item.getString("artwork"), item.getString("description")));
            }
            return tracks;
        } catch (JSONException e) {
            return null;
        }
    }
}
