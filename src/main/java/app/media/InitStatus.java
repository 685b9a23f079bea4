/*
 * Four initialization states in declaration order, also kept in a private Kotlin EnumEntries list.
 */
package app.media;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum InitStatus {
    NON_INITIALIZED,
    INITIALIZING,
    INITIALIZED,
    INITIALIZED_DB;

    private static final EnumEntries<InitStatus> ALL_STATES = EnumEntriesKt.enumEntries(values());
}
