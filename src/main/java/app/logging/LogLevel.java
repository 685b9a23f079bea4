/*
 * Log severity levels ordered from NONE to VERBOSE, with a lookup that turns an int into the level
 * at that ordinal.
 */
package app.logging;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum LogLevel {
  NONE,
  FATAL,
  ERROR,
  WARN,
  INFO,
  DEBUG,
  VERBOSE;

  public static final Factory Companion = new Factory(null);
  
  public static final LogLevel fromInt(int level) {
    return LogLevel.Companion.fromInt(level);
  }
  

  public static final class Factory {
    public final LogLevel fromInt(int level) {
      // The index is the ordinal, so 0 gives NONE and 6 gives VERBOSE; any value outside 0..6
      // throws ArrayIndexOutOfBoundsException.
      return LogLevel.values()[level];
    }

    private Factory() {
    }

    public Factory(DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
