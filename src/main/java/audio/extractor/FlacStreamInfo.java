package audio.extractor;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.VorbisUtil;

import java.util.Collections;
import java.util.List;

/**
 * Parsed stream header fields. Instances are immutable, and the with* methods return modified
 * copies.
 */
public final class FlacStreamInfo {

  public static class SeekTable {
    public final long[] timesUs;
    public final long[] byteOffsets;

    public SeekTable(long[] timesUs, long[] byteOffsets) {
      this.timesUs = timesUs;
      this.byteOffsets = byteOffsets;
    }
  }

  private final Metadata metadata;
  public final int minBlockSize;
  public final int maxBlockSize;
  public final int minFrameSize;
  public final int maxFrameSize;
  public final int sampleRate;
  public final int sampleRateCode;
  public final int channelCount;
  public final int bitsPerSample;
  public final int bitsPerSampleCode;
  public final long totalSamples;
  public final SeekTable seekTable;

  public FlacStreamInfo(byte[] data, int streamMarkerAndInfoBlockSize) {
    ParsableBitArray scratchBits = new ParsableBitArray(data);
    // Skips the marker and block header, then reads fields of 16, 16, 24, 24, 20, 3, 5 and 36 bits
    // in that order.
    scratchBits.setPosition(streamMarkerAndInfoBlockSize * 8);
    minBlockSize = scratchBits.readBits(16);
    maxBlockSize = scratchBits.readBits(16);
    minFrameSize = scratchBits.readBits(24);
    maxFrameSize = scratchBits.readBits(24);
    sampleRate = scratchBits.readBits(20);
    sampleRateCode = toSampleRateCode(sampleRate);
    // Channel count and bit depth are stored minus one. For example, the 3-bit field gives 1 to 8
    // channels.
    channelCount = scratchBits.readBits(3) + 1;
    bitsPerSample = scratchBits.readBits(5) + 1;
    bitsPerSampleCode = toBitDepthCode(bitsPerSample);
    // The 36-bit sample count needs a long.
    totalSamples = scratchBits.readBitsToLong(36);
    seekTable = null;
    metadata = null;
  }

  /**
   * Bit depths not listed map to -1.
   */
  private static int toBitDepthCode(int bitsPerSample) {
    switch (bitsPerSample) {
      case 8:
        return 1;
      case 12:
        return 2;
      case 16:
        return 4;
      case 20:
        return 5;
      case 24:
        return 6;
      case 32:
        return 7;
      default:
        return -1;
    }
  }

  /**
   * Sample rates not listed map to -1.
   */
  private static int toSampleRateCode(int sampleRate) {
    switch (sampleRate) {
      case 88200:
        return 1;
      case 176400:
        return 2;
      case 192000:
        return 3;
      case 8000:
        return 4;
      case 16000:
        return 5;
      case 22050:
        return 6;
      case 24000:
        return 7;
      case 32000:
        return 8;
      case 44100:
        return 9;
      case 48000:
        return 10;
      case 96000:
        return 11;
      default:
        return -1;
    }
  }

  /**
   * Adds Vorbis comment entries after any existing metadata. The seek table is kept.
   */
  public FlacStreamInfo withMetadataEntries(List vorbisCommentEntries) {
    return new FlacStreamInfo(minBlockSize, maxBlockSize, minFrameSize, maxFrameSize, sampleRate,
        channelCount, bitsPerSample, totalSamples, seekTable, mergeMetadata(VorbisUtil.parseVorbisComments(vorbisCommentEntries)));
  }

  public FlacStreamInfo withSeekTable(SeekTable seekTable) {
    return new FlacStreamInfo(minBlockSize, maxBlockSize, minFrameSize, maxFrameSize, sampleRate,
        channelCount, bitsPerSample, totalSamples, seekTable, metadata);
  }

  /**
   * Adds picture frames, each already a metadata entry, after any existing metadata. The seek table
   * is kept.
   */
  public FlacStreamInfo withMetadataFromList(List pictureFrames) {
    return new FlacStreamInfo(minBlockSize, maxBlockSize, minFrameSize, maxFrameSize, sampleRate,
        channelCount, bitsPerSample, totalSamples, seekTable, mergeMetadata(new Metadata(pictureFrames)));
  }

