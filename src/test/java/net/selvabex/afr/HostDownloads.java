package net.selvabex.afr;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's part of Android's DownloadManager under Robolectric: the system service fetches an
 * enqueued request's URL into its destination, reports its progress in the query columns and, when
 * done, broadcasts ACTION_DOWNLOAD_COMPLETE. Robolectric's shadow keeps the requests; this fills in
 * the rest (its cursor answers getInt with the status only, the host's with every numeric column,
 * and it has no isAfterLast).
 * Use with {@code @Config(shadows = HostDownloads.class)}.
 */
@Implements(DownloadManager.class)
public class HostDownloads extends ShadowDownloadManager {

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Cursor cursor = super.query(query);
        return new CursorWrapper(cursor) {
            @Override
            public int getInt(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS)
                        ? super.getInt(column) : (int) super.getLong(column);
            }

            @Override
            public boolean isAfterLast() {
                return getCount() == 0 || getPosition() >= getCount();
            }
        };
    }

    private static DownloadManager manager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The ids of the requests the app has enqueued and not removed. */
    public static List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager().query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        return ids;
    }

    private static ShadowRequest request(long id) {
        HostDownloads shadow = Shadow.extract(manager());
        return Shadow.extract(shadow.getRequest(id));
    }

    /** The host is transferring: so many bytes of the total so far. */
    public static void progress(long id, long bytesSoFar, long totalSize) {
        ShadowRequest request = request(id);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(totalSize);
        request.setBytesSoFar(bytesSoFar);
    }

    /** Fetches the request's URL into its destination and reports the download complete. */
    public static void complete(long id) throws IOException {
        ShadowRequest request = request(id);
        File destination = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setTotalSize(destination.length());
        request.setBytesSoFar(destination.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        finished(id);
    }

    /** The host gives up on the request. */
    public static void fail(long id) {
        request(id).setStatus(DownloadManager.STATUS_FAILED);
        finished(id);
    }

    private static void finished(long id) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
