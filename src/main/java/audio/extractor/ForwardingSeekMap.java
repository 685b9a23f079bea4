package audio.extractor;

import androidx.media3.extractor.SeekMap;

/**
 * A {@link SeekMap} that forwards operations to another {@link SeekMap}.
 */
public abstract class ForwardingSeekMap implements SeekMap {

  /**
   * Held without checks. All three methods return the wrapped map's answers unchanged.
   */
  private final SeekMap seekMap;

  /** @param seekMap The seek map to which operations are forwarded. */
  public ForwardingSeekMap(SeekMap seekMap) {
    this.seekMap = seekMap;
  }

  @Override
  public boolean isSeekable() {
    return seekMap.isSeekable();
  }

  @Override
  public SeekPoints getSeekPoints(long timeUs) {
    return seekMap.getSeekPoints(timeUs);
  }

  @Override
  public long getDurationUs() {
    return seekMap.getDurationUs();
  }

}
