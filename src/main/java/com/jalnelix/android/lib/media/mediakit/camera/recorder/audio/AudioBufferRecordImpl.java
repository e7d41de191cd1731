/*
 * Records microphone PCM on a dedicated thread, passes it through an AudioTranscoder set to the
 * record speed, and encodes it to AAC in fixed frames, handing each encoded chunk to the
 * BufferRecordCallBack. start() spawns the thread that runs run(); stop(), cancel() and release()
 * only set flags under the object monitor, and the loop reacts on its next pass. Once capture
 * ends, the loop stops the recorder, flushes the transcoder and keeps draining full frames into
 * the encoder. It then sends end-of-stream and reports one final callback chosen by the flags. The
 * finally block frees the recorder and encoder and resets the flags.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.BufferRecord;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.AudioEncoder;
import com.jalnelix.android.lib.media.mediakit.v2.codec.Codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;

public class AudioBufferRecordImpl implements AudioBufferRecord, Codec.OutputFormatChangeCallBack, Runnable {

    /**
     * Defaults used by the two shorter constructors: 44.1 kHz, stereo, 16-bit PCM.
     */
    private static final int SAMPLING_RATE_IN_HZ = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Tried in this order; the first source whose AudioRecord initializes is used.
     */
    private static final int[] AUDIO_SOURCES = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION};

    private static final String AUDIO_AAC_MIME_TYPE = "audio/mp4a-latm";
    /**
     * Samples per channel in one AAC frame, which fixes the byte size of each chunk given to the
     * encoder.
     */
    private static final int AUDIO_AAC_SAMPLES_PER_FRAME = 1024;

    private final int sampleRateInHz;
    private final int channelConfig;
    private final int audioFormat;
    private final float speed;
    private final int channelCount;
    private final int audioBitNum;

    /**
     * Every flag is read and written under the monitor. terminate is never cleared, so each
     * instance records at most once; stopping and releasing pick the final callback.
     */
    private boolean started = false;
    private boolean terminate = false;
    private boolean stopping = false;
    private boolean releasing = false;
    private boolean canceling = false;

    private BufferRecordCallBack recordingCallBack;

    public AudioBufferRecordImpl(float speed) {
        this(SAMPLING_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, speed);
    }

    public AudioBufferRecordImpl() {
        this(SAMPLING_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, 1f);
    }

    /**
     * channelCount and audioBitNum are derived once and feed the frame size, bit rate and
     * timestamp arithmetic in run().
     */
    public AudioBufferRecordImpl(int sampleRateInHz, int channelConfig, int audioFormat, float speed) {
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.speed = speed;
        channelCount = MediaFormatUtils.getChannelCount(channelConfig);
        audioBitNum = MediaFormatUtils.getAudioSampleBit(audioFormat);
    }

    @Override
    public synchronized void start() {
        // A second start, or a start after any stop, cancel or release, is ignored.
        if (terminate || started) {
            return;
        }
        started = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        // Acts only while recording; the loop sees isProgressing() turn false on its next pass,
        // and stopping makes the final callback onRecordSuccess.
        if (!isProgressing()) {
            return;
        }
        stopping = true;
        terminate = true;
        notifyAll();
    }

    @Override
    public synchronized void cancel() {
        if (!isProgressing()) {
            return;
        }
        terminate = true;
        // With neither stopping nor releasing set, the final callback falls through to
        // onRecordCancel.
        canceling = true;
        notifyAll();
    }

    @Override
    public synchronized void release() {
        if (!isProgressing()) {
            return;
        }
        terminate = true;
        // Makes the final callback onRecordRelease instead of success or cancel.
        releasing = true;
        notifyAll();
    }

    @Override
    public synchronized boolean isProgressing() {
        return started && !terminate;
    }

    @Override
    public void run() {
        // Runs on the thread spawned by start(), so every recording callback, including
        // onRecordStart, arrives on this thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord audioRecord = null;
        AudioEncoder audioEncoder = null;
        try {

            if (recordingCallBack != null) {
                recordingCallBack.onRecordStart(AudioBufferRecordImpl.this);
            }

            // The device minimum is used both as the AudioRecord buffer and as the size of each
            // read.
            int bufferSizeInByte = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

            for (int audioSource : AUDIO_SOURCES) {
                try {

                    // 初始化AudioRecord
                    audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInByte);
                    // An instance that fails to initialize is released before the next source is
                    // tried; a constructor exception also moves on to the next source.
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                } catch (Exception e) {
                    audioRecord = null;
                }
                if (audioRecord != null) {
                    break;
                }
            }

            // Reached when no source in AUDIO_SOURCES could be opened; the catch below turns it
            // into onRecordFail.
            if (audioRecord == null) {
                throw new IllegalStateException("audio recorder  need permission");
            }
            //开始录音
            audioRecord.startRecording();

            AudioTranscoder audioTranscoder = new AudioTranscoder();
            audioTranscoder.setSpeed(speed);
            audioTranscoder.configure(sampleRateInHz, channelCount, audioFormat);
            audioTranscoder.setTargetSampleRate(sampleRateInHz);
            audioTranscoder.start();

            // With 2 channels and 16-bit samples, this is 1024 * 2 * 16 / 8 = 4096 bytes per
            // encoder input.
            final long oneBufferSize = (AUDIO_AAC_SAMPLES_PER_FRAME * channelCount * audioBitNum / 8);
            MediaFormat outFormat = MediaFormat.createAudioFormat(AUDIO_AAC_MIME_TYPE, sampleRateInHz, channelCount);
            outFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            outFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, audioFormat);
            outFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelConfig);
            // This is the raw PCM bit rate, e.g. 44100 * 2 * 16 = 1,411,200 with the defaults and
            // 2 channels.
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, sampleRateInHz * channelCount * audioBitNum);
            outFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, (int) oneBufferSize);

            // 初始化MediaCodec
            audioEncoder = new AudioEncoder();
            audioEncoder.setInputFormat(outFormat);
            audioEncoder.setOutputFormatChangeCallBack(this);
            audioEncoder.prepare();

            ByteBuffer audioBuffer = ByteBuffer.allocateDirect(bufferSizeInByte).order(ByteOrder.nativeOrder());
            int readBytes;
            // Set once capture has ended, so the recorder stop and transcoder flush happen a
            // single time. After that the loop only moves data already held by the transcoder.
            boolean stopped = false;
            long totalByteCount = 0;
            long presentationTimeUs = 0;


            // 循环直到编码器完成
            while (true) {
                if (isProgressing()) {
                    readBytes = audioRecord.read(audioBuffer, bufferSizeInByte);// 从设备中读取数据

                    // A negative count is an AudioRecord error code, and that read is skipped.
                    if (readBytes >= 0) {
                        //AAC转码逻辑
                        ((Buffer) audioBuffer).clear();
                        audioTranscoder.write(audioBuffer);
                    }

                } else if (!stopped) {
                    // 如果 回收当前 数据
                    audioRecord.stop();
                    audioTranscoder.flush();
                    stopped = true;
                }

                Queue<Integer> inputBufferIndexQueue = audioEncoder.getInputBufferIds();
                int preCount, curCount;
                // Keeps calling dequeueInputBuffer until the queue stops growing, collecting every
                // free input slot available right now.
                do {
                    preCount = inputBufferIndexQueue.size();
                    audioEncoder.dequeueInputBuffer();
                    curCount = inputBufferIndexQueue.size();
                } while (preCount != curCount);

                while (inputBufferIndexQueue.size() > 0) {
                    // element() peeks at the head without removing it.
                    int inputBufferIndex = inputBufferIndexQueue.element();
                    ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inputBufferIndex);
                    MediaCodec.BufferInfo info = audioEncoder.getInputBufferInfo(inputBufferIndex);

                    // Only whole frames are queued, so every input except the end-of-stream marker
                    // is exactly oneBufferSize bytes.
                    if (audioTranscoder.getBufferSize() >= oneBufferSize) {

                        info.size = (int) oneBufferSize;

                        info.presentationTimeUs = presentationTimeUs;// 微秒
                        totalByteCount += oneBufferSize;
                        audioTranscoder.read(inputBuffer, info.offset, info.size);
                        audioEncoder.queueInputBuffer(inputBufferIndex);// PCM数据给MediaCodec
                        // The timestamp for the next frame comes from the bytes sent so far. After
                        // one 4096-byte stereo 16-bit frame it is 4096 / 2 / 16 * 8 * 1000000 /
                        // 44100 = 23219 µs, and the first frame gets 0.
                        presentationTimeUs = (totalByteCount / channelCount / audioBitNum * 8 * 1000000 / sampleRateInHz);
                    } else if (stopped) {
                        // 发送结束符
                        info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        // After capture ends, once less than a frame remains, that remainder is
                        // not encoded and end-of-stream is queued instead.
                        audioEncoder.queueInputBuffer(inputBufferIndex);
                        break;
                    } else {
                        // Not enough PCM for a frame yet; more comes on the next pass.
                        break;
                    }
                }

                // 获取转码成功的数据(即压缩完成的AAC格式的音频数据)
                Queue<Integer> outputBufferIndexQueue = audioEncoder.getOutputBufferIds();
                // Same draining pattern as for inputs, collecting every encoded buffer currently
                // ready.
                do {
                    preCount = outputBufferIndexQueue.size();
                    audioEncoder.dequeueOutputBuffer();
                    curCount = outputBufferIndexQueue.size();
                } while (preCount != curCount);

                while (outputBufferIndexQueue.size() > 0) {
                    int outputBufferIndex = outputBufferIndexQueue.element();
                    ByteBuffer outputBuffer = audioEncoder.getOutputBuffer(outputBufferIndex);
                    // Position and limit are narrowed so the callback sees only the encoded bytes
                    // of this chunk.
                    MediaCodec.BufferInfo info = audioEncoder.getOutputBufferInfo(outputBufferIndex);
                    ((Buffer) outputBuffer).position(info.offset);
                    ((Buffer) outputBuffer).limit(info.offset + info.size);

                    if (recordingCallBack != null) {
                        recordingCallBack.onRecordProcess(this, outputBuffer, info);
                    }

                    audioEncoder.releaseOutputBuffer(outputBufferIndex);
                }

                // 编码器已输出全部数据
                if (audioEncoder.getState() == 8) {
                    // Ends the loop with exactly one final callback. Success carries the last
                    // computed timestamp; release or cancel is chosen otherwise.
                    if (recordingCallBack != null) {
                        if (stopping) {
                            recordingCallBack.onRecordSuccess(this, presentationTimeUs);
                        } else if (releasing) {
                            recordingCallBack.onRecordRelease(this);
                        } else {
                            recordingCallBack.onRecordCancel(this);
                        }
                    }
                    break;
                }

            }

        } catch (Exception e) {
            // Covers setup failures such as no usable audio source, as well as errors inside the
            // loop.
            if (recordingCallBack != null) {
                recordingCallBack.onRecordFail(this, e);
            }
        } finally {
            // Runs on success and failure alike, so the recorder and encoder are freed on every
            // exit path.
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            if (audioEncoder != null) {
                audioEncoder.release();
            }

            // Resets flags under the lock while leaving terminate true, so the instance cannot be
            // started again.
            synchronized (this) {
                terminate = true;
                started = false;
                stopping = false;
                canceling = false;
                releasing = false;
                notifyAll();
            }
        }
    }

    @Override
    public void onOutputFormatChange(MediaFormat format) {
        if (recordingCallBack != null) {
            recordingCallBack.onRecordMediaFormat(this, format);
        }
    }

    @Override
    public void setBufferRecordCallBack(BufferRecordCallBack recordingCallBack) {
        this.recordingCallBack = recordingCallBack;
    }
}
