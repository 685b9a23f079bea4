/*
 * Shares one precompiled Regex that matches any single whitespace character.
 */
package app.device;

import kotlin.text.Regex;

public abstract class WhitespaceRegex {
    private static final Regex pattern = new Regex("\\s|\\n");

    public static final Regex getPattern() {
        return pattern;
    }
}
