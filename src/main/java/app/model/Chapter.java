package app.model;

/**
 * Immutable chapter entry; title and time are stored as given, never parsed or null-checked.
 */
public final class Chapter {

    private final String title;
    private final String time;

    private final boolean flagged;

    public Chapter(String title, String time, boolean flagged) {
        this.title = title;
        this.time = time;
        this.flagged = flagged;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final String getTime() {
        return time;
    }

    public final String getTitle() {
        return title;
    }

}
