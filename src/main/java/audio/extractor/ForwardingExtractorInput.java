package audio.extractor;

import P0.s_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

/**
 * An {@link s_2} that forwards operations to another {@link s_2}.
 */
public abstract class ForwardingExtractorInput implements s_2 {

  /**
   * Every method passes its arguments unchanged to this delegate and returns or throws exactly
   * what the delegate does. Subclasses override only what they must alter.
   */
  private final s_2 delegate;

  /**
   * The delegate is not checked, so a null one fails at the first call.
   */
  public ForwardingExtractorInput(s_2 delegate) {
    this.delegate = delegate;
  }

  @Override
  public int a(int bytesToSkip) throws EOFException, InterruptedIOException, z0.a_2.a_3, z0.d_2.a_2, z0.p_2.a_2,
      z0.r_2, z0.w_2.a_2, z0.z_2.a_2 {
    return delegate.a(bytesToSkip);
  }

  @Override
  public long b() {
    return delegate.b();
  }

  @Override
  public boolean c(byte[] target, int offset, int length, boolean allowDataBeforeEof)
      throws EOFException, InterruptedIOException, z0.a_2.a_3, z0.d_2.a_2, z0.p_2.a_2, z0.r_2, z0.w_2.a_2,
      z0.z_2.a_2 {
    return delegate.c(target, offset, length, allowDataBeforeEof);
  }

  @Override
  public boolean d(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws EOFException, InterruptedIOException, z0.a_2.a_3, z0.d_2.a_2, z0.p_2.a_2, z0.r_2, z0.w_2.a_2,
      z0.z_2.a_2 {
    return delegate.d(target, offset, length, allowEndOfInput);
  }

  @Override
  public long f() {
    return delegate.f();
  }

  @Override
  public long getPosition() {
    // No state is kept here, so position, peek position and length always reflect the delegate.
    return delegate.getPosition();
  }

  @Override
  public void h(int length) throws EOFException, InterruptedIOException, z0.a_2.a_3, z0.d_2.a_2, z0.p_2.a_2,
      z0.r_2, z0.w_2.a_2, z0.z_2.a_2 {
    delegate.h(length);
  }

  @Override
  public int i(byte[] buffer, int offset, int length) throws EOFException, InterruptedIOException, z0.a_2.a_3,
      z0.d_2.a_2, z0.p_2.a_2, z0.r_2, z0.w_2.a_2, z0.z_2.a_2 {
    return delegate.i(buffer, offset, length);
  }

  @Override
  public void k() {
    delegate.k();
  }

  @Override
  public void l(int length) throws EOFException, InterruptedIOException, z0.a_2.a_3, z0.d_2.a_2, z0.p_2.a_2,
      z0.r_2, z0.w_2.a_2, z0.z_2.a_2 {
    delegate.l(length);
  }

  @Override
  public boolean m(int length, boolean allowEndOfInput)
      throws EOFException, InterruptedIOException, z0.a_2.a_3, z0.d_2.a_2, z0.p_2.a_2, z0.r_2, z0.w_2.a_2,
      z0.z_2.a_2 {
    return delegate.m(length, allowEndOfInput);
  }

  @Override
  public void n(byte[] target, int offset, int length)
      throws EOFException, InterruptedIOException, z0.a_2.a_3, z0.d_2.a_2, z0.p_2.a_2, z0.r_2, z0.w_2.a_2,
      z0.z_2.a_2 {
    delegate.n(target, offset, length);
  }

  @Override
  public int read(byte[] target, int offset, int length) throws EOFException, InterruptedIOException, z0.a_2.a_3,
      z0.d_2.a_2, z0.p_2.a_2, z0.r_2, z0.w_2.a_2, z0.z_2.a_2 {
    return delegate.read(target, offset, length);
  }

  @Override
  public void readFully(byte[] target, int offset, int length)
      throws EOFException, InterruptedIOException, z0.a_2.a_3, z0.d_2.a_2, z0.p_2.a_2, z0.r_2, z0.w_2.a_2,
      z0.z_2.a_2 {
    delegate.readFully(target, offset, length);
  }

}
