/*
 * Supplies the list of podcast shows, serving what the database holds first and then refreshing it
 * from the web feed. fetchFeeds reads the stored shows and passes them to the callback. When
 * online and no web fetch has yet succeeded, it then runs a PodcastFeedsFetcher on an
 * AsyncExecutor, whose result goes to handleFetchedFeeds. That method rewrites the stored shows
 * and reports the change either to the media service, when stored shows were already served, or to
 * the callback. fetchState carries progress between calls, so after one successful web fetch later
 * calls only read the database.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.AppInfoUrlBuilder;
import app.device.AsyncExecutor;
import app.device.ConnectivityChecker;
import app.device.TagLogger;
import app.media.MediaLibrary;
import app.media.PodcastLibrary;
import app.model.Show;
import app.podcast.db.PodcastDatabase;
import app.res.FeedUrlStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import net.selvabex.afr.core.audioplayer.MediaService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

/**
 * Loads podcast feeds from the local database and refreshes them from the web feed,
 * storing the fetched feeds in the database.
 */
public final class PodcastFeedRepository {

    /**
     * Stays null until provider.getInstance or setInstance assigns it.
     */
    private static PodcastFeedRepository instance;

    public static final Provider provider = new Provider();

    private boolean loadedFromDb;
    /**
     * Moves from NOT_FETCHED to FETCHED_DB when stored shows are first served, and to FETCHED_WEB
     * after a non-empty web fetch. FETCHED_WEB stops further requests for the life of this
     * instance.
     */
    private FetchState fetchState;
    private final Context context;
    private final PodcastDatabase database;
    private final MediaLibrary mediaLibrary;

    /**
     * Opens the podcast database and initialises the shared MediaLibrary with the given context.
     * This constructor does not register the instance as the shared one.
     */
    public PodcastFeedRepository(@NonNull Context context) {
        this.context = context;
        this.database = PodcastDatabase.Companion.get(context);
        this.fetchState = FetchState.NOT_FETCHED;
        this.mediaLibrary = MediaLibrary.companion.getInstance();
        this.mediaLibrary.init(context);
    }

    // Replaces the stored feeds with the fetched ones, then notifies the media service
    // (feeds were first served from the database) or the callback (nothing was served yet).
    private static final Unit handleFetchedFeeds(final PodcastFeedRepository repository, MediaService mediaService, final String feedId, boolean[] deliveredFromDb, FeedsCallback callback, List<Show> fetchedFeeds) {
        // An empty list is a failed fetch: the stored feeds stay, and a later call fetches again.
        if (fetchedFeeds.isEmpty()) {
            // deliveredFromDb is true when fetchFeeds already passed stored shows to the callback,
            // so the callback gets at most one call per fetchFeeds call.
            if (!deliveredFromDb[0]) {
                callback.onFeedsLoaded(repository.loadFeedsFromDatabase());
            }
            return Unit.INSTANCE;
        }
        // The stored shows are cleared and rebuilt only after a non-empty result, so a failed
        // fetch leaves them untouched.
        repository.database.clearPodcastFeeds();
        // Sized to the number of fetched shows, since collectionSizeOrDefault returns a
        // collection's size and falls back to 10 only for non-collections.
        Collection<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(fetchedFeeds, 10));
        Iterator<Show> iterator = fetchedFeeds.iterator();

        while (iterator.hasNext()) {
            Show show = iterator.next();
            names.add(show.getName());
        }

        // The fetched names go to deletePodcastsNotIn in fetch order, duplicates included. For
        // fetched shows A and B the array is [A, B].
        String[] nameArray = names.toArray(new String[0]);
        repository.database.deletePodcastsNotIn(nameArray);

        // Insertion follows both deletion calls, so the rows written here are not touched by them
        // in this call.
        for (Show show : fetchedFeeds) {
            repository.database.insertPodcastFeed(show);
        }

