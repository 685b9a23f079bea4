package app.logging2;

import static org.junit.Assert.assertEquals;

import app.logging.LogLevel;

import com.onesignal.debug.internal.logging.Logging;

import org.junit.Test;

public class LogSettingsBridgeTest {

    @Test
    public void levelsAreSetAndReadInThePushSdk() {
        Logging.setLogLevel(com.onesignal.debug.LogLevel.VERBOSE);
        LogSettingsBridge bridge = new LogSettingsBridge();
        // A new bridge resets the SDK's levels.
        assertEquals(com.onesignal.debug.LogLevel.WARN, Logging.getLogLevel());
        assertEquals(LogLevel.NONE, bridge.getAlertLevel());

        bridge.setLogLevel(LogLevel.DEBUG);
        bridge.setAlertLevel(LogLevel.ERROR);
        assertEquals(com.onesignal.debug.LogLevel.DEBUG, Logging.getLogLevel());
        assertEquals(com.onesignal.debug.LogLevel.ERROR, Logging.getVisualLogLevel());
        assertEquals(LogLevel.DEBUG, bridge.getLogLevel());
    }
}
