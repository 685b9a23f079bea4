/*
 * Turns media-session commands into calls on a swappable Playback backend and publishes the
 * resulting PlaybackStateCompat through ServiceCallback. SessionCallback receives session
 * commands, moves the queue through QueueManager and calls the start, stop, pause and seek
 * methods. The stop and seek paths, and a startPlayback that finds a playable item, end by
 * publishing through updatePlaybackState. The controller is also the backend's PlaybackCallback,
 * so completion, state changes and errors re-enter that same path. The constructor registers two
 * local broadcast receivers that refresh queue metadata for the two stations, and release() must
 * be called to unregister them.
 */
package app.playback;

import app.media.MediaLibrary;
import app.media.PodcastLibrary;
import app.media.StreamCatalog;
import app.network.NowPlayingPoller;
import app.network.PlaybackManager;
import app.device.CarDetector;
import app.device.TagLogger;
import app.device.WearDetector;
import app.util.IdCodec;
import net.selvabex.afr.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public final class PlaybackController implements Playback.PlaybackCallback {
  /**
   * Process-wide poller. startPlayback starts it with index 0 or 1 for the two station titles, and
   * this class never stops it.
   */
  private final NowPlayingPoller nowPlayingPoller;
  
  /**
   * Receives every published PlaybackStateCompat plus the play-requested, paused, active and idle
   * notifications.
   */
  private final ServiceCallback serviceCallback;
  
  /**
   * Source of the current item. With no current item, the receivers and startPlayback do nothing,
   * and addCustomActions adds no actions.
   */
  private final QueueManager queueManager;
  
  /**
   * Not final, because switchPlayback replaces it, so methods read the field or getPlayback() each
   * time instead of keeping a reference.
   */
  private Playback playback;
  
  private final SessionCallback sessionCallback;
  
  private final Context context;
  
  /**
   * The exact receiver instances registered in the constructor, kept so release() can unregister
   * them.
   */
  private final BroadcastReceiver[] receivers;
  
  /**
   * Stores the collaborators, becomes the backend's callback, fetches the poller, then registers
   * both receivers with the given context's LocalBroadcastManager.
   */
  public PlaybackController(ServiceCallback serviceCallback, QueueManager queueManager, Playback playback, Context context) {
    Intrinsics.checkNotNullParameter(serviceCallback, "serviceCallback");
    Intrinsics.checkNotNullParameter(queueManager, "queueManager");
    Intrinsics.checkNotNullParameter(playback, "playback");
    Intrinsics.checkNotNullParameter(context, "context");
    this.serviceCallback = serviceCallback;
    this.queueManager = queueManager;
    this.playback = playback;
    this.context = context;
    this.sessionCallback = new SessionCallback();
    // Makes the initial backend's reports reach onCompletion, onStateChanged and onError.
    playback.setCallback(this);
    this.nowPlayingPoller = NowPlayingPoller.provider.getInstance();
    // Handles now-playing updates. When the current item's title matches either station title and
    // its extracted music id has StreamCatalog metadata, the intent's title extra is passed to
    // updateMetadata.
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (context == null || intent == null)
            return; 
          // A true error extra leaves metadata untouched, and a missing extra counts as no error.
          if (intent.getBooleanExtra("error", false))
            return; 
          MediaSessionCompat.QueueItem queueItem = PlaybackController.this.queueManager.getCurrentItem();
          if (queueItem == null)
            return; 
          if (queueItem.getDescription().getTitle() == null || queueItem.getDescription().getMediaId() == null)
            return; 
          String[] stationTitles = { "AFR Talk", "AFR Music" };
          CharSequence title = queueItem.getDescription().getTitle();
          // Returns on the first matching title whether or not the catalog knows the id, so there
          // is at most one update per broadcast.
          for (int i = 0; i < 2; i++) {
            if (Intrinsics.areEqual(stationTitles[i], title)) {
              String mediaId = queueItem.getDescription().getMediaId();
              Intrinsics.checkNotNull(mediaId);
              String musicId = IdCodec.INSTANCE.extractMusicId(mediaId);
              if (StreamCatalog.Companion.getInstance().getMetadata(musicId) != null) {
                PlaybackController.this.queueManager.updateMetadata(intent.getStringExtra("title"), context);
                return;
              } 
              return;
            } 
          } 
        }
      };
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("net.selvabex.afr.NOW_PLAYING_UPDATED"));
    // Handles song updates for the music-station title only, sending the title and artist extras
    // to updateMetadata as one string.
    BroadcastReceiver songsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (context == null || intent == null)
            return; 
          if (intent.getBooleanExtra("error", false))
            return; 
          MediaSessionCompat.QueueItem queueItem = PlaybackController.this.queueManager.getCurrentItem();
          if (queueItem == null)
            return; 
          if (queueItem.getDescription().getTitle() == null || queueItem.getDescription().getMediaId() == null)
            return; 
          if (Intrinsics.areEqual(queueItem.getDescription().getTitle(), "AFR Music")) {
            String mediaId = queueItem.getDescription().getMediaId();
            Intrinsics.checkNotNull(mediaId);
            String musicId = IdCodec.INSTANCE.extractMusicId(mediaId);
            // For example, title Song and artist Band give Song - Band. String concatenation
            // writes a missing extra as the word null.
            if (StreamCatalog.Companion.getInstance().getMetadata(musicId) != null)
              PlaybackController.this.queueManager.updateMetadata(intent.getStringExtra("nowPlayingTitle") + " - " + intent.getStringExtra("nowPlayingArtist"), context); 
          } 
        }
      };
    LocalBroadcastManager.getInstance(context).registerReceiver(songsReceiver, new IntentFilter("net.selvabex.afr.SONGS_UPDATED"));
    this.receivers = new BroadcastReceiver[] { receiver, songsReceiver };
  }
  
  /**
   * Unregisters the now-playing and songs receivers, so a destroyed service's controller no longer
   * acts on their broadcasts.
   */
  public final void release() {
    for (BroadcastReceiver receiver : this.receivers)
      LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver); 
  }
  
  // 3124: play, skip previous/next, play from media id and search; 3125 adds stop, 3126 adds pause.
  private final long getAvailableActions() {
    // Outside car mode the result is 3126 whether or not the backend is playing. In car mode, a
    // playing backend gets 3125, which offers stop, and a non-playing one gets 3126, which offers
    // pause.
    if (getPlayback().isPlaying() && CarDetector.INSTANCE.isCarMode(this.context))
      return 3125L; 
    if (!getPlayback().isPlaying() && CarDetector.INSTANCE.isCarMode(this.context) || !CarDetector.INSTANCE.isCarMode(this.context))
      return 3126L; 
    return 3124L;
  }
  
  /**
   * Adds the back and forward 30-second custom actions unless the extracted music id is one of the
   * two live-stream ids. With no current item or media id it adds nothing.
   */
  private final void addCustomActions(PlaybackStateCompat.Builder builder) {
    MediaSessionCompat.QueueItem queueItem = this.queueManager.getCurrentItem();
    if (queueItem == null)
      return; 
    if (queueItem.getDescription().getMediaId() == null)
      return; 
    String mediaId = queueItem.getDescription().getMediaId();
    Intrinsics.checkNotNull(mediaId);
    String musicId = IdCodec.INSTANCE.extractMusicId(mediaId);
    boolean isLiveStream = false;
    String[] liveStreamIds = { "afrtalkstream", "afrmusicstream" };
    for (String liveStreamId : liveStreamIds) {
      if (Intrinsics.areEqual(liveStreamId, musicId)) {
        isLiveStream = true;
        break;
      } 
    } 
    // Live streams get no seek actions.
    if (!isLiveStream) {
      // A single extras bundle, marked through WearDetector to show on wear, is shared by both
      // actions.
      Bundle bundle = new Bundle();
      WearDetector.INSTANCE.setShowOnWear(bundle, true);
      // These action strings are the ones onCustomAction matches, so renaming one here needs the
      // same change there.
      builder.addCustomAction((new PlaybackStateCompat.CustomAction.Builder("net.selvabex.afr.BACK_30", "Back 30 Seconds", R.drawable.ic_back_30)).setExtras(bundle).build());
      builder.addCustomAction((new PlaybackStateCompat.CustomAction.Builder("net.selvabex.afr.FORWARD_30", "Forward 30 Seconds", R.drawable.ic_forward_30)).setExtras(bundle).build());
    } 
  }
  
  /**
   * Only rejects a null id; a media id change from the backend triggers no queue or state update.
   */
  @Override
  public void onMediaIdChanged(String mediaId) {
    Intrinsics.checkNotNullParameter(mediaId, "mediaId");
  }
  
  /**
   * On completion a live stream stops; any other item advances one queue position and plays, or
   * stops when the skip is refused.
   */
  @Override
  public void onCompletion() {
    TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "onCompletion");
    MediaSessionCompat.QueueItem queueItem = this.queueManager.getCurrentItem();
    if (queueItem == null)
      return; 
    if (queueItem.getDescription().getMediaId() == null)
      return; 
    String mediaId = queueItem.getDescription().getMediaId();
    Intrinsics.checkNotNull(mediaId);
    final String musicId = IdCodec.INSTANCE.extractMusicId(mediaId);
    boolean isLiveStream = false;
    String[] liveStreamIds = { "afrtalkstream", "afrmusicstream" };
    for (String liveStreamId : liveStreamIds) {
      if (Intrinsics.areEqual(liveStreamId, musicId)) {
        isLiveStream = true;
        break;
      } 
    } 
    // Live streams never advance to another queue item.
    if (isLiveStream) {
      stopPlayback(null);
      return;
    } 
    // startPlayback reads the current item again, so it plays whatever item the skip made current.
    if (this.queueManager.skipQueuePosition(1)) {
      startPlayback();
      this.queueManager.updateMetadata(null, this.context);
      return;
    } 
    // A refused skip stops without an error message, so the published state comes from the backend
    // rather than being STATE_ERROR.
    stopPlayback(null);
  }
  
  /**
   * The state is written into the backend first because updatePlaybackState reads the state from
   * the backend, not from this argument. Without the write, the old state would be published.
   */
  @Override
  public void onStateChanged(int state) {
    this.playback.setState(state);
    updatePlaybackState(null);
  }
  
  /**
   * Publishes STATE_ERROR with the message without stopping or otherwise touching the backend.
   */
  @Override
  public void onError(String error) {
    Intrinsics.checkNotNullParameter(error, "error");
    updatePlaybackState(error);
  }
  
  public final MediaSessionCompat.Callback getSessionCallback() {
    return this.sessionCallback;
  }
  
  /**
   * Returns the backend current at call time; after switchPlayback, a new call returns the new
   * backend.
   */
  public final Playback getPlayback() {
    return this.playback;
  }
  
  /**
   * Seeks 30 seconds back, clamped at zero: at 12000 ms it seeks to 0, at 45000 ms to 15000.
   * onCustomAction repeats this arithmetic inline, so a change here must be mirrored there.
   */
  public final void seekBack30() {
    TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "onCustomAction:back30: " + this.playback.getCurrentPosition());
    if (this.playback.getCurrentPosition() <= 30000L) {
      this.playback.seekTo(0L);
    } else {
      this.playback.seekTo(this.playback.getCurrentPosition() - 30000L);
    } 
    updatePlaybackState(null);
  }
  
  /**
   * Seeks 30 seconds forward, capped at getDuration(): at 100000 ms with a 110000 ms duration it
   * seeks to 110000, not 130000. onCustomAction duplicates this too.
   */
  public final void seekForward30() {
    TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "onCustomAction:back30: " + this.playback.getCurrentPosition());
    this.playback.seekTo(Math.min(this.playback.getCurrentPosition() + 30000L, this.playback.getDuration()));
    updatePlaybackState(null);
  }
  
  /**
   * Pauses and notifies the service only when the backend allows it, otherwise does nothing. It
   * never calls updatePlaybackState itself.
   */
  public final void pausePlayback() {
    TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "handlePauseRequest: mState=" + this.playback.getState());
    if (this.playback.canPause()) {
      this.playback.pause();
      this.serviceCallback.onPlaybackPaused();
    } 
  }
  
  /**
   * Returns before notifying the service if the current item lacks a title or media id. Otherwise
   * it requests play, starts the station poller, toggles PlaybackManager updates, initializes the
   * library, patches cast metadata, then hands the item to the backend and publishes.
   */
  public final void startPlayback() {
    TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "handlePlayRequest: mState=" + this.playback.getState());
    MediaSessionCompat.QueueItem queueItem = this.queueManager.getCurrentItem();
    if (queueItem == null)
      return; 
    if (queueItem.getDescription().getTitle() == null || queueItem.getDescription().getMediaId() == null)
      return; 
    this.serviceCallback.onPlayRequested();
    CharSequence title = queueItem.getDescription().getTitle();
    // For a title that matches neither station, the poller is left as it is.
    if (Intrinsics.areEqual(title, "AFR Talk")) {
      Context appContext = this.context.getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
      this.nowPlayingPoller.startWithIndex(0, appContext);
    } else if (Intrinsics.areEqual(title, "AFR Music")) {
      Context appContext = this.context.getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
      this.nowPlayingPoller.startWithIndex(1, appContext);
    } 
    // Updates run only while the music station is current; starting anything else, the talk
    // station included, stops them.
    if (Intrinsics.areEqual(queueItem.getDescription().getTitle(), "AFR Music")) {
      PlaybackManager playbackManager = PlaybackManager.companion.getInstance();
      Context appContext = this.context.getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
      playbackManager.startUpdates(appContext);
    } else {
      PlaybackManager.companion.getInstance().stopUpdates();
    } 
    MediaLibrary mediaLibrary = MediaLibrary.Companion.getInstance();
    mediaLibrary.init(this.context);
    String mediaId = queueItem.getDescription().getMediaId();
    Intrinsics.checkNotNull(mediaId);
    String musicId = IdCodec.INSTANCE.extractMusicId(mediaId);
    MediaMetadataCompat metadata = StreamCatalog.Companion.getInstance().getMetadata(musicId);
    // Both flags feed the log line only.
    boolean isStream = (metadata != null);
    boolean isCasting = this.playback instanceof CastPlayback;
    TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), musicId + " " + isStream + " - CastPlayback: " + isCasting);
    // Only on a cast backend: station metadata found in StreamCatalog is copied with a
    // station-specific art URI and no bitmap, stored in the library under the music id, and the
    // genre index is rebuilt.
    if (metadata != null && this.playback instanceof CastPlayback) {
      String[] stationTitles = { "AFR Talk", "AFR Music" };
      if (ArraysKt.contains(stationTitles, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))) {
        if (Intrinsics.areEqual(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE), "AFR Talk")) {
          MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder(metadata);
          metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "https://radio.example/media/cast-talk.png");
          // Clearing the bitmap leaves the URI as the stored copy's only album art.
          metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
          MediaMetadataCompat mediaMetadataCompat = metadataBuilder.build();
          Intrinsics.checkNotNullExpressionValue(mediaMetadataCompat, "build(...)");
          mediaLibrary.updateMetadata(musicId, mediaMetadataCompat);
        } else if (Intrinsics.areEqual(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE), "AFR Music")) {
          MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder(metadata);
          metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "https://radio.example/media/cast-music.png");
          metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
          MediaMetadataCompat mediaMetadataCompat = metadataBuilder.build();
          Intrinsics.checkNotNullExpressionValue(mediaMetadataCompat, "build(...)");
          mediaLibrary.updateMetadata(musicId, mediaMetadataCompat);
        }  
        // Runs once for either station title, after that station's copy is stored.
        PodcastLibrary.Companion.getInstance().rebuildGenreIndex();
      } 
    } 
    // The backend gets the item only after all the bookkeeping above, and state is published right
    // after the hand-off.
    this.playback.playQueueItem(queueItem);
    updatePlaybackState(null);
  }
  
  /**
   * Calls stop(true) on the backend, tells the service playback paused, and publishes. A non-null
   * error publishes STATE_ERROR with that message.
   */
  public final void stopPlayback(String error) {
    TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "handleStopRequest: mState=" + this.playback.getState() + " error=" + error);
    this.playback.stop(true);
    // onPlaybackIdle follows only if the backend then reports STATE_STOPPED and no error was
    // given.
    this.serviceCallback.onPlaybackPaused();
    updatePlaybackState(error);
  }
  
  /**
   * Reads the old backend's state, position and media id before stopping it. The new backend gets
   * this controller as callback, the media id and start() before it replaces the field. This
   * method publishes no state itself.
   */
  public final void switchPlayback(Playback newPlayback, boolean resumePlaying) {
    if (newPlayback == null)
      throw new IllegalArgumentException("Playback cannot be null"); 
    int oldState = this.playback.getState();
    long pos = this.playback.getCurrentPosition();
    String currentMediaId = this.playback.getCurrentMediaId();
    this.playback.stop(true);
    newPlayback.setCallback(this);
    newPlayback.setMediaId(currentMediaId);
    newPlayback.start();
    // From here this.playback is the new backend, so the switch below acts on it.
    this.playback = newPlayback;
    // Playing carries over. Paused, buffering and connecting all become paused on the new backend.
    switch (oldState) {
      // Any other old state, such as stopped or error, only logs; the new backend keeps whatever
      // state start() gave it.
      default:
        TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "Default called. Old state is " + oldState);
        break;
      case PlaybackStateCompat.STATE_PLAYING:
        MediaSessionCompat.QueueItem item = this.queueManager.getCurrentItem();
        // Resuming with a current item replays it on the new backend, not resuming pauses, and
        // resuming with no current item stops the new backend.
        if (resumePlaying && item != null) {
          this.playback.playQueueItem(item);
          break;
        } 
        if (!resumePlaying) {
          this.playback.pause();
          break;
        } 
        this.playback.stop(true);
        break;
      case PlaybackStateCompat.STATE_PAUSED:
      case PlaybackStateCompat.STATE_BUFFERING:
      case PlaybackStateCompat.STATE_CONNECTING:
        newPlayback.pause();
        break;
    } 
    // Runs for every old state. A negative position is clamped, so -1 seeks to 0 and 42000 seeks
    // to 42000.
    this.playback.seekTo((pos < 0L) ? 0L : pos);
  }
  
  public final void setPlaybackSpeed(float speed) {
    this.playback.setPlaybackSpeed(speed);
    updatePlaybackState(null);
  }
  
  /**
   * Builds the state from the current backend and sends it to the service, then signals active for
   * paused or playing and idle for stopped. Buffering, connecting, error and other states send
   * neither.
   */
  public final void updatePlaybackState(String error) {
    TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "updatePlaybackState, playback state=" + this.playback.getState());
    // The unknown position is used when the backend reports none.
    long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    if (this.playback.hasPosition())
      position = this.playback.getCurrentPosition(); 
    PlaybackStateCompat.Builder stateBuilder = (new PlaybackStateCompat.Builder()).setActions(getAvailableActions());
    Intrinsics.checkNotNullExpressionValue(stateBuilder, "setActions(...)");
    addCustomActions(stateBuilder);
    int state = this.playback.getState();
    if (error != null) {
      // Any error overrides the backend state with the error state and the unknown error code.
      stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
      state = PlaybackStateCompat.STATE_ERROR;
    } 
    // The elapsedRealtime stamp lets session clients extrapolate the current position from
    // position and speed.
    stateBuilder.setState(state, position, this.playback.getPlaybackSpeed(), SystemClock.elapsedRealtime());
    MediaSessionCompat.QueueItem currentMusic = this.queueManager.getCurrentItem();
    // With no current item, the active queue item id stays unset.
    if (currentMusic != null)
      stateBuilder.setActiveQueueItemId(currentMusic.getQueueId()); 
    PlaybackStateCompat playbackStateCompat = stateBuilder.build();
    Intrinsics.checkNotNullExpressionValue(playbackStateCompat, "build(...)");
    this.serviceCallback.onPlaybackStateUpdated(playbackStateCompat);
    // Switches on the possibly error-overridden state, so an error publish never signals active or
    // idle.
    switch (state) {
      case PlaybackStateCompat.STATE_PAUSED:
      case PlaybackStateCompat.STATE_PLAYING:
        this.serviceCallback.onPlaybackActive();
        break;
      case PlaybackStateCompat.STATE_STOPPED:
        this.serviceCallback.onPlaybackIdle();
        break;
    } 
  }
  
  /**
   * The controller sends onPlaybackStateUpdated on each publish and onPlayRequested before each
   * start that has a playable item. onPlaybackPaused comes after pause or stop, and
   * onPlaybackActive or onPlaybackIdle follows the published state.
   */
  public static interface ServiceCallback {
    void onPlaybackStateUpdated(PlaybackStateCompat state);
    
    void onPlaybackIdle();
    
    void onPlaybackActive();
    
    void onPlaybackPaused();
    
    void onPlayRequested();
  }
  
  /**
   * Maps session commands onto the controller: queue moves go through queueManager, playback
   * through the controller's start, stop, pause and seek paths.
   */
  private final class SessionCallback extends MediaSessionCompat.Callback {
    public SessionCallback() {}
    
    @Override
    public void onPlay() {
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "Play");
      // Play with no current item is ignored and publishes nothing.
      if (PlaybackController.this.queueManager.getCurrentItem() != null)
        PlaybackController.this.startPlayback(); 
    }
    
    @Override
    public void onSkipToQueueItem(long id) {
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "onSkipToQueueItem: " + id);
      // Selects the item and refreshes metadata but does not call startPlayback.
      PlaybackController.this.queueManager.setCurrentQueueItem(id);
      PlaybackController.this.queueManager.updateMetadata(null, PlaybackController.this.context);
    }
    
    @Override
    public void onSeekTo(long position) {
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "onSeekTo: " + position);
      PlaybackController.this.getPlayback().seekTo(position);
      PlaybackController.this.updatePlaybackState(null);
    }
    
    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "playFromMediaId mediaId: " + mediaId + " - extras=" + extras);
      // A null id is ignored; otherwise the queue is rebuilt from the id and its current item
      // starts.
      if (mediaId != null) {
        PlaybackController.this.queueManager.setQueueFromMediaId(mediaId, PlaybackController.this.context);
        PlaybackController.this.startPlayback();
      } 
    }
    
    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
      // Null extras fail this check and throw before anything runs, while a null query is silently
      // ignored.
      Intrinsics.checkNotNullParameter(extras, "extras");
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "playFromSearch  query=" + query + " extras=" + extras);
      if (query != null) {
        // The backend is set to CONNECTING before the lookup. On failure the published state is
        // STATE_ERROR while the backend stays CONNECTING.
        PlaybackController.this.getPlayback().setState(PlaybackStateCompat.STATE_CONNECTING);
        if (PlaybackController.this.queueManager.setQueueFromSearch(query, extras)) {
          PlaybackController.this.startPlayback();
          PlaybackController.this.queueManager.updateMetadata(null, PlaybackController.this.context);
        } else {
          PlaybackController.this.updatePlaybackState("Could not find anything by that name.");
        } 
      } 
    }
    
    @Override
    public void onSkipToNext() {
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "skipToNext");
      // A refused skip stops with the Cannot skip error; metadata is refreshed either way.
      if (PlaybackController.this.queueManager.skipQueuePosition(1)) {
        PlaybackController.this.startPlayback();
      } else {
        PlaybackController.this.stopPlayback("Cannot skip");
      } 
      PlaybackController.this.queueManager.updateMetadata(null, PlaybackController.this.context);
    }
    
    @Override
    public void onSkipToPrevious() {
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "skipToPrevious");
      if (PlaybackController.this.queueManager.skipQueuePosition(-1)) {
        PlaybackController.this.startPlayback();
      } else {
        PlaybackController.this.stopPlayback("Cannot skip");
      } 
      PlaybackController.this.queueManager.updateMetadata(null, PlaybackController.this.context);
    }
    
    @Override
    public void onCustomAction(String action, Bundle extras) {
      if (action == null)
        return; 
      // Each hashCode label is confirmed with equals, so renaming an action needs both its string
      // and its label changed. Unmatched actions reach the log line.
      switch (action.hashCode()) {
        case -987469465:
          if (action.equals("net.selvabex.afr.BACK_30")) {
            TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "onCustomAction:back30: " + PlaybackController.this.getPlayback().getCurrentPosition());
            if (PlaybackController.this.getPlayback().getCurrentPosition() <= 30000L) {
              PlaybackController.this.getPlayback().seekTo(0L);
            } else {
              PlaybackController.this.getPlayback().seekTo(PlaybackController.this.getPlayback().getCurrentPosition() - 30000L);
            } 
            PlaybackController.this.updatePlaybackState(null);
            return;
          } 
          break;
        case 180896456:
          if (action.equals("CMD_PLAYBACK_SPEED")) {
            float speed = 1.0F;
            // Missing extras or a missing speed key both give speed 1.0.
            if (extras != null)
              speed = extras.getFloat("EXTRA_PLAYBACK_SPEED", speed); 
            PlaybackController.this.setPlaybackSpeed(speed);
            return;
          } 
          break;
        case -189530043:
          if (action.equals("net.selvabex.afr.FORWARD_30")) {
            TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "onCustomAction:forward30: " + PlaybackController.this.getPlayback().getCurrentPosition());
            PlaybackController.this.getPlayback().seekTo(Math.min(PlaybackController.this.getPlayback().getCurrentPosition() + 30000L, PlaybackController.this.getPlayback().getDuration()));
            PlaybackController.this.updatePlaybackState(null);
            return;
          } 
          break;
      } 
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "Unsupported action: " + action);
    }
    
    @Override
    public void onStop() {
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "stop. current state=" + PlaybackController.this.getPlayback().getState());
      Context appContext = PlaybackController.this.context.getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
      // With an active cast session, stop only pauses, so the backend is not stopped; otherwise it
      // is a full stopPlayback.
      if (CastPlayback.Companion.isCastSessionActive(appContext)) {
        PlaybackController.this.pausePlayback();
      } else {
        PlaybackController.this.stopPlayback(null);
      } 
    }
    
    @Override
    public void onPause() {
      TagLogger.INSTANCE.debug(PlaybackControllerTag.getTag(), "pause. current state=" + PlaybackController.this.getPlayback().getState());
      if (PlaybackController.this.getPlayback().isPlaying()) {
        PlaybackController.this.stopPlayback(null);
      } else {
        PlaybackController.this.pausePlayback();
      } 
    }
  }
}
