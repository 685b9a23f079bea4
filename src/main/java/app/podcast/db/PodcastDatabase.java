/*
 * Stores podcast feeds and episode lists in a local SQLite file through one shared
 * SQLiteOpenHelper, reached through Companion.get, which creates it once. Insert methods turn
 * Episode and Show objects into rows, and list readers turn rows back into Episode objects,
 * filling a NULL showImage or siteUrl with an empty string. Episodes of a show and recent episodes
 * get their downloaded flag from a subquery that looks for a DownloadedPodcasts row with the same
 * filename. Inserting or deleting a downloaded row therefore changes what those readers report.
 * The list readers close their own cursors, while the two query methods hand open cursors to the
 * caller.
 */
package app.podcast.db;

import app.model.Episode;
import app.model.Show;

import app.device.TagLogger;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.collections.ArraysKt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every method calls getWritableDatabase, which SQLiteOpenHelper opens once and then reuses, even
 * for the read-only queries.
 */
public final class PodcastDatabase extends SQLiteOpenHelper {
    /**
     * Starts null; Companion.get fills it on first use and returns it afterwards, and setInstance
     * can replace it.
     */
    private static PodcastDatabase instance;

    /**
     * Holds get, the lazy accessor that the static get forwards to.
     */
    public static final Companion Companion = new Companion();

    /**
     * Version 7 is compared with the version stored in the file: a new file gets onCreate, and a
     * file at a lower version gets onUpgrade on first open. A null factory keeps the default
     * cursor type.
     */
    public PodcastDatabase(Context context) {
        super(context, "podcasts.db", null, 7);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * IF NOT EXISTS lets onUpgrade call this after dropping only three tables without failing on
     * DownloadedPodcasts, which survives. DownloadedPodcasts alone has the extra weburl column.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns as the inserts write them and the queries read them. Episode ids are numbers in
        // Podcasts and carry a letter in RecentPodcasts and DownloadedPodcasts.
        db.execSQL("CREATE TABLE IF NOT EXISTS Podcasts (id INTEGER, title TEXT, url TEXT, show TEXT, subtitle TEXT, duration TEXT, date TEXT, image TEXT, showImage TEXT, filename TEXT, siteUrl TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS RecentPodcasts (id TEXT, title TEXT, url TEXT, show TEXT, subtitle TEXT, duration TEXT, date TEXT, image TEXT, showImage TEXT, filename TEXT, siteUrl TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS DownloadedPodcasts (id TEXT, title TEXT, url TEXT, show TEXT, subtitle TEXT, duration TEXT, date TEXT, image TEXT, showImage TEXT, filename TEXT, weburl TEXT, siteUrl TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS PodcastFeeds (id INTEGER, name TEXT, description TEXT, airTimes TEXT, airDays TEXT, url TEXT, music INTEGER, talk INTEGER, image TEXT, shareImage TEXT)");
    }

    /**
     * DownloadedPodcasts is neither dropped nor altered, and onCreate skips existing tables, so a
     * column change to it in onCreate reaches only new files. The other three tables lose all
     * their rows on any upward version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Feeds and episode lists are copies of the server's and are fetched again; the rows of
        // downloaded files stay.
        db.execSQL("DROP TABLE IF EXISTS Podcasts");
        db.execSQL("DROP TABLE IF EXISTS RecentPodcasts");
        db.execSQL("DROP TABLE IF EXISTS PodcastFeeds");
        // Recreates the three dropped tables empty and leaves the fourth as it was.
        onCreate(db);
    }

    /**
     * The shared instance, as Companion.get gives it.
     */
    public static PodcastDatabase get(Context context) {
        return Companion.get(context);
    }

    /**
     * Returns null until Companion.get or setInstance has run.
     */
    public static final PodcastDatabase getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance without closing the old one; setting null makes the next
     * Companion.get build a new helper.
     */
    public static final void setInstance(PodcastDatabase podcastDatabase) {
        instance = podcastDatabase;
    }

