package app.logging2;

import app.logging.LogLevel;
import app.logging.LogListener;
import app.logging.Logger;

import com.onesignal.debug.internal.logging.Logging;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapts the Logger log-settings interface onto the OneSignal Logging singleton, so every getter and
 * setter reads or writes shared global state. Levels cross over by their number (fromInt), which
 * both enums order the same way.
 */
public final class LogSettingsBridge implements Logger {

    @Override
    public void addLogListener(LogListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        throw new UnsupportedOperationException("OneSignal 5.1.20 has no log listeners");
    }

    @Override
    public LogLevel getAlertLevel() {
        return LogLevel.fromInt(Logging.getVisualLogLevel().ordinal());
    }

    @Override
    public LogLevel getLogLevel() {
        return LogLevel.fromInt(Logging.getLogLevel().ordinal());
    }

    @Override
    public void removeLogListener(LogListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        throw new UnsupportedOperationException("OneSignal 5.1.20 has no log listeners");
    }

    @Override
    public void setAlertLevel(LogLevel value) {
        Intrinsics.checkNotNullParameter(value, "value");
        Logging.setVisualLogLevel(com.onesignal.debug.LogLevel.fromInt(value.ordinal()));
    }

    @Override
    public void setLogLevel(LogLevel value) {
        Intrinsics.checkNotNullParameter(value, "value");
        Logging.setLogLevel(com.onesignal.debug.LogLevel.fromInt(value.ordinal()));
    }

    {
        // Runs on every construction, so each new bridge resets the global levels to WARN and the
        // alert level to NONE.
        setLogLevel(LogLevel.WARN);
        setAlertLevel(LogLevel.NONE);
    }
}
