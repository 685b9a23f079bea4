/*
 * Supplies the heartbeat payload asynchronously as a Task.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartbeatPayloadProvider {
    Task getPayload();
}
