/*
 * Combines the packets of several MediaEncoders into one MP4. MediaMuxer writes it to a temporary
 * path, and it is moved to path when saved. start, pause and stop only forward to the encoders,
 * and each encoder's thread calls back. state moves from 0 (accepting encoders) to 1 (first
 * onStart), then 2 (every encoder has a track and the muxer started), then 3 (ended).
 * onOutputBuffer and onPause wait on the instance lock until the other encoders catch up.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaEncoder;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MuxerRecorder implements MediaEncoder.MediaEncoderListener, Muxer {

  private final String path;
  private List<MediaEncoder> encoders = new CopyOnWriteArrayList<>();
  private String tempPath;
  private MediaMuxer muxer;

  /**
   * Holds one MediaMuxer track per encoder. Its size reaching encoders.size() starts the muxer,
   * and removals on pause count down to saving.
   */
  private Map<MediaEncoder, Integer> trackIndexes = new HashMap<>();
  private MuxerListener listener;
  private long lastTimeUs = 0;
  // start 已启动 running 已开始 finished 已结束
  private int state = 0;
  /**
   * An IOException from construction is kept here and rethrown as a RuntimeException on the first
   * onStart.
   */
  private Exception error;

  public MuxerRecorder(String path) {
    this.path = path;
    try {
      tempPath = FileUtils.createTempPath(path);
      muxer = new MediaMuxer(tempPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    } catch (IOException ex) {
      this.error = ex;
    }
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public void addEncoder(MediaEncoder encoder) {
    if (encoder == null) {
      return;
    }
    synchronized (this) {
      // Encoders are accepted only in state 0; later calls are ignored.
      if (state == 0) {
        ListUtils.add(encoders, encoder);
        encoder.setListener(this);
        notifyAll();
      }
    }
  }

  @Override
  public synchronized void start() {
    for (MediaEncoder encoder : encoders) {
      encoder.start();
    }
  }

  @Override
  public synchronized void pause() {
    for (MediaEncoder encoder : encoders) {
      encoder.pause();
    }
  }

  @Override
  public synchronized void stop() {
    for (MediaEncoder encoder : encoders) {
      encoder.stop();
    }
  }

  @Override
  public synchronized boolean isRecording() {
    return state == 1 || state == 2;
  }

  @Override
  public void onStart(MediaEncoder encoder) {
    if (error != null) {
      throw new RuntimeException(error);
    }
    synchronized (this) {
      // Only the first encoder to start moves state to 1 and fires onMuxerStarted.
      if (state == 0) {
        state = 1;
        if (listener != null) {
          listener.onMuxerStarted(this);
        }
        notifyAll();
      }
    }
  }

  @Override
  public void onOutputFormat(MediaEncoder encoder, MediaFormat format) {
    synchronized (this) {
      // Each encoder adds one track, and only in state 1 or 2. A format that arrives after the end
      // is ignored.
      if (!trackIndexes.containsKey(encoder) && isRecording()) {
        int trackIndex = muxer.addTrack(format);
        if (trackIndex < 0) {
          throw new IllegalStateException("mux track Index <0");
        }
        trackIndexes.put(encoder, trackIndex);
        notifyAll();
      }
    }
  }

  @Override
  public void onOutputBuffer(MediaEncoder encoder, ByteBuffer data, MediaCodec.BufferInfo info) {
    LogUtils.verbose(encoder.getClass().getSimpleName() + " timeUs: " + info.presentationTimeUs);
    Integer trackIndex;
    synchronized (this) {
      // Every packet blocks here while state is 1, until all encoders have tracks, and the first
      // caller to see that starts the muxer. With audio and video, early audio packets wait for
      // the video format.
      while (state == 1) {
        if (trackIndexes.size() == encoders.size()) {
          muxer.start();
          state = 2;
          break;
        }
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      trackIndex = trackIndexes.get(encoder);
      // If the recording ended during the wait, the packet is dropped.
      if (state != 2) {
        trackIndex = null;
      }
      notifyAll();
    }
    if (trackIndex != null) {
      synchronized (this) {
        lastTimeUs = Math.max(lastTimeUs, info.presentationTimeUs);
        if (this.listener != null) {
          this.listener.onProgress(this, lastTimeUs);
        }
        // Checked again because the lock was released between the two blocks.
        if (state == 2) {
          muxer.writeSampleData(trackIndex, data, info);
        }
      }
    }
  }

  @Override
  public void onPause(MediaEncoder encoder, long timeUs) {
    synchronized (this) {
      // Each pausing encoder gives up its track and waits, and the one that empties the map stops
      // the muxer and saves. With two encoders, the first leaves size 1 and waits. The second
      // finalizes and sets state 3, which ends the first one's wait.
      trackIndexes.remove(encoder);
      while (state == 2) {
        if (trackIndexes.size() == 0) {
          state = 3;
          muxer.stop();
          muxer.release();

          // The saved duration is the larger of the last written timestamp and the pausing
          // encoder's timeUs.
          lastTimeUs = Math.max(lastTimeUs, timeUs);

          boolean result = FileUtils.moveFile(tempPath, path);
          if (result) {
            if (listener != null) {
              listener.onSaved(this, path, lastTimeUs); // 可以不是最后一个, 用实际生成的生成的文件时长
            }
          } else {
            if (listener != null) {
              listener.onError(this, new RuntimeException("rename file fail " + tempPath));
            }
          }
          break;
        }
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // 其他编码器未开始或未完成时
      if (isRecording()) {
        muxer.release();
      }
      state = 3;
      notifyAll();
    }
  }

  @Override
  public void onStop(MediaEncoder encoder) {
    synchronized (this) {
      trackIndexes.remove(encoder);
      // Only the first end in state 1 or 2 releases the muxer and reports; later calls find state
      // 3.
      if (isRecording()) { // 其他编码器未结束时
        muxer.release();
        if (listener != null) {
          listener.onCanceled(this);
        }
      }
      state = 3;
      notifyAll();
    }
  }

  @Override
  public void onRelease(MediaEncoder encoder) {
    synchronized (this) {
      trackIndexes.remove(encoder);
      if (isRecording()) { // 其他编码器未结束时
        muxer.release();
        if (listener != null) {
          listener.onReleased(this);
        }
      }
      state = 3;
      notifyAll();
    }
  }

  @Override
  public void onError(MediaEncoder encoder, Exception ex) {
    // Asks every encoder to end, including the failing one. AudioRecorder.stop returns at once
    // when it is not recording.
    stop(); // 编码异常, 停止所有编码器
    synchronized (this) {
      trackIndexes.remove(encoder);
      if (isRecording()) { // 其他编码器未结束时
        try {
          muxer.release();
        } catch (Exception ex2) {
          LogUtils.warn(ex2);
        }
        if (listener != null) {
          listener.onError(this, ex);
        }
      } else if (state == 0 && listener != null) {
        listener.onError(this, ex);
      }
      state = 3;
      notifyAll();
    }
  }

  @Override
  public void setListener(MuxerListener listener) {
    this.listener = listener;
  }

}
