/*
 * Exposes a single resource id number, set in a static initializer.
 */
package app.resources;

public abstract class StringResIds {
    public static final int resourceId;

    static {
        resourceId = 2132018376;
    }
}
