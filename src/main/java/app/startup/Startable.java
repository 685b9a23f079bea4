package app.startup;

/** A service started in the background once start-up has run. */
public interface Startable {
    void start();
}
