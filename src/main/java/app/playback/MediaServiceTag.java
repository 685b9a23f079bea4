package app.playback;

import app.device.TagLogger;

public abstract class MediaServiceTag {
  /**
   * Computed once, at class load, from the named class.
   */
  private static final String tag = TagLogger.INSTANCE.getTag(CastPlayback.class);
  
  public static final String tag() {
    return tag;
  }
}
