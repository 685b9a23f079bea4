/*
 * Holds the log tag, computed once from MediaLibrary, for its logs.
 */
package app.media;

import app.device.TagLogger;

public abstract class MediaLibraryTag {

	private static final String TAG = TagLogger.INSTANCE.getTag(MediaLibrary.class);

	public static final String getTag() {
		return TAG;
	}
}
