/*
 * Caches the log tag TagLogger derives for MediaService, computed once when the class initializes.
 */
package app.playback;

import app.device.TagLogger;
import net.selvabex.afr.core.audioplayer.MediaService;

public abstract class MediaServiceTag {
  private static final String tag = TagLogger.INSTANCE.getTag(MediaService.class);
  
  public static final String getTag() {
    return tag;
  }
}
