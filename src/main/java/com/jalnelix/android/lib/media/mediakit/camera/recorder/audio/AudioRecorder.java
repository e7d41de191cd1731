/*
 * Records microphone PCM on its own thread, changes its speed with AudioTranscoder and encodes it
 * to AAC with AacEncoder, handing the format and the packets to a MediaEncoderListener. start
 * launches run. pause and stop only set flags under the instance lock, and the loop sees them
 * through isRecording, flushes the transcoder and queues end of stream. From run the listener gets
 * onStart, then onOutputBuffer for each packet, and ends with onPause, onStop, onRelease or
 * onError. The encoder's output format reaches the listener through onFormatChanged.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaEncoder;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.AacEncoder;
import com.jalnelix.android.lib.media.mediakit.v2.codec.CodecCallbacks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;

public class AudioRecorder implements AudioSource, CodecCallbacks.OutputFormatListener, Runnable {

  /**
   * Audio sources, tried in order
   */
  private static final int[] AUDIO_SOURCES = new int[]{
      MediaRecorder.AudioSource.MIC,
      MediaRecorder.AudioSource.DEFAULT,
      MediaRecorder.AudioSource.CAMCORDER,
      MediaRecorder.AudioSource.VOICE_COMMUNICATION,
      MediaRecorder.AudioSource.VOICE_RECOGNITION
  };
  private final int sampleRate;
  private final int channelMask; // AudioFormat.CHANNEL_IN_MONO(单声道麦噶风), AudioFormat.CHANNEL_IN_STEREO(多声道)
  private final int encoding; // AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT
  private final float speed;
  /**
   * Derived from channelMask. With bitDepth it sizes the encoder input buffers, sets the bit rate
   * and turns byte counts into timestamps.
   */
  private final int channelCount;
  private final int bitDepth;
  private boolean started = false;
  private boolean finished = false;
  private boolean paused = false;
  private boolean stopped = false;
  private boolean capturing = false;
  private MediaEncoder.MediaEncoderListener listener;

  // 音频流采集, 编码
  public AudioRecorder() {
    this(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 1f);
  }

  public AudioRecorder(float speed) {
    this(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, speed);
  }

  /**
   * Only ENCODING_PCM_16BIT works end to end: any other encoding makes AudioTranscoder.configure
   * throw inside run, and that is reported through onError.
   */
  public AudioRecorder(int sampleRate, int channelMask, int encoding, float speed) {
    this.sampleRate = sampleRate;
    this.channelMask = channelMask;
    this.encoding = encoding;
    this.speed = speed;
    this.channelCount = MediaFormatUtils.getChannelCount(channelMask);
    this.bitDepth = MediaFormatUtils.getAudioSampleBit(encoding);
  }

  @Override
  public synchronized void start() {
    // Runs once per instance: the capture thread leaves finished true, so a later start does
    // nothing.
    if (finished || started) {
      return;
    }
    started = true;

    Thread thread = new Thread(this);
    thread.start();
  }

  @Override
  public synchronized void pause() {
    if (!isRecording()) {
      return;
    }
    // A pause ends capture like stop. It differs only in the final callback, onPause, which
    // makes the muxer save the file.
    paused = true;
    finished = true;
    notifyAll();
  }

  @Override
  public synchronized void stop() {
    if (!isRecording()) {
      return;
    }
    finished = stopped = true;
    notifyAll();
  }

  @Override
  public synchronized boolean isRecording() {
    return started && !finished;
  }

  @Override
  public void run() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); // 设置线程优先级
    AudioRecord audioRecord = null;
    AacEncoder encoder = null;
    try {
      // Sent before the microphone is opened, so onStart arrives even when capture later fails.
      if (listener != null) {
        listener.onStart(this);
      }
      // Used both as the AudioRecord buffer size and as the size of each read, so one read fills
      // the direct buffer allocated below.
      int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding);
      for (int source : AUDIO_SOURCES) {
        try {
          // A record that constructs but is not STATE_INITIALIZED is released and the next source
          // is tried. A throwing constructor also moves on to the next source.
          audioRecord = new AudioRecord(source, sampleRate, channelMask, encoding, minBufferSize);
          if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
          }
        } catch (final Exception e) {
          audioRecord = null;
        }
        if (audioRecord != null) break;
      }
      if (audioRecord == null) {
        // Reached only when every source failed; the catch below turns it into onError.
        throw new IllegalStateException("audio recorder  need permission");
      }

      audioRecord.startRecording();
      final AudioTranscoder transcoder = new AudioTranscoder();
      transcoder.setSpeed(speed);
      transcoder.configure(sampleRate, channelCount, encoding);
      transcoder.setTargetSampleRate(sampleRate);
      transcoder.start();
      // the number of bytes in a buffer delivered by the AAC codec
      int buffer_size = 1024 * channelCount * bitDepth / 8;

      // config codec
      MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
      format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      format.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding);
      format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
      // Raw PCM bit rate. At 44100 Hz stereo 16-bit it is 44100 * 2 * 16 = 1411200 bits per
      // second.
      format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * channelCount * bitDepth);
      // buffer_size for stereo 16-bit is 1024 * 2 * 16 / 8 = 4096 bytes, so each queued input
      // buffer holds 1024 sample frames.
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, buffer_size);

      encoder = new AacEncoder();
      encoder.setInputFormat(format);
      encoder.setOutputFormatListener(this);
      encoder.prepare();
      ByteBuffer buffer = ByteBuffer.allocateDirect(minBufferSize).order(ByteOrder.nativeOrder());
      long timeUs = 0;
      long inputBytes = 0;
      boolean eof = false;
      while (true) {
        if (isRecording()) {
          // read audio data from internal mic
          if (audioRecord.read(buffer, minBufferSize) >= 0) {
            // The ByteBuffer read leaves the position unchanged. clear sets position 0 and limit
            // to capacity, so write consumes the buffer from its start.
            buffer.clear();
            transcoder.write(buffer);
          }
        } else if (!eof) {
          audioRecord.stop();
          transcoder.flush();
          eof = true;
        }

        // 数据填充编码器
        Queue<Integer> inputs = encoder.getAvailableInputIndices();
        int inputCount;
        // feedInput is called until the index queue size stops changing, so every input index
        // available right now is collected.
        do {
          inputCount = inputs.size();
          encoder.feedInput();
        } while (inputCount != inputs.size());
        while (inputs.size() > 0) {
          Integer input = inputs.element();
          ByteBuffer dstBuf = encoder.getInputBuffer(input);
          MediaCodec.BufferInfo dstBufInfo = encoder.getInputBufferInfo(input);
          // Only whole buffer_size chunks are queued. A shorter remainder waits for more audio,
          // but once eof is set it is not sent and the buffer goes out flagged END_OF_STREAM.
          if (transcoder.getBufferSize() >= buffer_size) {
            dstBufInfo.size = buffer_size;
            dstBufInfo.presentationTimeUs = timeUs;
            inputBytes += buffer_size;
            transcoder.read(dstBuf, dstBufInfo.offset, dstBufInfo.size);
            encoder.queueInputBuffer(input);
            // Timestamp of the next chunk, from the bytes queued so far. After one stereo 16-bit
            // chunk at 44100 Hz: 4096 / 2 / 16 * 8 = 1024 frames, and 1024 * 1000000 / 44100 =
            // 23219 microseconds.
            timeUs = inputBytes / channelCount / bitDepth * 8 * 1000000L / sampleRate;
          } else {
            if (eof) {
              dstBufInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
              encoder.queueInputBuffer(input);
            }
            break;
          }
        }

        // 编码数据输出
        Queue<Integer> outputs = encoder.getAvailableOutputIndices();
        int outputCount;
        do {
          outputCount = outputs.size();
          encoder.drainOutput();
        } while (outputCount != outputs.size());
        while (outputs.size() > 0) {
          Integer output = outputs.element();
          ByteBuffer byteBuffer = encoder.getOutputBuffer(output);
          MediaCodec.BufferInfo bufferInfo = encoder.getOutputBufferInfo(output);
          // Position and limit frame the encoded bytes, so the listener sees only this packet.
          byteBuffer.position(bufferInfo.offset);
          byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
          if (listener != null) {
            listener.onOutputBuffer(this, byteBuffer, bufferInfo);
          }
          encoder.releaseOutputBuffer(output);
        }

        // 停止: 编码器状态为 8 时通知并退出
        if (encoder.getState() == 8) {
          if (listener != null) {
            // Pause saves the file through onPause, stop cancels through onStop, and any other
            // end releases through onRelease.
            if (paused) {
              // timeUs is the time after the last queued chunk, which the muxer uses for the saved
              // duration.
              listener.onPause(this, timeUs);
            } else if (stopped) {
              listener.onStop(this);
            } else {
              listener.onRelease(this);
            }
          }
          break;
        }

      }
    } catch (final Exception ex) {
      if (listener != null) {
        listener.onError(this, ex);
      }
    } finally {
      if (audioRecord != null) {
        audioRecord.stop();
        audioRecord.release();
      }
      if (encoder != null) {
        encoder.release();
      }
      // finished stays true, so this instance never records again. notifyAll wakes any thread
      // waiting on it.
      synchronized (this) {
        finished = true;
        started = capturing = paused = stopped = false;
        notifyAll();
      }
    }
  }

  /**
   * Forwards the encoder's output format so the muxer can add its track before any packet is
   * written.
   */
  @Override
  public void onFormatChanged(MediaFormat format) {
    if (listener != null) {
      listener.onOutputFormat(this, format);
    }
  }

  @Override
  public void setListener(MediaEncoder.MediaEncoderListener listener) {
    this.listener = listener;
  }
}
