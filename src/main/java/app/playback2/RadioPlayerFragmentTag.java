/*
 * Logging tag for RadioPlayerFragment, computed once at class load and returned by getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.RadioPlayerFragment;

public abstract class RadioPlayerFragmentTag {
    private static final String tag = TagLogger.INSTANCE.getTag(RadioPlayerFragment.class);

    public static final String getTag() {
        return tag;
    }
}