        // Reads back from the database instead of using fetchedFeeds, so load state is reset for
        // the names as stored.
        for (Show show : repository.loadFeedsFromDatabase()) {
            PodcastLibrary.Companion.getInstance().resetShowLoadState(show.getName());
        }

        // FETCHED_DB means stored shows were served before this result arrived, so the media
        // service is told that feedId's children changed instead of calling the callback a second
        // time.
        if (repository.fetchState == FetchState.FETCHED_DB) {
            mediaService.notifyChildrenChanged(feedId);
        } else if (!deliveredFromDb[0]) {
            callback.onFeedsLoaded(repository.loadFeedsFromDatabase());
        }

        // Set on both branches, so later fetchFeeds calls skip the network.
        repository.fetchState = FetchState.FETCHED_WEB;
        return Unit.INSTANCE;
    }

    /**
     * Maps every row of queryPodcastFeeds to a Show by column name, reading music and talk as
     * ints. A missing column makes getColumnIndexOrThrow throw. The error is logged and the shows
     * read before it are returned.
     */
    private List<Show>loadFeedsFromDatabase() {
        List<Show> feeds = new ArrayList<>();
        Cursor cursor = this.database.queryPodcastFeeds();

        try {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    String airTimes = cursor.getString(cursor.getColumnIndexOrThrow("airTimes"));
                    String airDays = cursor.getString(cursor.getColumnIndexOrThrow("airDays"));
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    int music = cursor.getInt(cursor.getColumnIndexOrThrow("music"));
                    int talk = cursor.getInt(cursor.getColumnIndexOrThrow("talk"));
                    String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
                    String shareImage = cursor.getString(cursor.getColumnIndexOrThrow("shareImage"));
                    feeds.add(new Show(id, name, description, airTimes, airDays, url, music, talk, image, shareImage));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TagLogger.INSTANCE.error(PodcastFeedRepositoryTag.getTag(), "Error getting podcast feeds from DB: ", e);
        }

        cursor.close();
        return feeds;
    }

    /**
     * Trace: with three stored shows and state NOT_FETCHED, their load state is reset and the
     * state becomes FETCHED_DB. The callback then gets the three shows, and if online the web
     * result later goes to mediaService.notifyChildrenChanged(feedId) instead of the callback.
     */
    public final void fetchFeeds(@NonNull MediaService mediaService, String feedId, @NonNull FeedsCallback callback) {
        // A one-element array lets the lambda below read the flag. It is fresh for each call, so
        // it reflects only this call's delivery.
        final boolean[] deliveredFromDb = {false};
        List<Show> local = this.loadFeedsFromDatabase();

        if (!local.isEmpty()) {
            // Load state is reset and FETCHED_DB entered only on the first non-empty read. Later
            // calls just hand the stored shows to the callback.
            if (this.fetchState == FetchState.NOT_FETCHED) {
                for (Show show : local) {
                    PodcastLibrary.Companion.getInstance().resetShowLoadState(show.getName());
                }

                this.loadedFromDb = true;
                this.fetchState = FetchState.FETCHED_DB;
            }

            deliveredFromDb[0] = true;
            callback.onFeedsLoaded(local);
        }

        // When offline or already web-fetched, no request is made. With an empty database, the
        // callback then gets the empty list.
        if (ConnectivityChecker.INSTANCE.isOnline(this.context) && this.fetchState != FetchState.FETCHED_WEB) {
            new AsyncExecutor().execute(new PodcastFeedsFetcher(this.context), feeds -> handleFetchedFeeds(this, mediaService, feedId, deliveredFromDb, callback, (List) feeds));
        } else if (!deliveredFromDb[0]) {
            callback.onFeedsLoaded(local);
        }
    }

    @NonNull
    public final List<Show> findFeedsByName(@NonNull String name) {
        List<Show> feeds = new ArrayList<>();
        Cursor cursor = this.database.queryFeedByName(name);

        try {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    String feedName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    String airTimes = cursor.getString(cursor.getColumnIndexOrThrow("airTimes"));
                    String airDays = cursor.getString(cursor.getColumnIndexOrThrow("airDays"));
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    int music = cursor.getInt(cursor.getColumnIndexOrThrow("music"));
                    int talk = cursor.getInt(cursor.getColumnIndexOrThrow("talk"));
                    String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
                    String shareImage = cursor.getString(cursor.getColumnIndexOrThrow("shareImage"));
                    feeds.add(new Show(id, feedName, description, airTimes, airDays, url, music, talk, image, shareImage));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TagLogger.INSTANCE.error(PodcastFeedRepositoryTag.getTag(), "Error getting podcast feeds from DB: ", e);
        }

        cursor.close();
        return feeds;
    }

    /**
     * fetchState only moves forward through these values and never returns to an earlier one
     * within an instance.
     */
    private enum FetchState {
        NOT_FETCHED,
        FETCHED_DB,
        FETCHED_WEB;
    }

    /**
     * fetchFeeds may call this from within itself or later from the fetch result, and at most once
     * per fetchFeeds call.
     */
    public interface FeedsCallback {
        void onFeedsLoaded(@NonNull List<Show> feeds);
    }

    /**
     * Every failure yields an empty list, which handleFetchedFeeds treats as a failed fetch that
     * keeps the stored shows.
     */
    private static final class PodcastFeedsFetcher implements Callable<List<? extends Show>> {
        private final Context context;

        public PodcastFeedsFetcher(Context context) {
            this.context = context;
        }

        @NonNull
        public List<Show> call() throws PackageManager.NameNotFoundException {
            List<Show> items = new ArrayList<>();

            try {
                String urlString = this.context.getResources().getString(FeedUrlStrings.podcastFeedsUrl);
                String url = AppInfoUrlBuilder.Companion.buildAppInfoUrl(urlString, this.context);
                JSONObject json = JsonFeedFetcher.loader.fetchJson(url);

                // fetchJson returns null on download or parse errors.
                if (json == null) {
                    return new ArrayList<>();
                }

                // A missing items key, or any entry lacking one of the keys read below, throws
                // JSONException and discards the whole list.
                JSONArray array = json.getJSONArray("items");

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("name");
                    String description = jsonObject.getString("description");
                    String airTimes = jsonObject.getString("airTimes");
                    String airDays = jsonObject.getString("airDays");
                    String showUrl = jsonObject.getString("url");
                    String music = jsonObject.getString("music");
                    int musicFlag = parseFlag(music);
                    String talk = jsonObject.getString("talk");
                    int talkFlag = parseFlag(talk);
                    String image = jsonObject.getString("image");
                    String shareImage = jsonObject.getString("shareImage");
                    items.add(new Show(id, name, description, airTimes, airDays, showUrl, musicFlag, talkFlag, image, shareImage));
                }

                return items;
            } catch (JSONException e) {
                TagLogger.INSTANCE.error(PodcastFeedRepositoryTag.getTag(), "Could not retrieve music list: ", e);
                return new ArrayList<>();
            }
        }

        /**
         * The comparison ignores case: "true" or "TRUE" gives 1, while "false" or "yes" gives 0.
         */
        private final int parseFlag(String value) {
            return StringsKt.equals(value, "true", true) ? 1 : 0;
        }
    }

    public static final class Provider {
        @NonNull
        public PodcastFeedRepository getInstance(@NonNull Context context) {

            // The context is used only when no instance exists yet. Later calls return the
            // existing instance and ignore their context.
            if (PodcastFeedRepository.getInstance() == null) {
                PodcastFeedRepository.setInstance(new PodcastFeedRepository(context));
            }
            return PodcastFeedRepository.getInstance();
        }

        private Provider() {}
    }

    @Nullable
    public final static PodcastFeedRepository getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance. Passing null makes the next provider call build a new one.
     */
    public static final void setInstance(PodcastFeedRepository podcastFeedRepository) {
        instance = podcastFeedRepository;
    }
}
