package app.startup;

/** A service with work to do on the calling thread at start-up. */
public interface Bootstrappable {
    void bootstrap();
}
