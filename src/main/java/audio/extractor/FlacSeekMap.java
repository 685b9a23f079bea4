package audio.extractor;

import P0.M_2;
import P0.N_2;

/**
 * Seek map built from the stream's seek table. It always reports itself as seekable, and the seek
 * table must be present.
 */
public final class FlacSeekMap implements M_2 {

  private final FlacStreamInfo streamInfo;
  private final long audioDataOffset;

  public FlacSeekMap(FlacStreamInfo streamInfo, long audioDataOffset) {
    this.streamInfo = streamInfo;
    this.audioDataOffset = audioDataOffset;
  }

  @Override
  public boolean e() {
    return true;
  }

  @Override
  public M_2.a_2 j(long timeUs) {
    x0.a_2.h(streamInfo.seekTable);
    FlacStreamInfo.SeekTable seekTable = streamInfo.seekTable;
    long[] segmentTimesUs = seekTable.timesUs;
    long[] segmentOffsets = seekTable.byteOffsets;
    // Seek table entries are searched as sample numbers, so the target time is first converted to
    // a sample index.
    long targetSampleNumber = streamInfo.timeUsToSampleIndex(timeUs);
    int index = x0.Q_2.g(
        segmentTimesUs, targetSampleNumber, true, false);
    // Index -1 means the target lies before the first entry. Sample 0 at audioDataOffset is used
    // instead.
    N_2 seekPoint = buildSeekPoint(index == -1 ? 0 : segmentTimesUs[index],
        index == -1 ? 0 : segmentOffsets[index]);
    // An exact hit or the last entry yields a single point. Otherwise the entries on either side
    // of the target are returned.
    if (seekPoint.a == timeUs || index == segmentTimesUs.length - 1) {
      return new M_2.a_2(seekPoint);
    } else {
      N_2 nextSeekPoint =
          buildSeekPoint(segmentTimesUs[index + 1], segmentOffsets[index + 1]);
      return new M_2.a_2(seekPoint, nextSeekPoint);
    }
  }

  @Override
  public long l() {
    return streamInfo.getDurationUs();
  }

  private N_2 buildSeekPoint(long sampleNumber, long offset) {
    // Converts a sample number to microseconds. For example, sample 88200 at 44100 Hz gives
    // 2,000,000 us. The offset is relative to the start of the audio data.
    long timeUs = (sampleNumber * 1000000) / streamInfo.sampleRate;
    return new N_2(timeUs, audioDataOffset + offset);
  }

}
