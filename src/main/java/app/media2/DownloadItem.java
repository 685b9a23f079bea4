/*
 * Builds a download record from MediaMetadataCompat. The constructor copies the metadata strings,
 * reads two custom keys and derives two file names from the media URI. Duration is stored as the
 * text of a long. Any required key that is missing makes construction fail.
 */
package app.media2;

import android.support.v4.media.MediaMetadataCompat;

import kotlin.jvm.internal.Intrinsics;
import org.apache.commons.io.FilenameUtils;
import app.lineup.PodcastDownloader;

import java.util.Timer;

/**
 * Snapshot of one media item's metadata for a download. Only mediaUri, downloadId, callback and
 * timer can change after construction.
 */
public final class DownloadItem {
   private String mediaId;
   private String fileName;
   private String uriFileName;
   private String albumArtUri;
   private String date;
   private String artist;
   private String duration;
   private String title;
   private String tempFileName;
   private String subtitle;
   private String artUri;
   private String siteUrl;
   private String mediaUri;
   private long downloadId;
   /**
    * Always non-null: both the constructor and setCallback reject null.
    */
   private PodcastDownloader.DownloadCallback callback;
   /**
    * Starts null. Unlike setCallback, setTimer accepts null, so callers must check before using
    * it.
    */
   private Timer timer;

   public final String getMediaId() {
      return mediaId;
   }

   public final String getFileName() {
      return fileName;
   }

   public final String getUriFileName() {
      return uriFileName;
   }

   public final String getAlbumArtUri() {
      return albumArtUri;
   }

   public final String getDate() {
      return date;
   }

   public final String getArtist() {
      return artist;
   }

   public final String getDuration() {
      return duration;
   }

   public final String getTitle() {
      return title;
   }

   public final String getTempFileName() {
      return tempFileName;
   }

   public final String getSubtitle() {
      return subtitle;
   }

   public final String getArtUri() {
      return artUri;
   }

   public final String getSiteUrl() {
      return siteUrl;
   }

   public final String getMediaUri() {
      return mediaUri;
   }

   public final long getDownloadId() {
      return downloadId;
   }

   public final void setDownloadId(long downloadId) {
      this.downloadId = downloadId;
   }

   public final PodcastDownloader.DownloadCallback getCallback() {
      return callback;
   }

   public final void setCallback(PodcastDownloader.DownloadCallback callback) {
      // Rejects null, so an item never loses its callback.
      Intrinsics.checkNotNullParameter(callback, "<set-?>");
      this.callback = callback;
   }

   public final Timer getTimer() {
      return timer;
   }

   public final void setTimer(Timer timer) {
      this.timer = timer;
   }

   public final void setMediaUri(String mediaUri) {
      Intrinsics.checkNotNullParameter(mediaUri, "<set-?>");
      this.mediaUri = mediaUri;
   }

   /**
    * Every string key read here must be present, or the matching null check fails. No partly
    * filled item is returned.
    */
   public DownloadItem(MediaMetadataCompat mediaMetadata, PodcastDownloader.DownloadCallback callback) {
      Intrinsics.checkNotNullParameter(mediaMetadata, "metadata");
      Intrinsics.checkNotNullParameter(callback, "callback");

      String value = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      mediaId = value;

      String mediaUri =mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
      // getName keeps only the last path segment. For example, /pods/ep12.mp3 gives ep12.mp3. A
      // missing media URI makes getName return null, so the check below fails.
      value =  FilenameUtils.getName(mediaUri);
      Intrinsics.checkNotNullExpressionValue(value, "getName(...)");
      uriFileName = value;

      // getBaseName also drops the extension. For example, /pods/ep12.mp3 gives ep12, so
      // tempFileName becomes ep12.temp. This has no null check of its own, but a missing URI has
      // already failed above.
      value = FilenameUtils.getBaseName(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
      tempFileName = value + ".temp";

      value = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      title = value;

      value = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      albumArtUri = value;

      value = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      artUri = value;

      value = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      artist = value;

      value = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      subtitle = value;

      // No unit conversion is done. A stored 183000 becomes "183000", and an absent duration key
      // gives "0" because getLong defaults to zero.
      duration = String.valueOf(mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
      value = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DATE);
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      date = value;

      // This key and "__site_url__" are not standard metadata keys. Whoever builds the metadata
      // must put both in, or construction fails here.
      value = mediaMetadata.getString("__file_name__");
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      fileName = value;

      // mediaUri is read again here because the local above only feeds the derived names. If
      // setMediaUri replaces it later, uriFileName and tempFileName still come from the original
      // URI.
      value = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      this.mediaUri = value;

      value = mediaMetadata.getString("__site_url__");
      Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
      siteUrl = value;

      // -1 is the value until setDownloadId is called.
      downloadId = -1L;
      // The callback is stored as given. Only the constructor and setCallback assign it.
      this.callback = callback;
   }
}