  public long getApproxBytesPerFrame() {
    // With a known max frame size, the estimate is the midpoint plus one: min 100 and max 300 give
    // 201. Otherwise it is block samples × channels × bits / 8 + 64: 4096 × 2 × 16 / 8 + 64 =
    // 16448.
    return maxFrameSize > 0 ? ((maxFrameSize + minFrameSize) / 2 + 1) :
        ((long) (minBlockSize == maxBlockSize && minBlockSize > 0 ? minBlockSize : 4096)
            * channelCount * bitsPerSample / 8 + 64);
  }

  public long getDurationUs() {
    // A total of 0 means unknown and returns the sentinel. For example, 441000 samples at 44100 Hz
    // give 10,000,000 us.
    return totalSamples == 0 ? C.TIME_UNSET : totalSamples * C.MICROS_PER_SECOND / sampleRate;
  }

  public Format createFormat(byte[] streamMarkerAndInfoBlock, Metadata metadata) {
    // Mutates the caller's array. It sets the last-metadata-block flag on the block header byte
    // that follows the 4-byte marker.
    streamMarkerAndInfoBlock[4] = -128;
    // A max frame size of 0 means unknown and is passed on as Format.NO_VALUE.
    int maxInputSize = maxFrameSize > 0 ? maxFrameSize : Format.NO_VALUE;
    return new Format.Builder()
        .setSampleMimeType(MimeTypes.AUDIO_FLAC)
        .setMaxInputSize(maxInputSize)
        .setChannelCount(channelCount)
        .setSampleRate(sampleRate)
        .setPcmEncoding(Util.getPcmEncoding(bitsPerSample))
        .setInitializationData(Collections.singletonList(streamMarkerAndInfoBlock))
        .setMetadata(mergeMetadata(metadata))
        .build();
  }

  public Metadata mergeMetadata(Metadata metadata) {
    // Existing metadata comes first and the argument is appended. With no existing metadata, the
    // argument is returned as it is.
    return this.metadata == null ? metadata : this.metadata.copyWithAppendedEntriesFrom(metadata);
  }

  public long timeUsToSampleIndex(long timeUs) {
    // Clamped to [0, totalSamples - 1]. For example, 1,500,000 us at 48000 Hz gives sample 72000.
    return Util.constrainValue((timeUs * sampleRate) / C.MICROS_PER_SECOND, /* min= */ 0,
        /* max= */ totalSamples - 1);
  }

  /**
   * @param minBlockSize The minimum block size of the FLAC stream.
   * @param maxBlockSize The maximum block size of the FLAC stream.
   * @param minFrameSize The minimum frame size of the FLAC stream.
   * @param maxFrameSize The maximum frame size of the FLAC stream.
   * @param sampleRate The sample rate of the FLAC stream.
   * @param channels The number of channels of the FLAC stream.
   * @param bitsPerSample The number of bits per sample of the FLAC stream.
   * @param totalSamples The total samples of the FLAC stream.
   * @param seekTable The seek table of the FLAC stream.
   * @param vorbisComments The metadata of the FLAC stream.
   */
  private FlacStreamInfo(
      int minBlockSize,
      int maxBlockSize,
      int minFrameSize,
      int maxFrameSize,
      int sampleRate,
      int channels,
      int bitsPerSample,
      long totalSamples,
      SeekTable seekTable,
      Metadata vorbisComments) {
    this.minBlockSize = minBlockSize;
    this.maxBlockSize = maxBlockSize;
    this.minFrameSize = minFrameSize;
    this.maxFrameSize = maxFrameSize;
    this.sampleRate = sampleRate;
    // The derived codes are always recomputed from the raw values, never copied.
    this.sampleRateCode = toSampleRateCode(sampleRate);
    this.channelCount = channels;
    this.bitsPerSample = bitsPerSample;
    this.bitsPerSampleCode = toBitDepthCode(bitsPerSample);
    this.totalSamples = totalSamples;
    this.seekTable = seekTable;
    this.metadata = vorbisComments;
  }

}
