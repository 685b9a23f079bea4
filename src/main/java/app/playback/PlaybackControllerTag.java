/*
 * Caches PlaybackController's TagLogger tag, used by every controller log line.
 */
package app.playback;

import app.device.TagLogger;

public abstract class PlaybackControllerTag {
  private static final String tag = TagLogger.INSTANCE.getTag(PlaybackController.class);
  
  public static final String getTag() {
    return tag;
  }
}
