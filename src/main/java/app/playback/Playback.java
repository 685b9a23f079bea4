/*
 * Defines the backend contract that PlaybackController drives: transport calls, queries for
 * position, speed and state, the current media id, and queue-item playback. Backends report back
 * through PlaybackCallback, which the controller implements and registers with setCallback.
 */
package app.playback;

import android.support.v4.media.session.MediaSessionCompat;

public interface Playback {
  int getState();
  
  boolean canPause();
  
  boolean isPlaying();
  
  long getDuration();
  
  long getCurrentPosition();
  
  boolean hasPosition();
  
  void pause();
  
  void start();
  
  void stop(boolean releasePlayer);
  
  void seekTo(long position);
  
  float getPlaybackSpeed();
  
  void setPlaybackSpeed(float speed);
  
  void setState(int state);
  
  void setCallback(PlaybackCallback callback);
  
  void setMediaId(String mediaId);
  
  String getCurrentMediaId();
  
  void playQueueItem(MediaSessionCompat.QueueItem queueItem);
  
  void release();
  
  interface PlaybackCallback {
    void onMediaIdChanged(String mediaId);
    
    void onCompletion();
    
    void onStateChanged(int state);
    
    void onError(String error);
  }
}
