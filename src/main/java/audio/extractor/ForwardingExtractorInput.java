/*
 * Passes every ExtractorInput call straight to a wrapped input with unchanged arguments and
 * results, so a subclass can override just the calls it wants to change.
 */
package audio.extractor;

import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

/**
 * An {@link ExtractorInput} that forwards operations to another {@link ExtractorInput}.
 */
public abstract class ForwardingExtractorInput implements ExtractorInput {

  /**
   * All read, peek and position state lives in this delegate; the wrapper keeps none, so positions
   * reported here are the delegate's unless a subclass overrides them.
   */
  private final ExtractorInput delegate;

  /**
   * The delegate is stored as given; a null one fails with NullPointerException at the first
   * forwarded call.
   */
  public ForwardingExtractorInput(ExtractorInput delegate) {
    this.delegate = delegate;
  }

  @Override
  public int skip(int bytesToSkip) throws IOException {
    return delegate.skip(bytesToSkip);
  }

  @Override
  public long getPeekPosition() {
    return delegate.getPeekPosition();
  }

  /**
   * The boolean overloads of readFully, peekFully and skipFully return the delegate's end-of-input
   * answer, while their void overloads forward without a result and leave end-of-input handling to
   * the delegate.
   */
  @Override
  public boolean readFully(byte[] target, int offset, int length, boolean allowDataBeforeEof)
      throws IOException {
    return delegate.readFully(target, offset, length, allowDataBeforeEof);
  }

  @Override
  public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException {
    return delegate.peekFully(target, offset, length, allowEndOfInput);
  }

  @Override
  public long getLength() {
    return delegate.getLength();
  }

  @Override
  public long getPosition() {
    return delegate.getPosition();
  }

  @Override
  public void skipFully(int length) throws IOException {
    delegate.skipFully(length);
  }

  @Override
  public int peek(byte[] buffer, int offset, int length) throws IOException {
    return delegate.peek(buffer, offset, length);
  }

  @Override
  public void resetPeekPosition() {
    // Only the peek position is reset; the delegate's read position is untouched.
    delegate.resetPeekPosition();
  }

  @Override
  public void advancePeekPosition(int length) throws IOException {
    delegate.advancePeekPosition(length);
  }

  @Override
  public boolean skipFully(int length, boolean allowEndOfInput)
      throws IOException {
    return delegate.skipFully(length, allowEndOfInput);
  }

  @Override
  public void peekFully(byte[] target, int offset, int length)
      throws IOException {
    delegate.peekFully(target, offset, length);
  }

  @Override
  public int read(byte[] target, int offset, int length) throws IOException {
    return delegate.read(target, offset, length);
  }

  @Override
  public void readFully(byte[] target, int offset, int length)
      throws IOException {
    delegate.readFully(target, offset, length);
  }

}
