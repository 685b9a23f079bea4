/*
 * Contributes one empty HeartbeatRegistrar to the component set, which HeartbeatPublisher.flush
 * requires to be non-empty.
 */
package app.heartbeat;

import com.google.firebase.components.Component;

public abstract class HeartbeatComponent {
    public static Component component() {
        return Component.intoSet(new HeartbeatRegistrar() {
        }, HeartbeatRegistrar.class);
    }
}
