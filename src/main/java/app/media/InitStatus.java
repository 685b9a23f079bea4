package app.media;

import a7.a_2;
import a7.b_2;

public enum InitStatus {
    NON_INITIALIZED,
    INITIALIZING,
    INITIALIZED,
    INITIALIZED_DB;

    /**
     * Holds every constant in declaration order, as returned by values().
     */
    private static final a_2 ALL_STATES = b_2.a(values());
}
