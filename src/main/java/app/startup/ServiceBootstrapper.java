package app.startup;

import app.services.ServiceRegistry;

/**
 * Runs the lifecycle hooks of all registered services.
 *
 * {@link #bootstrap()} calls {@code bootstrap()} on every {@link Bootstrappable} service on the
 * calling thread. {@link #scheduleStart()} calls {@code start()} on every {@link Startable}
 * service on a new background thread.
 */
public final class ServiceBootstrapper {
    private final ServiceRegistry services;

    public ServiceBootstrapper(ServiceRegistry services) {
        this.services = services;
    }

    public void bootstrap() {
        for (Bootstrappable bootstrappable : services.getAllServices(Bootstrappable.class)) {
            bootstrappable.bootstrap();
        }
    }

    /**
     * Returns at once, and start() runs on the new thread after the caller continues. An exception
     * from one start() ends the loop, so the later services are not started.
     */
    public void scheduleStart() {
        new Thread(() -> {
            for (Startable startable : services.getAllServices(Startable.class)) {
                startable.start();
            }
        }).start();
    }
}
