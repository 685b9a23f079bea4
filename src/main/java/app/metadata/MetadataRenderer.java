/*
 * Media3 renderer for metadata tracks: it reads samples from the player's stream, decodes them,
 * and hands the result to a MetadataListener once playback reaches each sample's time. render
 * alternates readSourceAndDecode and maybeOutputMetadata until nothing new is emitted, holding at
 * most one decoded batch in pendingMetadata. Times are rebased from stream time to renderer time
 * by subtracting streamOffsetUs, which onStreamChanged sets and onDisabled clears. Delivery runs
 * on the given looper through handleMessage, or directly on the rendering thread when no looper is
 * given.
 */
package app.metadata;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    /**
     * Created per stream in onStreamChanged and dropped in onDisabled; readSourceAndDecode needs
     * it non-null.
     */
    private MetadataDecoder decoder;
    private final MetadataDecoderFactory decoderFactory;
    /**
     * One input buffer shared by sample reads and by nested unwrapping in decodeMetadata; each use
     * clears it before writing.
     */
    private final MetadataInputBuffer buffer;
    private boolean inputEnded;
    /**
     * When true, a decoded batch is sent at once, regardless of playback position.
     */
    private final boolean isPresentationImmediate;
    private final MetadataListener output;
    private final Handler outputHandler;
    /**
     * At most one decoded batch waits here; while it is set, no further sample is read.
     */
    private Metadata pendingMetadata;
    private long streamOffsetUs;
    /**
     * Copied onto each sample buffer before decoding; refreshed whenever a new format is read.
     */
    private long subsampleOffsetUs;
    /**
     * Reported by isEnded; becomes true once input has ended and nothing is left pending.
     */
    private boolean outputEnded;

    public MetadataRenderer(MetadataListener output, Looper outputLooper) {
        this(output, outputLooper, MetadataDecoderFactory.DEFAULT);
    }

    public MetadataRenderer(MetadataListener output, Looper outputLooper, MetadataDecoderFactory decoderFactory) {
        this(output, outputLooper, decoderFactory, false);
    }

    public MetadataRenderer(MetadataListener output, Looper outputLooper, MetadataDecoderFactory decoderFactory, boolean isPresentationImmediate) {
        super(C.TRACK_TYPE_METADATA);
        this.output = Assertions.checkNotNull(output);
        // A null looper makes dispatchMetadata call the listener directly on the rendering thread.
        this.outputHandler = outputLooper == null ? null : Util.createHandler(outputLooper, this);
        this.decoderFactory = Assertions.checkNotNull(decoderFactory);
        this.isPresentationImmediate = isPresentationImmediate;
        this.buffer = new MetadataInputBuffer();
        // This sentinel marks the offset as unset until onStreamChanged assigns it, and toRendererTime refuses
        // it.
        this.streamOffsetUs = C.TIME_UNSET;
    }

    // Entries with a decodable wrapped format are unpacked recursively; others are kept as-is
    private void decodeMetadata(Metadata metadata, List items) {
        for (int i = 0; i < metadata.length(); i++) {
            Format format = metadata.get(i).getWrappedMetadataFormat();
            if (format != null && this.decoderFactory.supportsFormat(format)) {
                MetadataDecoder decoder = this.decoderFactory.createDecoder(format);
                byte[] encoded = Assertions.checkNotNull(metadata.get(i).getWrappedMetadataBytes());
                // The shared buffer is cleared, grown to fit, filled and flipped so the nested
                // decoder reads from its start.
                this.buffer.clear();
                this.buffer.ensureSpaceForWrite(encoded.length);
                Util.castNonNull(this.buffer.data).put(encoded);
                this.buffer.flip();
                Metadata innerMetadata = decoder.decode(this.buffer);
                if (innerMetadata != null) {
                    decodeMetadata(innerMetadata, items);
                }
            } else {
                items.add(metadata.get(i));
            }
        }
    }

    /**
     * Example: a sample at 1250000 us with offset 1000000 us maps to 250000 us.
     */
    private long toRendererTime(long timeUs) {
        Assertions.checkState(timeUs != C.TIME_UNSET);
        Assertions.checkState(this.streamOffsetUs != C.TIME_UNSET);
        return timeUs - this.streamOffsetUs;
    }

    private void dispatchMetadata(Metadata metadata) {
        Handler handler = this.outputHandler;
        if (handler != null) {
            // Code 1 is the only message code handleMessage accepts.
            handler.obtainMessage(1, metadata).sendToTarget();
        } else {
            deliverMetadata(metadata);
        }
    }

    private void deliverMetadata(Metadata metadata) {
        this.output.onMetadata(metadata);
    }

    private boolean maybeOutputMetadata(long positionUs) {
        boolean metadataChanged = false;
        // Otherwise a batch waits for the position; with offset 1000000, a batch at 250000 stays
        // queued while positionUs is 1200000, which maps to 200000.
        if (this.pendingMetadata != null && (this.isPresentationImmediate || this.pendingMetadata.presentationTimeUs <= toRendererTime(positionUs))) {
            dispatchMetadata(this.pendingMetadata);
            this.pendingMetadata = null;
            metadataChanged = true;
        }
        // The end is reported only after the last pending batch has gone out.
        if (this.inputEnded && this.pendingMetadata == null) {
            this.outputEnded = true;
        }
        return metadataChanged;
    }

    private void readSourceAndDecode() {
        // Reading pauses while a batch is pending, so no sample is decoded ahead of the one
        // waiting.
        if (this.inputEnded || this.pendingMetadata != null) {
            return;
        }
        this.buffer.clear();
        FormatHolder formatHolder = getFormatHolder();
        // Other results, such as nothing being read, leave all state unchanged.
        int result = readSource(formatHolder, this.buffer, 0);
        if (result == C.RESULT_BUFFER_READ) {
            if (this.buffer.isEndOfStream()) {
                // Once set, nothing more is read until onPositionReset resets it.
                this.inputEnded = true;
                return;
            }
            // Samples timed before getLastResetPositionUs() are skipped without decoding.
            if (this.buffer.timeUs >= getLastResetPositionUs()) {
                // Takes the subsample offset from the latest format read through the
                // C.RESULT_FORMAT_READ branch.
                this.buffer.subsampleOffsetUs = this.subsampleOffsetUs;
                this.buffer.flip();
                Metadata metadata = Util.castNonNull(this.decoder).decode(this.buffer);
                if (metadata != null) {
                    List entryList = new ArrayList(metadata.length());
                    decodeMetadata(metadata, entryList);
                    // A sample whose decode gives null, or whose entries all unwrap to nothing, is
                    // dropped without a batch.
                    if (!entryList.isEmpty()) {
                        // The stored presentation time is already converted to renderer time.
                        this.pendingMetadata = new Metadata(toRendererTime(this.buffer.timeUs), entryList);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (result == C.RESULT_FORMAT_READ) {
            this.subsampleOffsetUs = Assertions.checkNotNull(formatHolder.format).subsampleOffsetUs;
        }
    }

    @Override
    protected void onDisabled() {
        // Clearing the offset to the sentinel means toRendererTime fails until onStreamChanged runs again.
        this.pendingMetadata = null;
        this.decoder = null;
        this.streamOffsetUs = C.TIME_UNSET;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // After a position reset, the held batch is dropped and reading resumes even if input had
        // ended.
        this.pendingMetadata = null;
        this.inputEnded = false;
        this.outputEnded = false;
    }

    @Override
    public int supportsFormat(Format format) {
        if (this.decoderFactory.supportsFormat(format)) {
            // A supported format still reports a DRM failure when it is encrypted.
            return RendererCapabilities.create(format.cryptoType == C.CRYPTO_TYPE_NONE ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM);
        }
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public boolean isEnded() {
        return this.outputEnded;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
        // Only the first format chooses the decoder.
        this.decoder = this.decoderFactory.createDecoder(formats[0]);
        Metadata metadata = this.pendingMetadata;
        if (metadata != null) {
            // Re-bases the pending time from the old offset to the new one. For example, time 200
            // with old offset 1000 and new offset 1500 gives -300.
            this.pendingMetadata = metadata.copyWithPresentationTimeUs((metadata.presentationTimeUs + this.streamOffsetUs) - offsetUs);
        }
        this.streamOffsetUs = offsetUs;
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public boolean isReady() {
        // Reports ready at all times, so this renderer never holds back playback readiness.
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 1) {
            // Any other message code is rejected as a state error.
            throw new IllegalStateException();
        }
        deliverMetadata((Metadata) msg.obj);
        return true;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        // Loops because emitting one batch frees the pending slot for the next read, so several
        // due batches can go out in a single call.
        boolean existsChangedData = true;
        while (existsChangedData) {
            readSourceAndDecode();
            existsChangedData = maybeOutputMetadata(positionUs);
        }
    }
}