    /**
     * Removes the show's rows from Podcasts only, so recent and downloaded rows with that show
     * stay. The name is a bound argument, so unlike getPodcastsByShow it needs no quote doubling,
     * and the match is exact and case-sensitive.
     */
    public final void deleteShow(String show) {
        Intrinsics.checkNotNullParameter(show, "show");
        String[] whereArgs = {show};
        getWritableDatabase().delete("Podcasts", "show =?", whereArgs);
    }

    /**
     * A null where clause deletes every row of RecentPodcasts.
     */
    public final void clearRecentPodcasts() {
        getWritableDatabase().delete("RecentPodcasts", null, null);
    }

    /**
     * Reads every DownloadedPodcasts row into an Episode whose id keeps the suffix that
     * insertDownloadedPodcast added, e.g. 42D. The weburl column is not read.
     */
    public final List<Episode> getDownloadedPodcasts() {
        Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM DownloadedPodcasts", null);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        List<Episode> downloadedPodcasts = new ArrayList();
        try {
            // moveToFirst is false on an empty table, so the loop never runs and an empty list is
            // returned after the log line.
            if (cursor.moveToFirst()) {
                TagLogger.INSTANCE.debug(PodcastDatabaseTag.getTag(), "Number of downloaded podcasts in DB: " + cursor.getCount());
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    // Each of these checks throws a NullPointerException if its column holds NULL,
                    // which aborts the whole read; the finally block still closes the cursor.
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    Intrinsics.checkNotNullExpressionValue(url, "getString(...)");
                    String showName = cursor.getString(cursor.getColumnIndexOrThrow("show"));
                    Intrinsics.checkNotNullExpressionValue(showName, "getString(...)");
                    String subtitle = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
                    Intrinsics.checkNotNullExpressionValue(subtitle, "getString(...)");
                    String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                    Intrinsics.checkNotNullExpressionValue(duration, "getString(...)");
                    String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    Intrinsics.checkNotNullExpressionValue(date, "getString(...)");
                    String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
                    Intrinsics.checkNotNullExpressionValue(image, "getString(...)");
                    // A null showImage becomes an empty id instead of failing the check; siteUrl
                    // is treated the same way below.
                    String showImage = !cursor.isNull(cursor.getColumnIndexOrThrow("showImage")) ? cursor.getString(cursor.getColumnIndexOrThrow("showImage")) : "";
                    Intrinsics.checkNotNull(showImage);
                    String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                    Intrinsics.checkNotNullExpressionValue(filename, "getString(...)");
                    // The downloaded argument is fixed at true here, where the other two readers
                    // compute it from the EXISTS column.
                    downloadedPodcasts.add(new Episode(id, title, url, showName, subtitle, duration, date, image, showImage, filename, true, !cursor.isNull(cursor.getColumnIndexOrThrow("siteUrl")) ? cursor.getString(cursor.getColumnIndexOrThrow("siteUrl")) : ""));
                } while (cursor.moveToNext());
            } else {
                TagLogger.INSTANCE.debug(PodcastDatabaseTag.getTag(), "No podcasts in db");
            }
        } finally {
            // Runs on normal return and on exception alike, so the cursor is closed either way.
            cursor.close();
        }
        return downloadedPodcasts;
    }

    /**
     * Returns a cursor already moved to its first row, which may be empty. The caller owns it and
     * must close it. Talk feeds come first, because talk holds the talk flag (1 or 0) written by
     * insertPodcastFeed.
     */
    public final Cursor queryPodcastFeeds() {
        // Among equal talk values, rows sort by name with SQLite's default binary collation, so
        // uppercase letters sort before lowercase: Zed comes before abc.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM PodcastFeeds ORDER BY talk DESC, name", null);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        // The boolean result is ignored. On an empty table the cursor has no current row, so the
        // caller must check getCount before reading a column.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Matches names case-insensitively by applying SQLite's upper to both sides, e.g. news finds a
     * row named NEWS. SQLite's upper folds only ASCII letters, so names with other letters must
     * match in case. The returned cursor is positioned as in queryPodcastFeeds and must be closed
     * by the caller.
     */
    public final Cursor queryFeedByName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Single quotes are doubled so a name such as O'Brien becomes the literal 'O''Brien' and
        // the quote does not end the id.
        String sqlFriendlyName = StringsKt.replace(name, "'", "''", false);
        // Several rows can match when names differ only in case; they come back sorted by name.
        Cursor shows = getWritableDatabase().rawQuery("SELECT * FROM PodcastFeeds WHERE upper(name) = upper('" + sqlFriendlyName + "') ORDER BY " + "name ASC", null);
        Intrinsics.checkNotNullExpressionValue(shows, "rawQuery(...)");
        shows.moveToFirst();
        return shows;
    }

    /**
     * Returns the Podcasts rows whose show column equals the argument exactly and
     * case-sensitively, each marked downloaded when some DownloadedPodcasts row has the same
     * filename.
     */
    public final List<Episode> getPodcastsByShow(String show) {
        Intrinsics.checkNotNullParameter(show, "show");
        // The name is spliced into the SQL text, so quotes are doubled as in queryFeedByName: a
        // show named Kids' Hour becomes 'Kids'' Hour'.
        String sqlFriendlyShowName = StringsKt.replace(show, "'", "''", false);
        // EXISTS yields 1 or 0 for each row as the downloaded column; a NULL filename never equals
        // anything, so such episodes read 0.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT *, EXISTS(select * from DownloadedPodcasts where filename = Podcasts.filename) as downloaded FROM " + "Podcasts WHERE " + "Podcasts.show = " + '\'' + sqlFriendlyShowName + '\'', null);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        List<Episode> podcasts = new ArrayList();
        try {
            if (cursor.moveToFirst()) {
                // The log shows the show name as given, before quote doubling.
                TagLogger.INSTANCE.debug(PodcastDatabaseTag.getTag(), "Number of " + show + " podcasts in DB: " + cursor.getCount());
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    Intrinsics.checkNotNullExpressionValue(url, "getString(...)");
                    String showName = cursor.getString(cursor.getColumnIndexOrThrow("show"));
                    Intrinsics.checkNotNullExpressionValue(showName, "getString(...)");
                    String subtitle = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
                    Intrinsics.checkNotNullExpressionValue(subtitle, "getString(...)");
                    String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                    Intrinsics.checkNotNullExpressionValue(duration, "getString(...)");
                    String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    Intrinsics.checkNotNullExpressionValue(date, "getString(...)");
                    String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
                    Intrinsics.checkNotNullExpressionValue(image, "getString(...)");
                    String showImage = !cursor.isNull(cursor.getColumnIndexOrThrow("showImage")) ? cursor.getString(cursor.getColumnIndexOrThrow("showImage")) : "";
                    Intrinsics.checkNotNull(showImage);
                    String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                    Intrinsics.checkNotNullExpressionValue(filename, "getString(...)");
                    // A downloaded value above 0, which from EXISTS can only be 1, marks the
                    // episode as downloaded.
                    podcasts.add(new Episode(id, title, url, showName, subtitle, duration, date, image, showImage, filename, cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) > 0, !cursor.isNull(cursor.getColumnIndexOrThrow("siteUrl")) ? cursor.getString(cursor.getColumnIndexOrThrow("siteUrl")) : ""));
                } while (cursor.moveToNext());
            } else {
                TagLogger.INSTANCE.debug(PodcastDatabaseTag.getTag(), "No podcasts in db");
            }
        } finally {
            cursor.close();
        }
        return podcasts;
    }

    /**
     * Reads every RecentPodcasts row, and each id keeps its r suffix. There is no ORDER BY, so the
     * query does not fix the list order. The downloaded flag comes from the same filename lookup
     * as in getPodcastsByShow.
     */
    public final List<Episode> getRecentPodcasts() {
        Cursor cursor = getWritableDatabase().rawQuery("SELECT *, EXISTS(select * from DownloadedPodcasts where filename = RecentPodcasts.filename) " + "as downloaded FROM " + "RecentPodcasts", null);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        List<Episode> recentPodcasts = new ArrayList();
        try {
            if (cursor.moveToFirst()) {
                TagLogger.INSTANCE.debug(PodcastDatabaseTag.getTag(), "Number of recent podcasts in DB: " + cursor.getCount());
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    Intrinsics.checkNotNullExpressionValue(url, "getString(...)");
                    String showName = cursor.getString(cursor.getColumnIndexOrThrow("show"));
                    Intrinsics.checkNotNullExpressionValue(showName, "getString(...)");
                    String subtitle = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
                    Intrinsics.checkNotNullExpressionValue(subtitle, "getString(...)");
                    String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                    Intrinsics.checkNotNullExpressionValue(duration, "getString(...)");
                    String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    Intrinsics.checkNotNullExpressionValue(date, "getString(...)");
                    String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
                    Intrinsics.checkNotNullExpressionValue(image, "getString(...)");
                    String showImage = !cursor.isNull(cursor.getColumnIndexOrThrow("showImage")) ? cursor.getString(cursor.getColumnIndexOrThrow("showImage")) : "";
                    Intrinsics.checkNotNull(showImage);
                    String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                    Intrinsics.checkNotNullExpressionValue(filename, "getString(...)");
                    recentPodcasts.add(new Episode(id, title, url, showName, subtitle, duration, date, image, showImage, filename, cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) > 0, !cursor.isNull(cursor.getColumnIndexOrThrow("siteUrl")) ? cursor.getString(cursor.getColumnIndexOrThrow("siteUrl")) : ""));
                } while (cursor.moveToNext());
            } else {
                TagLogger.INSTANCE.debug(PodcastDatabaseTag.getTag(), "No podcasts in db");
            }
        } finally {
            cursor.close();
        }
        return recentPodcasts;
    }

    /**
     * A String plus a char appends the letter, so id 42 is stored as 42D. The table has no key, so
     * inserting the same episode twice leaves two rows, and deleteDownloadedPodcast later removes
     * both.
     */
    public final void insertDownloadedPodcast(Episode podcast) {
        Intrinsics.checkNotNullParameter(podcast, "podcast");
        ContentValues values = new ContentValues();
        values.put("id", podcast.getId() + 'D');
        values.put("title", podcast.getTitle());
        values.put("url", podcast.getUrl());
        values.put("show", podcast.getShow());
        values.put("subtitle", podcast.getSubtitle());
        values.put("duration", podcast.getDuration());
        values.put("date", podcast.getDate());
        values.put("image", podcast.getImage());
        values.put("showImage", podcast.getShowImage());
        values.put("filename", podcast.getFilename());
        // weburl receives the same value as url.
        values.put("weburl", podcast.getUrl());
        values.put("siteUrl", podcast.getSiteUrl());
        getWritableDatabase().insert("DownloadedPodcasts", null, values);
    }

    /**
     * The id must be a plain decimal integer: 42 is stored as the number 42, and a non-numeric id
     * throws NumberFormatException before any row is written.
     */
    public final void insertPodcast(Episode podcast) {
        Intrinsics.checkNotNullParameter(podcast, "podcast");
        ContentValues values = new ContentValues();
        values.put("id", Integer.valueOf(Integer.parseInt(podcast.getId())));
        values.put("title", podcast.getTitle());
        values.put("url", podcast.getUrl());
        values.put("show", podcast.getShow());
        values.put("subtitle", podcast.getSubtitle());
        values.put("duration", podcast.getDuration());
        values.put("date", podcast.getDate());
        values.put("image", podcast.getImage());
        values.put("showImage", podcast.getShowImage());
        values.put("filename", podcast.getFilename());
        values.put("siteUrl", podcast.getSiteUrl());
        getWritableDatabase().insert("Podcasts", null, values);
    }

    /**
     * Stores id 42 as 42r. Rows are only appended, so an episode inserted twice appears twice in
     * getRecentPodcasts until clearRecentPodcasts runs.
     */
    public final void insertRecentPodcast(Episode podcast) {
        Intrinsics.checkNotNullParameter(podcast, "podcast");
        ContentValues values = new ContentValues();
        values.put("id", podcast.getId() + 'r');
        values.put("title", podcast.getTitle());
        values.put("url", podcast.getUrl());
        values.put("show", podcast.getShow());
        values.put("subtitle", podcast.getSubtitle());
        values.put("duration", podcast.getDuration());
        values.put("date", podcast.getDate());
        values.put("image", podcast.getImage());
        values.put("showImage", podcast.getShowImage());
        values.put("filename", podcast.getFilename());
        values.put("siteUrl", podcast.getSiteUrl());
        getWritableDatabase().insert("RecentPodcasts", null, values);
    }

    /**
     * As in insertPodcast, the id is parsed to an integer first, and a non-numeric id throws
     * before the insert.
     */
    public final void insertPodcastFeed(Show podcastFeed) {
        Intrinsics.checkNotNullParameter(podcastFeed, "podcastFeed");
        ContentValues values = new ContentValues();
        values.put("id", Integer.valueOf(Integer.parseInt(podcastFeed.getId())));
        values.put("name", podcastFeed.getName());
        values.put("description", podcastFeed.getDescription());
        values.put("airTimes", podcastFeed.getAirTimes());
        values.put("airDays", podcastFeed.getAirDays());
        values.put("url", podcastFeed.getUrl());
        // The music flag goes into the music column and the talk flag into talk. queryPodcastFeeds
        // sorts on talk, so swapping these changes feed order.
        values.put("music", Integer.valueOf(podcastFeed.getMusic()));
        values.put("talk", Integer.valueOf(podcastFeed.getTalk()));
        values.put("image", podcastFeed.getImage());
        values.put("shareImage", podcastFeed.getShareImage());
        getWritableDatabase().insert("PodcastFeeds", null, values);
    }

    /**
     * The argument is compared with the filename column, not with url or weburl. Every row with
     * that filename is deleted, and an unknown value deletes nothing.
     */
    public final void deleteDownloadedPodcast(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        getWritableDatabase().delete("DownloadedPodcasts", "filename =?", new String[]{url});
    }

    /**
     * Deletes every Podcasts row whose show is not among the given names, and rewrites the
     * caller's array in place into quoted SQL literals. Example: {Kids' Hour, News} becomes
     * {'Kids'' Hour', 'News'}, joined as 'Kids'' Hour','News' inside not in (...). An empty array
     * gives not in (), which SQLite accepts as always true, so every row goes. Rows with a NULL
     * show stay, because NOT IN on NULL is not true.
     */
    public final void deletePodcastsNotIn(String[] shows) {
        Intrinsics.checkNotNullParameter(shows, "shows");
        for (String show : shows) {
            // indexOf finds the first element still equal to the unquoted name. Each earlier match
            // has already been quoted, so a repeated name lands on its own later slot.
            shows[ArraysKt.indexOf(shows, show)] = "'" + StringsKt.replace(show, "'", "''", false) + '\'';
        }
        // A limit of -1 means no truncation, so the ... marker is never added.
        String formattedShowsString = ArraysKt.joinToString(shows, ",", "", "", -1, "...", null);
        getWritableDatabase().delete("Podcasts", "show not in (" + formattedShowsString + ")", null);
    }

    /**
     * Removes all feed rows; episode rows in Podcasts are not touched.
     */
    public final void clearPodcastFeeds() {
        getWritableDatabase().delete("PodcastFeeds", null, null);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the helper on the first call from the application context, so the long-lived
         * instance does not keep the given context, such as an activity, reachable. Later calls
         * ignore the argument and return the same object. SQLiteOpenHelper opens the file only on
         * the first getWritableDatabase call.
         */
        public final PodcastDatabase get(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (PodcastDatabase.getInstance() == null) {
                Context applicationContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                PodcastDatabase.setInstance(new PodcastDatabase(applicationContext));
            }
            PodcastDatabase instance = PodcastDatabase.getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }
}
