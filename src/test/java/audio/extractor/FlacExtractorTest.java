/*
 * Tests the FLAC extractor's pieces one by one: parsing a STREAMINFO block into stream parameters
 * and a media3 Format, a seek map built from a seek table, gapless delay and padding read from an
 * iTunSMPB comment, and Vorbis comments turned into metadata entries. streamInfo() builds the
 * block bit by bit and feeds three of the tests, each of which parses it anew.
 */
package audio.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.metadata.id3.CommentFrame;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlacExtractorTest {

    /** "fLaC", a block header, then STREAMINFO: 4096/4096 block, 100/300 frame, 44.1 kHz, 2 ch, 16 bit, 441000 samples. */
    static byte[] streamInfo() {
        // Each pair is a value and its width in bits, in STREAMINFO order; channels and bits per
        // sample are stored minus one, so 1 gives 2 channels and 15 gives 16 bits. The widths add
        // up to 144 bits, 18 bytes, and the other 16 of the block's 34 bytes stay zero.
        long[][] fields = {{4096, 16}, {4096, 16}, {100, 24}, {300, 24}, {44100, 20}, {1, 3}, {15, 5}, {441000, 36}};
        // Fields start at bit 64, after 8 leading bytes that the loop leaves as they are; the
        // tests skip them by passing offset 8.
        byte[] data = new byte[8 + 34];
        int bit = 64;
        for (long[] field : fields) {
            for (int i = (int) field[1] - 1; i >= 0; i--, bit++) {
                if (((field[0] >> i) & 1) != 0) {
                    // Bits go in most significant first: bit / 8 picks the byte and 0x80 >> (bit %
                    // 8) the bit inside it.
                    data[bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
        return data;
    }

    @Test
    public void streamInfoIsParsedIntoAFormat() {
        FlacStreamInfo info = new FlacStreamInfo(streamInfo(), 8);
        assertEquals(44100, info.sampleRate);
        assertEquals(2, info.channelCount);
        assertEquals(16, info.bitsPerSample);
        // 441000 samples at 44100 Hz make 10 s, that is 10,000,000 µs.
        assertEquals(10_000_000L, info.getDurationUs());
        assertEquals(201, info.getApproxBytesPerFrame());
        Format format = info.createFormat(streamInfo(), null);
        assertEquals("audio/flac", format.sampleMimeType);
        // The maximum input size equals the block's 300-byte maximum frame size.
        assertEquals(300, format.maxInputSize);
        assertEquals(2, format.channelCount);
    }

    @Test
    public void seekTableGivesThePointsAroundTheTarget() {
        // The sample numbers 0, 44100 and 88200 are 0 s, 1 s and 2 s at 44.1 kHz, at byte offsets
        // 0, 1000 and 2000.
        FlacStreamInfo info = new FlacStreamInfo(streamInfo(), 8).withSeekTable(
                new FlacStreamInfo.SeekTable(new long[] {0, 44100, 88200}, new long[] {0, 1000, 2000}));
        // The asserted positions 1500 and 2500 are the table offsets 1000 and 2000 plus this 500.
        FlacSeekMap seekMap = new FlacSeekMap(info, 500);
        // 1.5 s lies between the points at 1 s and 2 s, so the points on either side come back.
        SeekMap.SeekPoints between = seekMap.getSeekPoints(1_500_000);
        assertEquals(1_000_000, between.first.timeUs);
        assertEquals(1500, between.first.position);
        assertEquals(2_000_000, between.second.timeUs);
        assertEquals(2500, between.second.position);
        SeekMap.SeekPoints exact = seekMap.getSeekPoints(2_000_000);
        // A target that hits a table point exactly gives that point twice.
        assertEquals(exact.first, exact.second);
        assertEquals(10_000_000L, seekMap.getDurationUs());
    }

    @Test
    public void gaplessDelayAndPaddingAreReadFromTheITunesComment() {
        VorbisCommentGaplessParser parser = new VorbisCommentGaplessParser();
        // The comment's description must be iTunSMPB; the same values under "other" yield nothing.
        assertFalse(parser.readGaplessFromMetadata(new Metadata(new CommentFrame("eng", "other", " 00000000 00000210 00000A60"))));
        assertTrue(parser.readGaplessFromMetadata(new Metadata(
                new CommentFrame("eng", "iTunSMPB", " 00000000 00000210 00000A60 0000000000ABCDEF"))));
        // The second and third hex fields become the delay and the padding.
        assertEquals(0x210, parser.encoderDelay);
        assertEquals(0xA60, parser.encoderPadding);
        assertTrue(parser.hasGaplessInfo());
    }

    @Test
    public void vorbisCommentsAreParsedIntoMetadataEntries() {
        // A "KEY=value" string is split at the '=' into the comment's key and value.
        Metadata metadata = new FlacStreamInfo(streamInfo(), 8)
                .withMetadataEntries(Collections.singletonList("TITLE=Morning Show"))
                .createFormat(streamInfo(), null).metadata;
        VorbisComment comment = (VorbisComment) metadata.get(0);
        assertEquals("TITLE", comment.key);
        assertEquals("Morning Show", comment.value);
    }
}
