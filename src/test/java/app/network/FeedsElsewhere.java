/*
 * Wraps a context so that code reading the now-playing or podcast feed URL resource gets a path
 * the local server does not serve. Every other string and every other resource call goes to the
 * real resources. Tests use it to make feed fetches fail.
 */
package app.network;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import app.res.FeedUrlStrings;

/** The app's context with its feed URLs pointing at a path the stand-in server does not serve. */
final class FeedsElsewhere extends ContextWrapper {
    private final Resources resources;

    FeedsElsewhere(Context base) {
        super(base);
        Resources real = base.getResources();
        // Built on the real assets, display metrics and configuration, so only getString(int)
        // differs.
        resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == FeedUrlStrings.nowPlayingUrl || id == FeedUrlStrings.podcastFeedsUrl
                        ? "http://localhost:8089/missing" : super.getString(id);
            }
        };
    }

    /**
     * Returning this keeps the override in force for code that switches to the application
     * context.
     */
    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public Resources getResources() {
        return resources;
    }
}
