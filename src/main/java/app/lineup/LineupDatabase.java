/*
 * SQLite store for program lineup rows, each row a ProgramSlot tagged with the network it belongs
 * to. insertLineup writes one row per call, getLineup reads one network's rows back into
 * ProgramSlot objects, and clearLineup empties the table for every network at once. factory.get
 * lazily creates a shared instance from the application context and keeps it in the static
 * instance field, which getInstance and setInstance read or replace directly. On an upgrade from
 * an older schema version the table is dropped and recreated, discarding stored rows.
 */
package app.lineup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.device.TagLogger;
import app.media2.ProgramSlot;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite database storing lineup data.
 */
public final class LineupDatabase extends SQLiteOpenHelper {
    /**
     * Shared helper that factory.get returns; it stays null until the first get call or a
     * setInstance call.
     */
    private static LineupDatabase instance;

    /**
     * Clears all current lineup entries.
     */
    public final void clearLineup() {
        SQLiteDatabase db = getWritableDatabase();
        // The null where clause deletes every row whatever its network, not just one network's
        // lineup.
        db.delete("Lineup", null, null);
    }

    /**
     * Returns the matching rows in query order, or an empty list when none match.
     */
    @NonNull
    public final List getLineup(@NonNull String network) {
        Intrinsics.checkNotNullParameter(network, "network");
        SQLiteDatabase db = getReadableDatabase();
        // The network value is bound as a query parameter rather than concatenated into the SQL.
        Cursor cursor = db.rawQuery("SELECT * FROM Lineup WHERE network = ?", new String[] {network});
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        List lineup = new ArrayList();

        try {
            // moveToFirst returns false on an empty result, which leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    String showName = cursor.getString(cursor.getColumnIndexOrThrow("showName"));
                    Intrinsics.checkNotNullExpressionValue(showName, "getString(...)");
                    String startTime = cursor.getString(cursor.getColumnIndexOrThrow("startTime"));
                    Intrinsics.checkNotNullExpressionValue(startTime, "getString(...)");
                    String endTime = cursor.getString(cursor.getColumnIndexOrThrow("endTime"));
                    Intrinsics.checkNotNullExpressionValue(endTime, "getString(...)");
                    String amPm = cursor.getString(cursor.getColumnIndexOrThrow("amPm"));
                    Intrinsics.checkNotNullExpressionValue(amPm, "getString(...)");
                    String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                    Intrinsics.checkNotNullExpressionValue(link, "getString(...)");
                    // The day lives in the column named dayS, matching insertLineup and the
                    // schema.
                    String day = cursor.getString(cursor.getColumnIndexOrThrow("dayS"));
                    Intrinsics.checkNotNullExpressionValue(day, "getString(...)");
                    ProgramSlot slot = new ProgramSlot(id, showName, startTime, endTime, amPm, link, day);
                    lineup.add(slot);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure while reading, such as a missing column or a null value tripping a
            // non-null check, is logged, and the rows read so far are still returned.
            TagLogger.INSTANCE.error(LineupDatabaseTag.getTag(), "Error getting lineup from DB: " + e.getMessage());
        }

        // Placed after the catch so the cursor is closed on both the success path and the
        // logged-failure path.
        cursor.close();
        return lineup;
    }

    /**
     * Inserts a lineup entry for a network.
     */
    public final void insertLineup(@NonNull ProgramSlot lineup, @NonNull String network) {
        Intrinsics.checkNotNullParameter(lineup, "lineup");
        Intrinsics.checkNotNullParameter(network, "network");
        ContentValues values = new ContentValues();
        values.put("id", lineup.getSlotId());
        values.put("showName", lineup.getShowName());
        values.put("startTime", lineup.getStartTime());
        values.put("endTime", lineup.getEndTime());
        values.put("amPm", lineup.getAmPm());
        values.put("link", lineup.getLink());
        values.put("dayS", lineup.getDay());
        // The network is stored on each row so getLineup can filter by it. The table has no key,
        // so inserting the same slot twice yields two rows.
        values.put("network", network);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("Lineup", null, values);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per show slot; the columns are those insertLineup writes and getLineup reads.
        db.execSQL("CREATE TABLE Lineup (id TEXT, showName TEXT, startTime TEXT, endTime TEXT, amPm TEXT, link TEXT, dayS TEXT, network TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The lineup is a copy of the server's; it is fetched again.
        db.execSQL("DROP TABLE IF EXISTS Lineup");
        onCreate(db);
    }

    public LineupDatabase(@NonNull Context context) {
        // Opens afr.db on the application context at schema version 5, so raising that number
        // triggers onUpgrade.
        super(context.getApplicationContext(), "afr.db", null, 5);
    }

    public static final class LineupDatabaseFactory {
        public final LineupDatabase get(@NonNull Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Creates the instance on the first call; later calls ignore their context and return
            // the same instance.
            if (instance == null) {
                Context applicationContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                instance = new LineupDatabase(applicationContext);
            }

            LineupDatabase database = instance;
            Intrinsics.checkNotNull(database);
            return database;
        }

        private LineupDatabaseFactory() {
        }
    }

    public static final LineupDatabase getInstance() {
        return instance;
    }

    /**
     * Replaces the instance that factory.get returns next; passing null makes the next get create
     * a new one.
     */
    public static void setInstance( LineupDatabase instance) {
        LineupDatabase.instance = instance;
    }

    public static final LineupDatabaseFactory factory = new LineupDatabaseFactory();
}
