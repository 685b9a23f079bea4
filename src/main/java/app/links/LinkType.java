package app.links;

import androidx.annotation.NonNull;

import kotlin.text.StringsKt;

/**
 * Supported link types used to determine how a link should be handled.
 */
public enum LinkType {
    /**
     * Open within the app's WebView.
     */
    IN_APP_WEBVIEW("webview"),

    /**
     * Open in a browser.
     */
    BROWSER("browser"),

    /**
     * Replace existing content.
     */
    REPLACE_CONTENT("replacement");

    private final String text;

    LinkType(String text) {
        this.text = text;
    }

    /**
     * Companion helper for parsing {@code LinkType} values from strings.
     * <p>
     * Parsing compares each type's text case-insensitively.
     */
    public static final class LinkTypeParser {
        /**
         * Parses the given string into a corresponding {@link LinkType}.
         *
         * @param text The text to parse. Comparison is case-insensitive.
         *
         * @return A {@link LinkType} if one matches the given text; otherwise {@code null}.
         */
        public LinkType fromString(String text) {
            for (LinkType linkType : LinkType.values()) {
                // Case is ignored, so "WebView" and "WEBVIEW" both give IN_APP_WEBVIEW.
                if (StringsKt.equals(linkType.text, text, true)) {
                    return linkType;
                }
            }
            // Null, empty or unknown text returns null instead of throwing, so callers must check
            // the result.
            return null;
        }

        private LinkTypeParser() {
        }
    }

    /**
     * Companion instance for parsing {@code LinkType} values from strings.
     */
    public static final LinkTypeParser Companion = new LinkTypeParser();

    /**
     * Returns the text representation for this link type.
     */
    @NonNull
    @Override
    public String toString() {
        // Returns the parse text, not the constant name, so fromString(type.toString()) gives back
        // the same type.
        return text;
    }
}
