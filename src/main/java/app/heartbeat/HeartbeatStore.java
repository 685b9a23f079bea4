package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Heartbeats kept in a preferences file per context and prefix: one date (UTC day) per heartbeat,
 * at most one a day, grouped by user agent. The global check keeps the time it last fired.
 */
public final class HeartbeatStore {
    private static final String AGENT_PREFIX = "agent:";
    private static final String LAST_GLOBAL = "last-global-heartbeat";

    private final SharedPreferences prefs;

    public HeartbeatStore(Context context, String prefix) {
        this.prefs = context.getSharedPreferences("heartbeats-" + prefix, Context.MODE_PRIVATE);
    }

    private static String day(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Records a heartbeat for the day of millis under agent, unless that day is already stored. */
    public synchronized void record(long millis, String agent) {
        String date = day(millis);
        for (HeartbeatRecord record : getAll()) {
            if (record.getDates().contains(date)) {
                return;
            }
        }
        Set<String> dates = new HashSet<>(prefs.getStringSet(AGENT_PREFIX + agent, new HashSet<>()));
        dates.add(date);
        prefs.edit().putStringSet(AGENT_PREFIX + agent, dates).commit();
    }

    public synchronized List<HeartbeatRecord> getAll() {
        List<HeartbeatRecord> records = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(AGENT_PREFIX) && entry.getValue() instanceof Set) {
                @SuppressWarnings("unchecked")
                Set<String> dates = (Set<String>) entry.getValue();
                records.add(new HeartbeatRecord(entry.getKey().substring(AGENT_PREFIX.length()),
                        new ArrayList<>(new TreeSet<>(dates))));
            }
        }
        return records;
    }

    /** Drops the stored heartbeats; the time of the last global heartbeat stays. */
    public synchronized void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(AGENT_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /** True when no global heartbeat was marked yet on the day of millis. */
    public synchronized boolean isDue(long millis) {
        return !prefs.contains(LAST_GLOBAL) || !day(prefs.getLong(LAST_GLOBAL, 0)).equals(day(millis));
    }

    /** Marks the global heartbeat as sent now, so isDue stays false for the rest of the day. */
    public synchronized void reset() {
        prefs.edit().putLong(LAST_GLOBAL, System.currentTimeMillis()).commit();
    }
}
