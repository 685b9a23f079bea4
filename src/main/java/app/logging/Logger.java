/*
 * Declares a logger with a log level and a separate alert level, each readable and settable, plus
 * listener registration.
 */
package app.logging;

public interface Logger {
  LogLevel getLogLevel();
  LogLevel getAlertLevel();

  void addLogListener(LogListener listener);
  void removeLogListener(LogListener listener);

  void setLogLevel(LogLevel level);
  void setAlertLevel(LogLevel level);
}
