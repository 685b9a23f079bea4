package app.playback;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * Backend that PlaybackController can swap at runtime. getState values are read as
 * PlaybackStateCompat state codes.
 */
public interface Playback {
  int getState();
  
  boolean canPause();
  
  boolean isPlaying();
  
  long getDuration();
  
  long getCurrentPosition();
  
  boolean hasPosition();
  
  void pause();
  
  void start();
  
  void stop(boolean paramBoolean);
  
  void seekTo(long paramLong);
  
  float getPlaybackSpeed();
  
  void setPlaybackSpeed(float paramFloat);
  
  void setPlaybackMode(int paramInt);
  
  void setCallback(PlaybackCallback paramPlaybackCallback);
  
  void setMediaId(String paramString);
  
  String getCurrentMediaId();
  
  void playQueueItem(MediaSessionCompat.QueueItem paramQueueItem);
  
  void release();
  
  /**
   * Events a backend reports to whatever was passed to setCallback.
   */
  interface PlaybackCallback {
    void onMediaIdChanged(String paramString);
    
    void onCompletion();
    
    void onPlaybackModeChanged(int paramInt);
    
    void onError(String paramString);
  }
}
