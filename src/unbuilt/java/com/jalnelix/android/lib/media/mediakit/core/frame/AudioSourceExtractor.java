/*
 * Reads compressed samples of a source's audio track into caller buffers and fills
 * MediaCodec.BufferInfo the way decoder input expects. If the source has no audio or the extractor
 * cannot be opened, the extractor stays null: the seek and advance calls then do nothing, and
 * extractFrame reports end of stream. A caller seeks, then alternates extractFrame with advance,
 * because extractFrame reads the current sample without moving on.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.jalnelix.android.lib.media.mediakit.core.source.AudioSource;
import com.jalnelix.android.lib.media.mediakit.util.MediaExtractorUtils;

import java.nio.ByteBuffer;

class AudioSourceExtractor {
  private MediaExtractor extractor;
  private AudioSource audioSource;

  private boolean mRelease = false;

  AudioSourceExtractor(AudioSource audioSource) {
    this.audioSource = audioSource;
    if (audioSource.hasAudio()) {
      try {
        extractor = new MediaExtractor();
        MediaExtractorUtils.setDataSource(extractor, audioSource.getData());
        extractor.selectTrack(audioSource.getAudioTrack());
      } catch (Exception e) {
        if (extractor != null) {
          extractor.release();
          extractor = null;
        }
      }
    }
  }

  public void seekToPreSync(long time) {
    if (extractor == null) {
      return;
    }
    // Times arrive in milliseconds and MediaExtractor takes microseconds, so 1500 becomes
    // 1,500,000.
    extractor.seekTo(1000 * time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
  }

  public void seekToNextSync(long time) {
    if (extractor == null) {
      return;
    }
    extractor.seekTo(1000 * time, MediaExtractor.SEEK_TO_NEXT_SYNC);
  }

  public void seekToCloseSync(long time) {
    if (extractor == null) {
      return;
    }
    extractor.seekTo(1000 * time, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
  }

  public void advance() {
    if (extractor == null) {
      return;
    }
    extractor.advance();
  }

  public void extractFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
    if (buffer == null || bufferInfo == null) {
      return;
    }
    if (mRelease || extractor == null) {
      // After release, or when there is no extractor, the info describes an empty end-of-stream
      // sample.
      bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
      bufferInfo.size = 0;
      bufferInfo.offset = 0;
      bufferInfo.presentationTimeUs = 0;
      return;
    }
    bufferInfo.offset = 0;
    // The sample is read at offset 0 with the whole capacity available, whatever the buffer's
    // earlier position and limit.
    buffer.position(0);
    buffer.limit(buffer.capacity());
    int sampleSize = extractor.readSampleData(buffer, 0);
    long timeUs = extractor.getSampleTime();
    int sampleFlags = extractor.getSampleFlags();
    int flags = 0;
    // Only an exact match of the sample flag is mapped; any other value leaves flags at 0.
    if (sampleFlags == MediaExtractor.SAMPLE_FLAG_SYNC) {
      flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
    } else if (sampleFlags == MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) {
      flags = MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
    }
    // MediaExtractor returns -1 for size and time when no sample is left, and that becomes an
    // empty end-of-stream buffer.
    if (sampleSize == -1 || timeUs == -1) {
      flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
      sampleSize = 0;
      timeUs = 0;
    }
    bufferInfo.size = sampleSize;
    bufferInfo.flags = flags;
    bufferInfo.presentationTimeUs = timeUs;
  }

  public final void release() {
    if (mRelease) {
      return;
    }
    mRelease = true;
    if (extractor != null) {
      extractor.release();
      extractor = null;
    }
  }

  public boolean isRelease() {
    return mRelease;
  }
}
