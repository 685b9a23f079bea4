package app.metadata;

import B0.R0_2;
import B0.i_2;
import B0.v1_2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import u0.q_2;
import u0.x_2;

import x0.Q_2;

/**
 * Holds at most one decoded batch at a time, releasing it once playback reaches its time.
 */
public final class MetadataRenderer extends i_2 implements Handler.Callback {
    private Y0.a_2 decoder;
    private final DecoderFactory decoderFactory;
    private final Y0.b_2 buffer;
    private boolean inputEnded;
    private final boolean isPresentationImmediate;
    private final MetadataListener output;
    private final Handler outputHandler;
    private x_2 pendingMetadata;
    private long streamOffsetUs;
    private long subsampleOffsetUs;
    private boolean outputEnded;

    public MetadataRenderer(MetadataListener output, Looper outputLooper) {
        this(output, outputLooper, DecoderFactory.DEFAULT);
    }

    public MetadataRenderer(MetadataListener output, Looper outputLooper, DecoderFactory decoderFactory) {
        this(output, outputLooper, decoderFactory, false);
    }

    public MetadataRenderer(MetadataListener output, Looper outputLooper, DecoderFactory decoderFactory, boolean isPresentationImmediate) {
        super(5);
        this.output = (MetadataListener) x0.a_2.e(output);
        // With no looper, metadata is delivered synchronously from dispatchMetadata.
        this.outputHandler = outputLooper == null ? null : Q_2.y(outputLooper, this);
        this.decoderFactory = (DecoderFactory) x0.a_2.e(decoderFactory);
        this.isPresentationImmediate = isPresentationImmediate;
        this.buffer = new Y0.b_2();
        // This sentinel marks the offset as unset until d0 assigns it, and toRendererTime refuses
        // it.
        this.streamOffsetUs = -9223372036854775807L;
    }

    // Entries with a decodable wrapped format are unpacked recursively; others are kept as-is
    private void decodeMetadata(x_2 metadata, List items) {
        // Recurses until entries have no supported wrapped format. A wrapped payload that decodes
        // to null contributes nothing.
        for (int i = 0; i < metadata.e(); i++) {
            q_2 format = metadata.d(i).a();
            if (format != null && this.decoderFactory.supportsFormat(format)) {
                Y0.a_2 decoder = this.decoderFactory.createDecoder(format);
                byte[] encoded = (byte[]) x0.a_2.e(metadata.d(i).c());
                // The shared buffer is cleared and resized for every wrapped payload before it is
                // filled.
                this.buffer.l();
                this.buffer.v(encoded.length);
                ((ByteBuffer) Q_2.h(this.buffer.q)).put(encoded);
                this.buffer.w();
                x_2 innerMetadata = decoder.a(this.buffer);
                if (innerMetadata != null) {
                    decodeMetadata(innerMetadata, items);
                }
            } else {
                items.add(metadata.d(i));
            }
        }
    }

    /**
     * For example, timeUs 1500000 with offset 1000000 gives 500000.
     */
    private long toRendererTime(long timeUs) {
        x0.a_2.f(timeUs != -9223372036854775807L);
        x0.a_2.f(this.streamOffsetUs != -9223372036854775807L);
        return timeUs - this.streamOffsetUs;
    }

    private void dispatchMetadata(x_2 metadata) {
        Handler handler = this.outputHandler;
        if (handler != null) {
            handler.obtainMessage(1, metadata).sendToTarget();
        } else {
            deliverMetadata(metadata);
        }
    }

    private void deliverMetadata(x_2 metadata) {
        this.output.onMetadata(metadata);
    }

    private boolean maybeOutputMetadata(long positionUs) {
        boolean metadataChanged = false;
        // In immediate mode, the timestamp check is skipped entirely.
        if (this.pendingMetadata != null && (this.isPresentationImmediate || this.pendingMetadata.b <= toRendererTime(positionUs))) {
            dispatchMetadata(this.pendingMetadata);
            this.pendingMetadata = null;
            metadataChanged = true;
        }
        // Output ends only after input ended and the last pending batch went out.
        if (this.inputEnded && this.pendingMetadata == null) {
            this.outputEnded = true;
        }
        return metadataChanged;
    }

    private void readSourceAndDecode() {
        // Reading pauses while a batch waits, so batches are never overwritten or reordered.
        if (this.inputEnded || this.pendingMetadata != null) {
            return;
        }
        this.buffer.l();
        R0_2 formatHolder = M();
        int result = f0(formatHolder, this.buffer, 0);
        if (result == -4) {
            if (this.buffer.o()) {
                // Once set, nothing more is read until X resets it.
                this.inputEnded = true;
                return;
            }
            // Samples timed before O() are skipped without decoding.
            if (this.buffer.s >= O()) {
                Y0.b_2 inputBuffer = this.buffer;
                // Takes the subsample offset from the latest format read through the -5 branch.
                inputBuffer.w = this.subsampleOffsetUs;
                inputBuffer.w();
                x_2 metadata = ((Y0.a_2) Q_2.h(this.decoder)).a(this.buffer);
                if (metadata != null) {
                    List entryList = new ArrayList(metadata.e());
                    decodeMetadata(metadata, entryList);
                    // A batch with no entries is dropped, so nothing becomes pending.
                    if (!entryList.isEmpty()) {
                        this.pendingMetadata = new x_2(toRendererTime(this.buffer.s), entryList);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (result == -5) {
            this.subsampleOffsetUs = ((q_2) x0.a_2.e(formatHolder.b)).t;
        }
    }

    @Override
    protected void U() {
        // Clearing the offset to the sentinel means toRendererTime fails until d0 runs again.
        this.pendingMetadata = null;
        this.decoder = null;
        this.streamOffsetUs = -9223372036854775807L;
    }

    @Override
    protected void X(long positionUs, boolean joining) {
        // A position reset discards the waiting batch and reopens input.
        this.pendingMetadata = null;
        this.inputEnded = false;
        this.outputEnded = false;
    }

    @Override
    public int a(q_2 format) {
        if (this.decoderFactory.supportsFormat(format)) {
            return v1_2.a(format.N == 0 ? 4 : 2);
        }
        return v1_2.a(0);
    }

    @Override
    public boolean b() {
        return this.outputEnded;
    }

    @Override
    protected void d0(q_2[] formats, long startPositionUs, long offsetUs, I0.q_2.b_2 mediaPeriodId) {
        // Only the first format chooses the decoder.
        this.decoder = this.decoderFactory.createDecoder(formats[0]);
        x_2 metadata = this.pendingMetadata;
        if (metadata != null) {
            // Re-bases the pending time from the old offset to the new one. For example, b 200
            // with old offset 1000 and new offset 1500 gives -300.
            this.pendingMetadata = metadata.c((metadata.b + this.streamOffsetUs) - offsetUs);
        }
        this.streamOffsetUs = offsetUs;
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public boolean h() {
        // Always ready, since metadata never blocks playback.
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only message 1 is ever posted, by dispatchMetadata.
        if (msg.what != 1) {
            throw new IllegalStateException();
        }
        deliverMetadata((x_2) msg.obj);
        return true;
    }

    @Override
    public void i(long positionUs, long elapsedRealtimeUs) {
        boolean existsChangedData = true;
        // Keeps reading while each pass emits a batch, so several due batches go out in one call.
        while (existsChangedData) {
            readSourceAndDecode();
            existsChangedData = maybeOutputMetadata(positionUs);
        }
    }
}
