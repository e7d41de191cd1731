/*
 * Changes the speed of 16-bit PCM by passing it through a TempoStretcher, and reports the buffered
 * output in bytes. Calls go in order: configure, then start, which builds the stretcher from the
 * current speed, pitch and rates. After that come write, getBufferSize and read in any mix, and
 * flush once input ends.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 音频转码: 可调节速度
 */
public final class AudioTranscoder {

  private ByteBuffer buffer = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());
  private TempoStretcher stretcher;
  private long inputBytes;
  private long outputBytes;
  private boolean stopped;
  private float speed = 1f;  // 速度倍数 : 0.1f ~ 8f
  private float pitch = 1f; // 音调倍数
  private int channels = -1;
  private int sampleRate = -1;
  private int outputSampleRate = -1;
  private int targetSampleRate = -1;

  public float setSpeed(float speed) {
    // Clamped to 0.1..8; setSpeed(10) stores and returns 8.
    this.speed = clamp(speed, 0.1f, 8);
    return this.speed;
  }

  /**
   * Read only inside configure, so it changes the output rate only when set before that call.
   */
  public void setTargetSampleRate(int targetSampleRate) {
    this.targetSampleRate = targetSampleRate;
  }

  /**
   * Returns true when the input rate, channel count or output rate differs from the stored values.
   * The -1 defaults make a first call with real values return true.
   */
  public boolean configure(int sampleRate, int channels, int encoding) throws UnhandledFormatException {
    if (encoding != android.media.AudioFormat.ENCODING_PCM_16BIT) {
      throw new UnhandledFormatException(sampleRate, channels, encoding);
    }
    // 未设置时沿用输入采样率
    int outSampleRate = targetSampleRate == -1 ? sampleRate : targetSampleRate;
    if (this.sampleRate != sampleRate || this.channels != channels || this.outputSampleRate != outSampleRate) {
      this.sampleRate = sampleRate;
      this.channels = channels;
      this.outputSampleRate = outSampleRate;
      return true;
    }
    return false;
  }

  /**
   * buffer写入剩余字节
   */
  public void write(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) {
      return;
    }
    // The short view covers the bytes from the position to the limit. remaining is counted in
    // bytes but handed over as remaining / 2 samples.
    ShortBuffer shortBuffer = buffer.asShortBuffer();
    int remaining = buffer.remaining();
    inputBytes += remaining;
    stretcher.write(shortBuffer);
    buffer.position(buffer.position() + remaining);
  }

  /**
   * 返回可读取的字节数
   */
  public int getBufferSize() {
    if (stretcher == null) {
      return 0;
    } else {
      // Two bytes per sample per channel: an output count of 1024 with 2 channels gives 4096
      // bytes.
      return stretcher.getOutputCount() * channels * 2; // 16bit, 2byte
    }
  }

  public void flush() {
    stretcher.flush();
    stopped = true;
  }

  public boolean read(ByteBuffer buffer, int offset, int bytesWanted) {
    if (buffer == null) {
      return false;
    }
    // Refuses partial reads, so a caller gets either exactly bytesWanted bytes or false.
    if (bytesWanted > getBufferSize()) {
      return false;
    }
    if (stretcher == null) {
      return false;
    }
    buffer.position(offset);
    buffer.limit(offset + bytesWanted);
    outputBytes += bytesWanted;  // record position
    ShortBuffer shortBuffer = buffer.asShortBuffer();
    stretcher.read(shortBuffer);
    // Writing through the short view does not move the byte buffer, so position and limit are set
    // again to frame the filled bytes.
    buffer.position(offset);
    buffer.limit(offset + bytesWanted);
    return true;
  }

  /**
   * Must run after configure and before write, read or flush, which all use stretcher.
   */
  public void start() {
    // Speed, pitch and rates are copied into the stretcher here, so later changes take effect only
    // when start runs again.
    this.stretcher = new TempoStretcher(sampleRate, channels, speed, pitch, outputSampleRate);
    this.inputBytes = 0;
    this.outputBytes = 0;
    this.stopped = false;
  }

  final class UnhandledFormatException extends Exception {

    public UnhandledFormatException(int sampleRateHz, int channelCount, int encoding) {
      super("Unhandled format: " + sampleRateHz + " Hz, " + channelCount + " channels in encoding " + encoding);
    }
  }

  private static float clamp(float f, float min, float max) {
    return Math.max(min, Math.min(f, max));
  }


}
