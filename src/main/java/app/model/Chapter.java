/*
 * Immutable value holding a chapter's title, its time as unparsed text, and a flag telling whether
 * that chapter plays music.
 */
package app.model;

public final class Chapter {

    private final String title;
    private final String time;

    private final boolean playsMusic;

    public Chapter(String title, String time, boolean playsMusic) {
        this.title = title;
        this.time = time;
        this.playsMusic = playsMusic;
    }

    public final boolean getPlaysMusic() {
        return playsMusic;
    }

    public final String getTime() {
        return time;
    }

    public final String getTitle() {
        return title;
    }

}
