/*
 * SongsFragment's logging tag, computed once at class load, exposed as a field and through getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.SongsFragment;

public abstract class SongsFragmentTag {
    public static final String tag = TagLogger.INSTANCE.getTag(SongsFragment.class);

    public static final String getTag() {
        return tag;
    }
}
