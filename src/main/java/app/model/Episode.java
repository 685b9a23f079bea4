/*
 * Holds one episode's metadata as strings plus an availability flag; the constructor stores each
 * argument as given and the getters return the stored values without parsing, checking or deriving
 * anything.
 */
package app.model;

public final class Episode {
    private final String date;
    /**
     * Duration and date are kept as text, so any formatting or arithmetic on them is left to
     * callers.
     */
    private final String duration;
    private final String id;
    private final String image;
    private final String filename;
    private final String show;
    private final String showImage;
    private final String url;
    private final String title;
    private String siteUrl;
    private final boolean available;
    private final String subtitle;

    /**
     * Parameter order differs from field order (id, title, url, show, subtitle, duration, date,
     * image, showImage, filename, available, siteUrl); since most parameters are Strings, callers
     * must match positions exactly, as a swapped pair still compiles.
     */
    public Episode(String id, String title, String url, String show, String subtitle, String duration,
            String date,
            String image, String showImage, String filename, boolean available, String siteUrl) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.show = show;
        this.subtitle = subtitle;
        this.duration = duration;
        this.date = date;
        this.image = image;
        this.showImage = showImage;
        this.filename = filename;
        this.available = available;
        this.siteUrl = siteUrl;
    }

    public final String getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean isAvailable() {
        return this.available;
    }

    public final String getDuration() {
        return this.duration;
    }

    public final String getFilename() {
        return this.filename;
    }

    public final String getDate() {
        return this.date;
    }

    public final String getShow() {
        return this.show;
    }

    public final String getShowImage() {
        return this.showImage;
    }

    public final String getSiteUrl() {
        return this.siteUrl;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }
}
