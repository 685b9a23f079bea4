/*
 * Holds a track's text fields and image references; the constructor rewrites the artwork reference
 * to a smaller size, while the other fields are stored unchanged.
 */
package app.model;

import kotlin.text.StringsKt;

public final class Track {

    private final String description;
    private final String artist;
    private final String title;
    private final String image;
    private final String artwork;

    public Track(String id, String title, String artist, String image, String artwork,
            String description) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.image = image;
        this.description = description;
        // Swap the large artwork size for the thumbnail size
        this.artwork = artwork != null
                ? StringsKt.replace(artwork, "450x450", "150x150", false)
                : null;
    }

    private final String id;

    public final String getImage() {
        return image;
    }

    /**
     * Returns the rewritten reference: ".../450x450/a.jpg" becomes ".../150x150/a.jpg", because
     * the case-sensitive replace changes every match; text without that size comes back as passed,
     * and null stays null because of the constructor's null check.
     */
    public final String getArtwork() {
        return artwork;
    }

    public final String getArtist() {
        return artist;
    }

    public final String getDescription() {
        return description;
    }

    public final String getTitle() {
        return title;
    }

}
