/*
 * Caches the log tag TagLogger derives for FocusAwarePlayer, computed once.
 */
package app.playback;

import app.device.TagLogger;

public abstract class FocusAwarePlayerTag {
  private static final String tag = TagLogger.INSTANCE.getTag(FocusAwarePlayer.class);
  
  public static final String getTag() {
    return tag;
  }
}
