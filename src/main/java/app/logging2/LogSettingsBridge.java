package app.logging2;

import N5.a_2;
import N5.b_2;
import N5.c_2;

import com.onesignal.debug.internal.logging.Logging;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapts the a_2 log-settings interface onto the OneSignal Logging singleton, so every getter and
 * setter reads or writes shared global state.
 */
public final class LogSettingsBridge implements a_2 {

    @Override
    public void addLogListener(b_2 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        Logging.INSTANCE.addListener(listener);
    }

    @Override
    public c_2 getAlertLevel() {
        return Logging.getVisualLogLevel();
    }

    @Override
    public c_2 getLogLevel() {
        return Logging.getLogLevel();
    }

    @Override
    public void removeLogListener(b_2 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        Logging.INSTANCE.removeListener(listener);
    }

    @Override
    public void setAlertLevel(c_2 value) {
        Intrinsics.checkNotNullParameter(value, "value");
        Logging.setVisualLogLevel(value);
    }

    @Override
    public void setLogLevel(c_2 value) {
        Intrinsics.checkNotNullParameter(value, "value");
        Logging.setLogLevel(value);
    }

    {
        // Runs on every construction, so each new bridge resets the global levels to WARN and the
        // alert level to NONE.
        setLogLevel(c_2.WARN);
        setAlertLevel(c_2.NONE);
    }
}
