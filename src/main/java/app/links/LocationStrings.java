package app.links;

/**
 * String resource ids for the missing location permission notice.
 */
public final class LocationStrings {
    /**
     * These are literal resource ids and do not follow resource changes, so keep them in step with
     * R.
     */
    public static final int location_permission_missing_message = 2131951835;
    public static final int location_permission_missing_title = 2131951836;

    private LocationStrings() {
    }
}
