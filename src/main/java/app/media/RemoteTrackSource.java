/*
 * Downloads a JSON feed and turns each element of its "items" array into an Episode. fetchTracks
 * gets the document through JsonFeedFetcher, walks the array in order, and passes each object to
 * parseTrack. parseTrack reformats the date, converts the clock-style duration to milliseconds and
 * copies the remaining string fields. A null response gives an empty list, while any JSON error
 * aborts the whole fetch with a RuntimeException.
 */
package app.media;

import app.model.Episode;

import app.network.JsonFeedFetcher;

import app.device.TagLogger;

import kotlin.text.StringsKt;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteTrackSource {
    private final Episode parseTrack(JSONObject trackJson) throws JSONException {
        String original = trackJson.getString("date");
        DateFormat formatIn = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss", Locale.US);
        DateFormat formatOut = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        // Starts as the raw text, so a date that fails to parse keeps its original form instead of
        // yyyy/MM/dd.
        String dateLong = original;
        try {
            dateLong = formatOut.format(formatIn.parse(original));
        } catch (ParseException pex) {
            TagLogger.INSTANCE.error("RemoteJSONSource", "Error parsing date", pex);
        }
        String durationString = trackJson.getString("duration");
        // Duration comes as "h:mm:ss" or "mm:ss"
        List<String> durationList = StringsKt.split(durationString, new String[]{":"}, false, 0);
        // Stays 0 for any other shape, such as a bare seconds value or an empty string, which
        // splits into a single part.
        long durationLong = 0;
        if (durationList.size() == 3) {
            // For "1:02:03" this gives 3600000 + 120000 + 3000 = 3723000 ms.
            durationLong = TimeUnit.HOURS.toMillis(Long.parseLong(durationList.get(0))) + TimeUnit.MINUTES.toMillis(Long.parseLong(durationList.get(1))) + TimeUnit.SECONDS.toMillis(Long.parseLong(durationList.get(2)));
        } else if (durationList.size() == 2) {
            // For "02:03" this gives 120000 + 3000 = 123000 ms.
            durationLong = TimeUnit.MINUTES.toMillis(Long.parseLong(durationList.get(0))) + TimeUnit.SECONDS.toMillis(Long.parseLong(durationList.get(1)));
        }

        String jsonId = trackJson.getString("id");
        String jsonTitle = trackJson.getString("title");
        String jsonURL = trackJson.getString("url");
        String jsonShow = trackJson.getString("show");
        String jsonSubtitle = trackJson.getString("subtitle");
        // An empty subtitle is replaced by the show name; otherwise the subtitle is read again
        // unchanged.
        if (jsonSubtitle == null || jsonSubtitle.length() == 0) {
            jsonSubtitle = trackJson.getString("show");
        } else {
            jsonSubtitle = trackJson.getString("subtitle");
        }

        // The duration reaches Episode as decimal millisecond text, e.g. "3723000".
        String durationStringLong = String.valueOf(durationLong);
        String jsonThumbnail = trackJson.getString("image");
        String showThumbnail = trackJson.getString("podcastimage");
        String jsonFileMP3 = trackJson.getString("filename");
        String siteUrl = trackJson.getString("siteUrl");
        return new Episode(jsonId, jsonTitle, jsonURL, jsonShow, jsonSubtitle, durationStringLong, dateLong, jsonThumbnail, showThumbnail, jsonFileMP3, false, siteUrl);
    }

    public final List<Episode> fetchTracks(String jsonURL) {

        try {
            JSONObject jResponse =  JsonFeedFetcher.loader.fetchJson(jsonURL);
            List<Episode> trackList = new ArrayList<>();
            // A null response skips the loop and returns the empty list rather than failing.
            if (jResponse != null) {
                JSONArray tracks = jResponse.getJSONArray("items");
                for (int i = 0, count = tracks.length(); i < count; i++) {
                    JSONObject trackJson = tracks.getJSONObject(i);
                    Episode track = parseTrack(trackJson);
                    trackList.add(track);
                }
            }
            return trackList;
        } catch (JSONException e) {
            TagLogger.INSTANCE.error("RemoteJSONSource", "Could not retrieve track list", e);
            // Rethrown unchecked, so callers never receive a partial list when any item lacks a
            // required key.
            throw new RuntimeException("Could not retrieve track list", e);
        }
    }
}
