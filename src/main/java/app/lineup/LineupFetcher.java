/*
 * Loads the talk network lineup by serving stored rows at once and refreshing them from a JSON
 * feed in the background. For talk, fetchLineup first answers from LineupDatabase. Unless talk is
 * already enabled, or for any other network, it then runs LineupCallable on an AsyncExecutor when
 * a network is connected. The callable parses the feed, rewrites the table with rows tagged talk
 * and sets talkEnabled, so later talk requests skip the network. handleResult publishes the parsed
 * slots through the static lineupItems field and the caller's LineupCallback.
 */
package app.lineup;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.AppInfoUrlBuilder;
import app.device.AsyncExecutor;
import app.device.ConnectivityChecker;
import app.device.TagLogger;
import app.media2.ProgramSlot;
import app.media2.TalkLineup;
import app.network.JsonFeedFetcher;

import net.selvabex.afr.R;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LineupFetcher {
    /**
     * Last loaded lineup, shared by all fetcher instances; each database read and each successful
     * network result replaces it.
     */
    private static List lineupItems = new ArrayList();
    /**
     * Becomes true after a successful network refresh; while it is true, talk requests are
     * answered from the database only.
     */
    private static boolean talkEnabled;
    private final LineupDatabase database;

    /**
     * A null result means the fetch or parse failed; talk then reports onLineupFailed. Non-talk
     * networks update lineupItems without a callback.
     */
    private static final Unit handleResult(String network, LineupFetcher.LineupCallback callback, TalkLineup result) {
        if (result != null) {
            lineupItems = result.getLineupItems();
            if (Intrinsics.areEqual(network, "talk")) {
                // The true flag tells the callback that the list came from the network rather than
                // the database.
                callback.onLineupLoaded(lineupItems, true);
            }
        } else if (Intrinsics.areEqual(network, "talk")) {
            callback.onLineupFailed();
        }

        return Unit.INSTANCE;
    }

    public final static void setTalkEnabled(boolean enabled) {
        talkEnabled = enabled;
    }

    public final void fetchLineup(@NonNull String network, @NonNull Context context, @NonNull LineupFetcher.LineupCallback callback) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // For example, a talk request with talkEnabled true reads the database, reports it, and
        // returns without any network call.
        if (Intrinsics.areEqual(network, "talk") && talkEnabled) {
            lineupItems = this.database.getLineup("talk");
            callback.onLineupLoaded(lineupItems, false);
        } else {
            // Stored talk rows are delivered first with fromNetwork false, so the callback can
            // fire twice: once from the database and again when the network result arrives.
            if (Intrinsics.areEqual(network, "talk")) {
                lineupItems = this.database.getLineup("talk");
                callback.onLineupLoaded(lineupItems, false);
            }

            // When offline, onLineupFailed is called for any network, including talk after its
            // stored rows were already delivered.
            if (ConnectivityChecker.INSTANCE.isAnyNetworkConnected(context)) {
                TagLogger.INSTANCE.debug(LineupFetcherTag.getTag(), "Online");
                (new AsyncExecutor()).execute(new LineupFetcher.LineupCallable(this.database, context), result -> handleResult(network, callback, (TalkLineup) result));
            } else {
                TagLogger.INSTANCE.debug(LineupFetcherTag.getTag(), "Offline");
                callback.onLineupFailed();
            }

        }
    }

    public LineupFetcher(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Uses the single LineupDatabase from the factory, so all fetchers read and write the same
        // table.
        this.database = LineupDatabase.factory.get(context);
    }

    public interface LineupCallback {
        /**
         * fromNetwork is false for rows read from the database and true for a freshly parsed feed.
         */
        void onLineupLoaded(@NonNull List<ProgramSlot> lineup, boolean fromNetwork);

        void onLineupFailed();
    }

    public static final class LineupFetcherCompanion {
        public final void setTalkEnabled(boolean enabled) {
            // Forwards to the static setter; LineupCallable calls it after a successful refresh.
            LineupFetcher.setTalkEnabled(enabled);
        }

        private LineupFetcherCompanion() {
        }
    }

    public static final class LineupCallable implements Callable {
        @Nullable
        public TalkLineup call() throws PackageManager.NameNotFoundException {
            try {
                // The feed address comes from a string resource, and AppInfoUrlBuilder then
                // derives the final URL from it and the context.
                String talkUrl = context.getResources().getString(R.string.lineup_url);
                Intrinsics.checkNotNullExpressionValue(talkUrl, "getString(...)");
                talkUrl = AppInfoUrlBuilder.Companion.buildAppInfoUrl(talkUrl, context);
                JSONObject json = JsonFeedFetcher.loader.fetchJson(talkUrl);
                // A null feed ends the task with null, which handleResult treats as a failure, and
                // the database is left untouched.
                if (json == null) {
                    return null;
                }

                // Only the first element of items is read, and every network inside it contributes
                // its shows.
                JSONObject jsonObject = json.getJSONArray("items").getJSONObject(0);
                JSONArray jsonNetworks = jsonObject.getJSONArray("networks");
                List lineup = new ArrayList();
                int networksLen = jsonNetworks.length();

                // Flattens networks, days and shows into one list in feed order. For example, 2
                // networks with 3 days of 4 shows each give 24 slots.
                for(int i = 0; i < networksLen; ++i) {
                    JSONObject network = jsonNetworks.getJSONObject(i);
                    JSONArray days = network.getJSONArray("days");

                    for(int dayIndex = 0, daysLen = days.length(); dayIndex < daysLen; ++dayIndex) {
                        JSONObject day = days.getJSONObject(dayIndex);
                        JSONArray shows = day.getJSONArray("shows");
                        int showsLen = shows.length();

                        for(int showIndex = 0; showIndex < showsLen; ++showIndex) {
                            JSONObject show = shows.getJSONObject(showIndex);
                            // getString throws JSONException on a missing key, which aborts the
                            // whole parse.
                            String id = show.getString("id");
                            Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                            String showName = show.getString("showName");
                            Intrinsics.checkNotNullExpressionValue(showName, "getString(...)");
                            String startTime = show.getString("startTime");
                            Intrinsics.checkNotNullExpressionValue(startTime, "getString(...)");
                            String endTime = show.getString("endTime");
                            Intrinsics.checkNotNullExpressionValue(endTime, "getString(...)");
                            String amPm = show.getString("amPm");
                            Intrinsics.checkNotNullExpressionValue(amPm, "getString(...)");
                            String link = show.getString("link");
                            Intrinsics.checkNotNullExpressionValue(link, "getString(...)");
                            String dayS = show.getString("dayS");
                            Intrinsics.checkNotNullExpressionValue(dayS, "getString(...)");
                            ProgramSlot slot = new ProgramSlot(id, showName, startTime, endTime, amPm, link, dayS);
                            lineup.add(slot);
                        }
                    }
                }

                // The table is rewritten only once the whole feed has parsed, so a JSONException
                // partway through keeps the stored lineup.
                this.database.clearLineup();
                for (Object slot : lineup) {
                    // Every parsed slot is stored under talk, whichever feed network it came from.
                    this.database.insertLineup((ProgramSlot) slot, "talk");
                }

                // Set only after the rows are written, so later talk requests find a complete
                // table.
                LineupFetcher.Companion.setTalkEnabled(true);

                return new TalkLineup(lineup);
            } catch (JSONException e) {
                TagLogger.INSTANCE.error(LineupFetcherTag.getTag(), "Could not retrieve lineup: ", e);
                // A parse failure returns null, while a NameNotFoundException is not caught here
                // and propagates out of call.
                return null;
            }
        }

        public LineupCallable( LineupDatabase db,  Context context) {
            Intrinsics.checkNotNullParameter(db, "db");
            Intrinsics.checkNotNullParameter(context, "context");
            this.database = db;
            this.context = context;
        }

        /**
         * Passed in by fetchLineup so the task writes to the same shared database.
         */
        private final LineupDatabase database;
        private final Context context;
    }

    /**
     * Static holder whose setter is the path LineupCallable uses to set talkEnabled.
     */
    public static final LineupFetcherCompanion Companion = new LineupFetcherCompanion();
}
