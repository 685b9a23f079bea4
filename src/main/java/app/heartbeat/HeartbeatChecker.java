/*
 * Declares a check that maps a heartbeat tag to a HeartbeatSource, whose integer codes run from 0
 * through 3.
 */
package app.heartbeat;

public interface HeartbeatChecker {
    HeartbeatSource checkSource(String heartbeatTag);

    enum HeartbeatSource {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        HeartbeatSource(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
