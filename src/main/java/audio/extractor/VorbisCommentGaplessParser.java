/*
 * Finds an encoder gapless comment among metadata entries and copies the delay and padding parsed
 * from its hex text into two public fields, which hasGaplessInfo then checks.
 */
package audio.extractor;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.metadata.id3.CommentFrame;
import androidx.media3.extractor.metadata.id3.InternalFrame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VorbisCommentGaplessParser {
    /**
     * -1 means not yet found; a successful parse sets both fields together.
     */
    public int encoderDelay = -1;
    public int encoderPadding = -1;
    /**
     * With find, the ^ anchor still requires a match at the string's start: a space, eight skipped
     * hex digits, then two captured eight-digit groups; any text after them is ignored.
     */
    private static final Pattern iTunSmpbPattern = Pattern.compile("^ [0-9a-fA-F]{8} ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8})");

    /**
     * Stops at the first entry that parses, and later entries are ignored. A CommentFrame must have
     * description "iTunSMPB", and an InternalFrame needs domain "com.apple.iTunes" and description "iTunSMPB".
     */
    public boolean readGaplessFromMetadata(Metadata metadata) {
        for (int i = 0; i < metadata.length(); ++i) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof CommentFrame) {
                CommentFrame commentFrame = (CommentFrame) entry;
                if ("iTunSMPB".equals(commentFrame.description) && parseGaplessComment(commentFrame.text)) {
                    return true;
                }
            } else if (entry instanceof InternalFrame) {
                InternalFrame internalFrame = (InternalFrame) entry;
                if ("com.apple.iTunes".equals(internalFrame.domain) && "iTunSMPB".equals(internalFrame.description) && this.parseGaplessComment(internalFrame.text)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasGaplessInfo() {
        return this.encoderDelay != -1 && this.encoderPadding != -1;
    }

    private boolean parseGaplessComment(String data) {
        Matcher matcher = iTunSmpbPattern.matcher(data);
        if (matcher.find()) {
            try {
                // For example " 00000000 00000210 00000A5C" gives delay 528 and padding 2652.
                // Eight hex digits above 7FFFFFFF overflow int and throw NumberFormatException,
                // which is caught, so parsing fails.
                int delay = Integer.parseInt(Util.castNonNull(matcher.group(1)), 16);
                int padding = Integer.parseInt(Util.castNonNull(matcher.group(2)), 16);
                // A zero delay together with zero padding counts as no gapless data: the fields
                // stay unchanged and the search moves to the next entry.
                if (delay > 0 || padding > 0) {
                    this.encoderDelay = delay;
                    this.encoderPadding = padding;
                    return true;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }
}
