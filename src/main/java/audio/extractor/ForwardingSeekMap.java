package audio.extractor;

import P0.M_2;

/**
 * A {@link M_2} that forwards operations to another {@link M_2}.
 */
public abstract class ForwardingSeekMap implements M_2 {

  /**
   * Held without checks. All three methods return the wrapped map's answers unchanged.
   */
  private final M_2 seekMap;

  /** @param seekMap The seek map to which operations are forwarded. */
  public ForwardingSeekMap(M_2 seekMap) {
    this.seekMap = seekMap;
  }

  @Override
  public boolean e() {
    return seekMap.e();
  }

  @Override
  public M_2.a_2 j(long timeUs) {
    return seekMap.j(timeUs);
  }

  @Override
  public long l() {
    return seekMap.l();
  }

}
