/*
 * Callback receiving each decoded Metadata batch that MetadataRenderer emits.
 */
package app.metadata;

import androidx.media3.common.Metadata;

public interface MetadataListener {
    void onMetadata(Metadata metadata);
}
