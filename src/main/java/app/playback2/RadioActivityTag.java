/*
 * RadioActivity's logging tag, computed once at class load, exposed as a field and through getTag.
 */
package app.playback2;

import app.device.TagLogger;

import net.selvabex.afr.ui.RadioActivity;

public abstract class RadioActivityTag {
    public static final String tag = TagLogger.INSTANCE.getTag(RadioActivity.class);

    public static final String getTag() {
        return tag;
    }
}
