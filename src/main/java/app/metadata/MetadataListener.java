package app.metadata;

import u0.x_2;

public interface MetadataListener {
    /**
     * Called on the output looper's thread when one was given, otherwise directly on the
     * renderer's thread.
     */
    void onMetadata(x_2 metadata);
}
