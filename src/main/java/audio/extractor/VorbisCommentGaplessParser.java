package audio.extractor;

import d1.k_2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VorbisCommentGaplessParser {
    /**
     * Both values stay -1 until a matching comment parses with a delay or padding above zero.
     */
    public int encoderDelay = -1;
    public int encoderPadding = -1;
    /**
     * A leading space, one skipped 8-hex-digit field, then delay and padding as 8 hex digits each.
     */
    private static final Pattern iTunSmpbPattern = Pattern.compile("^ [0-9a-fA-F]{8} ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8})");

    /**
     * Stops at the first entry that parses, and later entries are ignored. A d1.e_2 must have c
     * equal to "iTunSMPB", and a k_2 needs b "com.apple.iTunes" and c "iTunSMPB".
     */
    public boolean readGaplessFromMetadata(u0.x_2 metadata) {
        for (int i = 0; i < metadata.e(); ++i) {
            u0.x_2.a_2 entry = metadata.d(i);
            String value;
            if (entry instanceof d1.e_2) {
                d1.e_2 commentFrame = (d1.e_2) entry;
                value = commentFrame.c;
                if ("iTunSMPB".equals(value) && parseGaplessComment(commentFrame.d)) {
                    return true;
                }
            } else if (entry instanceof k_2) {
                k_2 internalFrame = (k_2) entry;
                value = internalFrame.b;
                if ("com.apple.iTunes".equals(value) && "iTunSMPB".equals(internalFrame.c) && this.parseGaplessComment(internalFrame.d)) {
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
                // Values above 7FFFFFFF overflow int and throw. That is caught below and the entry
                // is skipped.
                int delay = Integer.parseInt((String)x0.Q_2.h(matcher.group(1)), 16);
                int padding = Integer.parseInt((String)x0.Q_2.h(matcher.group(2)), 16);
                // Delay and padding both zero count as no information and leave the fields
                // unchanged.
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
