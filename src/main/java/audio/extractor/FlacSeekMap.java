/*
 * Maps a playback time to one or two byte positions in a FLAC stream using its seek table, adding
 * audioDataOffset to each table offset.
 */
package audio.extractor;

import androidx.media3.common.C;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

public final class FlacSeekMap implements SeekMap {

  private final FlacStreamInfo streamInfo;
  private final long audioDataOffset;

  public FlacSeekMap(FlacStreamInfo streamInfo, long audioDataOffset) {
    this.streamInfo = streamInfo;
    this.audioDataOffset = audioDataOffset;
  }

  @Override
  public boolean isSeekable() {
    return true;
  }

  @Override
  public SeekPoints getSeekPoints(long timeUs) {
    // Throws if the stream info has no seek table, so this map is usable only after one is
    // attached.
    Assertions.checkStateNotNull(streamInfo.seekTable);
    FlacStreamInfo.SeekTable seekTable = streamInfo.seekTable;
    long[] segmentTimesUs = seekTable.timesUs;
    long[] segmentOffsets = seekTable.byteOffsets;
    long targetSampleNumber = streamInfo.timeUsToSampleIndex(timeUs);
    // The timesUs entries are compared with a sample number and passed to buildSeekPoint as sample
    // numbers. At 44100 Hz, 1000000 microseconds gives sample 44100; with entries 0, 40960 and
    // 81920 the floor index is 1, giving points at 928798 and 1857596 microseconds.
    int index = Util.binarySearchFloor(
        segmentTimesUs, targetSampleNumber, true, false);
    SeekPoint seekPoint = buildSeekPoint(index == -1 ? 0 : segmentTimesUs[index],
        index == -1 ? 0 : segmentOffsets[index]);
    // An exact hit or the last entry yields one point; an empty table gives index -1, which equals
    // length - 1, so one point at the data start.
    if (seekPoint.timeUs == timeUs || index == segmentTimesUs.length - 1) {
      return new SeekPoints(seekPoint);
    } else {
      SeekPoint nextSeekPoint =
          buildSeekPoint(segmentTimesUs[index + 1], segmentOffsets[index + 1]);
      return new SeekPoints(seekPoint, nextSeekPoint);
    }
  }

  @Override
  public long getDurationUs() {
    return streamInfo.getDurationUs();
  }

  private SeekPoint buildSeekPoint(long sampleNumber, long offset) {
    long timeUs = (sampleNumber * C.MICROS_PER_SECOND) / streamInfo.sampleRate;
    return new SeekPoint(timeUs, audioDataOffset + offset);
  }

}
