/*
 * Feeds the app's MetadataRenderer one ID3 sample through a hand-made SampleStream and checks that
 * the decoded frame reaches the listener. The stream gives the format on its first read, the
 * tagged sample on its second and nothing after that, which matches the two render calls. The
 * renderer's output reaches the listener through the main looper, so that looper is idled before
 * the received list is checked.
 */
package app.metadata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Clock;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererConfiguration;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetadataRendererTest {

    /** An ID3v2.4 tag holding one TIT2 (title) frame in UTF-8. */
    private static byte[] id3Title(String title) {
        // The layout is a 10-byte tag header, a 10-byte frame header, then one encoding byte and
        // the text. For "Drive Time" the text is 10 bytes, frameSize is 11 and the array is 31
        // bytes.
        byte[] text = title.getBytes(StandardCharsets.UTF_8);
        int frameSize = 1 + text.length;
        byte[] tag = new byte[10 + 10 + frameSize];
        // The tag size sits in the last header byte alone, here 10 + 11 = 21. ID3v2.4 sizes use 7
        // bits per byte, so this layout holds while 10 + frameSize stays below 128.
        System.arraycopy(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (10 + frameSize)}, 0, tag, 0, 10);
        // The frame id, a four-byte size with only the last byte set, two flag bytes, then
        // encoding byte 3, which ID3v2.4 defines as UTF-8. The 11 bytes copied to offset 10 end at
        // offset 21, where the text starts.
        System.arraycopy(new byte[] {'T', 'I', 'T', '2', 0, 0, 0, (byte) frameSize, 0, 0, 3}, 0, tag, 10, 11);
        System.arraycopy(text, 0, tag, 21, text.length);
        return tag;
    }

    @Test
    public void aDecodedEntryReachesTheListenerOnItsLooper() throws Exception {
        Format format = new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_ID3).build();
        byte[] sample = id3Title("Drive Time");
        SampleStream stream = new SampleStream() {
            // Counts readData calls; the switch below picks each call's result from this count.
            int read;

            @Override public boolean isReady() { return true; }
            @Override public void maybeThrowError() { }
            @Override public int skipData(long positionUs) { return 0; }

            @Override
            public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int flags) {
                // Post-increment: the first call sees 0, the second sees 1, and every later call
                // takes the default branch.
                switch (read++) {
                    case 0:
                        formatHolder.format = format;
                        return C.RESULT_FORMAT_READ;
                    case 1:
                        buffer.timeUs = 0;
                        // The buffer's data may be absent or too small before this call, so put
                        // would fail without it.
                        buffer.ensureSpaceForWrite(sample.length);
                        buffer.data.put(sample);
                        return C.RESULT_BUFFER_READ;
                    default:
                        return C.RESULT_NOTHING_READ;
                }
            }
        };
        List<Metadata> received = new ArrayList<>();
        MetadataRenderer renderer = new MetadataRenderer(received::add, Looper.getMainLooper());
        // init comes before enable, and render is called only on the enabled renderer.
        renderer.init(0, PlayerId.UNSET, Clock.DEFAULT);
        renderer.enable(RendererConfiguration.DEFAULT, new Format[] {format}, stream, 0, false, true, 0, 0,
                new MediaSource.MediaPeriodId(new Object()));

        renderer.render(0, 0); // reads the format
        renderer.render(0, 0); // reads, decodes and posts the sample
        // Until the main looper runs, the posted metadata has not reached received, and the size
        // check would see 0.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // The first entry of the first Metadata is the decoded TIT2 frame.
        TextInformationFrame title = (TextInformationFrame) received.get(0).get(0);
        assertEquals("TIT2", title.id);
        assertEquals("Drive Time", title.values.get(0));
    }
}
