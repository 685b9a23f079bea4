/*
 * Holds a show's details as passed to the constructor and exposes them through getters;
 * getSchedule is the one derived value, joining air days and air times into a single display
 * string.
 */
package app.model;

public final class Show {
    private final String airDays;
    private final String airTimes;
    private final String description;
    /**
     * Music and talk are ints, not booleans, and getMusic and getTalk return them exactly as
     * stored.
     */
    private final int talk;
    private String id;
    private final String image;
    private final String name;
    private final int music;
    private final String shareImage;
    private final String url;

    /**
     * airTimes comes before airDays here, the reverse of getSchedule. The music and talk flags
     * are taken as given, with no range check.
     */
    public Show(String id, String name, String description, String airTimes, String airDays, String url,
            int music, int talk, String image, String shareImage) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.airTimes = airTimes;
        this.airDays = airDays;
        this.url = url;
        this.music = music;
        this.talk = talk;
        this.image = image;
        this.shareImage = shareImage;
    }

    public final String getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final String getAirDays() {
        return this.airDays;
    }

    /**
     * Joins with a spaced hyphen, so days "Mon-Fri" and times "6-9am" give "Mon-Fri - 6-9am"; a
     * null part appears as the text "null" through string concatenation.
     */
    public final String getSchedule() {
        return this.airDays + " - " + this.airTimes;
    }

    public final int getMusic() {
        return this.music;
    }

    public final String getName() {
        return this.name;
    }

    public final String getShareImage() {
        return this.shareImage;
    }

    public final int getTalk() {
        return this.talk;
    }

    public final String getAirTimes() {
        return this.airTimes;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getUrl() {
        return this.url;
    }
}
