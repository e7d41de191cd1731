/*
 * Wraps an Android MediaCodec in a polled, synchronous pipeline driven by an integer state (1
 * idle, 2 prepared, 4 running, 8 ended, 16 released). prepare creates a codec for the input
 * format's MIME type through CodecSelector, lets the subclass configure it in onCodecConfigure,
 * starts it, then calls onCodecPrepare. Callers then alternate dequeueInputBuffer and
 * dequeueOutputBuffer; each poll records the indices of ready buffers in queues paired with
 * per-index BufferInfo maps. Callers read those indices through the getters and hand them back
 * with queueInputBuffer or releaseOutputBuffer. flush and release empty the shared queues and maps
 * and reset the done flags.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 功能描述：同步媒体编解码器基类。
 */
public abstract class SyncMediaCodec implements Codec {
    /**
     * dequeueInputBuffer或者dequeueOutputBuffer的超时时间
     */
    private static final int BUFFER_TIME_OUT_US = 1000;
    /**
     * Set through setInputFormat before prepare; a subclass may write keys into this same object
     * while configuring.
     */
    protected MediaFormat inputFormat;
    /**
     * Stays null until an output poll reports INFO_OUTPUT_FORMAT_CHANGED, and is cleared again by
     * release.
     */
    protected MediaFormat outputFormat;
    private final String name;
    private final int codecType;
    private final int trackType;
    /**
     * Passed to configure: CONFIGURE_FLAG_ENCODE when codecType is 2, otherwise 0.
     */
    protected final int codecFlag;
    /**
     * Pool of zeroed BufferInfo objects that acquireBufferInfo reuses, so a poll need not allocate
     * a new one each time.
     */
    private Queue<MediaCodec.BufferInfo> mBufferInfoCache = new LinkedList<>();
    /**
     * Input indices the codec has handed out and the caller has not yet queued back; each has a
     * matching entry in availableInputBuffInfoMap.
     */
    private Queue<Integer> availableInputIdQueue = new LinkedList<>();
    /**
     * Output indices that carry data and have not yet been released; each has a matching entry in
     * availableOutputBufferInfoMap.
     */
    private Queue<Integer> availableOutputIdQueue = new LinkedList<>();
    private ArrayMap<Integer, MediaCodec.BufferInfo> availableInputBuffInfoMap = new ArrayMap<>();
    private ArrayMap<Integer, MediaCodec.BufferInfo> availableOutputBufferInfoMap = new ArrayMap<>();
    private MediaCodec mediaCodec;
    private String mimeType;
    private MediaCodecInfo.CodecCapabilities codecCapabilities;

    // 状态：1 空闲，2 已准备，4 运行中，8 结束，16 已释放
    private int currentState = 1;
    /**
     * Set only by queueInputBuffer when an end-of-stream buffer is queued; after that the codec is
     * no longer polled for input.
     */
    private boolean inputDone = false;
    /**
     * Set when an output poll sees END_OF_STREAM, which also moves the state to 8.
     */
    private boolean outputDone = false;
    /**
     * True only between start in prepare and release, so release calls stop only on a codec that
     * was started.
     */
    private boolean codecStarted = false;
    private OutputFormatChangeCallBack outputFormatChangeCallBack;

    /**
     * Builds the log name from the two codes; for example, trackType 2 with codecType 1 gives
     * "VideoDecoder", and an unknown code adds nothing.
     */
    public SyncMediaCodec(int codecType, int trackType) {
        this.codecType = codecType;
        this.trackType = trackType;
        this.codecFlag = (codecType == 2 ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
        StringBuffer buffer = new StringBuffer();
        if (trackType == 2) {
            buffer.append("Video");
        } else if (trackType == 1) {
            buffer.append("Audio");
        }

        if (codecType == 1) {
            buffer.append("Decoder");
        } else if (codecType == 2) {
            buffer.append("Encoder");
        }
        this.name = buffer.toString();
    }

    @Override
    public void setInputFormat(MediaFormat mediaFormat) {
        this.inputFormat = mediaFormat;
    }

    @Override
    public void prepare() {
        // Runs only from idle or released; calling prepare while prepared, running or ended does
        // nothing.
        if (currentState == 1 || currentState == 16) {
            currentState = 2;
            // Indices from an earlier codec instance are dropped so they cannot be handed to the
            // new one.
            availableInputIdQueue.clear();
            availableInputBuffInfoMap.clear();
            availableOutputIdQueue.clear();
            availableOutputBufferInfoMap.clear();
            mBufferInfoCache.clear();

            if (inputFormat == null) {
                throw new IllegalArgumentException(getName() + " input format is not null");
            }

            this.mimeType = MediaFormatUtils.getString(inputFormat, MediaFormat.KEY_MIME);
            if (TextUtils.isEmpty(mimeType)) {
                throw new IllegalArgumentException(getName() + "  mime type is not null");
            }

            // A null result means no codec could be created for this MIME type, and prepare stops
            // with IllegalStateException.
            this.mediaCodec = CodecSelector.createCodec(codecType, mimeType);
            if (mediaCodec == null) {
                throw new IllegalStateException(getName() + " can not create media codec for " + mimeType);
            }
            // 获取能力
            codecCapabilities = mediaCodec.getCodecInfo().getCapabilitiesForType(mimeType);

            // The subclass has to call configure here, because start follows straight after.
            onCodecConfigure(mediaCodec);

            mediaCodec.start();

            // reset
            inputDone = false;
            outputDone = false;
            codecStarted = true;

            // Runs after codecCapabilities is set, so a subclass can read codec limits from
            // getCodecCapabilities in this hook.
            onCodecPrepare();

            LogUtils.info(getName() + "  prepare success,input format is " + inputFormat);
        }
    }

    @Override
    public boolean dequeueInputBuffer() {
        // Polling is allowed only when prepared or running; the first poll moves 2 to 4, and in
        // states 8 or 16 the method returns false.
        switch (currentState) {
            case 2:
            case 4:
                currentState = 4;
                break;
            default:
                return false;
        }
        if (inputDone) {
            return true;
        }
        // The base hook returns the current inputDone flag, so this stays false until
        // queueInputBuffer queues an end-of-stream buffer.
        inputDone = onDequeueInputBuffer(mediaCodec);
        return inputDone;
    }

    @Override
    public boolean dequeueOutputBuffer() {
        switch (currentState) {
            case 2:
            case 4:
                currentState = 4;
                break;
            default:
                return false;
        }
        if (outputDone) {
            return true;
        }
        outputDone = onDequeueOutputBuffer(mediaCodec);
        if (outputDone) {
            // Once the state is 8, both dequeue methods return false until flush puts the state
            // back to 4.
            currentState = 8;
            LogUtils.info(getName() + "  drain end");
        }
        return outputDone;
    }

    /**
     * 入队
     *
     * @return true 解码结束
     */
    protected boolean onDequeueInputBuffer(MediaCodec mediaCodec) {
        // Waits at most 1000 microseconds; a negative index means no input buffer was free, and
        // nothing is recorded.
        int index = mediaCodec.dequeueInputBuffer(BUFFER_TIME_OUT_US);
        if (index >= 0) {
            availableInputIdQueue.add(index);
            // queueInputBuffer later reads offset, size, time and flags from this BufferInfo, so
            // the caller fills it in through getInputBufferInfo.
            availableInputBuffInfoMap.put(index, acquireBufferInfo());
        }
        return inputDone;
    }

    /**
     * 出队
     *
     * @param mediaCodec 解码器
     * @return true 解码结束
     */
    protected boolean onDequeueOutputBuffer(MediaCodec mediaCodec) {
        // Taken from the pool; if the codec returns no buffer index, it goes back to the pool
        // below.
        MediaCodec.BufferInfo bufferInfo = acquireBufferInfo();

        int index;
        try {
            index = mediaCodec.dequeueOutputBuffer(bufferInfo, BUFFER_TIME_OUT_US);
        } catch (Exception e) {
            // From API 21, a transient CodecException counts as "nothing this time" and reports
            // output as not ended; every other exception is rethrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && e instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                if (codecException.isTransient()) {
                    // no op
                    return false;
                }
            }
            throw e;
        }
        boolean end = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        boolean codecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

        if (index >= 0) {
            // Empty and codec-config buffers go straight back to the codec and are never handed
            // to the caller; an end-of-stream buffer that carries data is handed over.
            if (bufferInfo.size <= 0 || codecConfig) {
                mediaCodec.releaseOutputBuffer(index, false);
            } else {
                availableOutputBufferInfoMap.put(index, bufferInfo);
                availableOutputIdQueue.add(index);
            }
        } else {
            // A negative index is a status code, such as try-again or format change, so the unused
            // BufferInfo is pooled again.
            releaseBufferInfo(bufferInfo);
        }

        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // should happen before receiving buffers, and should only happen once
            onOutputFormatChange(outputFormat = mediaCodec.getOutputFormat());
            if (outputFormatChangeCallBack != null) {
                outputFormatChangeCallBack.onOutputFormatChange(outputFormat);
            }
            LogUtils.verbose(SyncMediaCodec.this.getName() + " out format is" + outputFormat);
        }
        // An empty end-of-stream buffer is released at once and still ends output, so no
        // end-of-stream index may ever appear in the output queue.
        return end;
    }


    @Override
    public Queue<Integer> getInputBufferIds() {
        // Returns the live queue. Callers must not remove an index from it themselves, because
        // queueInputBuffer does nothing for an index that is no longer present.
        return availableInputIdQueue;
    }

    @Override
    public Queue<Integer> getOutputBufferIds() {
        return availableOutputIdQueue;
    }

    @Override
    public MediaCodec.BufferInfo getInputBufferInfo(int index) {
        // Returns null for an index that is not currently held.
        return availableInputBuffInfoMap.get(index);
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        ByteBuffer byteBuffer = null;
        // Returns null before prepare, after release, or for a negative index; below API 21 the
        // buffer comes from the codec's buffer array.
        if (mediaCodec != null && index >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                byteBuffer = mediaCodec.getInputBuffer(index);
            } else {
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                byteBuffer = inputBuffers[index];
            }
        }
        return byteBuffer;
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        ByteBuffer byteBuffer = null;
        if (mediaCodec != null && index >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                byteBuffer = mediaCodec.getOutputBuffer(index);
            } else {
                ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                byteBuffer = outputBuffers[index];
            }
        }
        return byteBuffer;
    }

    @Override
    public MediaCodec.BufferInfo getOutputBufferInfo(int index) {
        return availableOutputBufferInfoMap.get(index);
    }

    @Override
    public void queueInputBuffer(int index) {
        if (index < 0) {
            return;
        }
        // The field is typed as Queue, so the int is boxed and removed by value, not by position;
        // an index that is not held is ignored.
        if (!availableInputIdQueue.remove(index)) {
            return;
        }
        MediaCodec.BufferInfo bufferInfo = availableInputBuffInfoMap.remove(index);
        int size = 0;
        int offset = 0;
        long timeUs = 0;
        int flags = 0;
        // With no BufferInfo, the buffer is queued empty at time 0 with no flags.
        if (bufferInfo != null) {
            offset = bufferInfo.offset;
            size = bufferInfo.size;
            timeUs = bufferInfo.presentationTimeUs;
            flags = bufferInfo.flags;
        }
        // End of stream is queued empty at time 0, and every other held input index is dropped.
        // For example, with size 4096 and the EOS flag set, the codec receives size 0 and
        // inputDone becomes true.
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            size = offset = 0;
            timeUs = 0L;
            availableInputIdQueue.clear();
            availableInputBuffInfoMap.clear();
            inputDone = true;
        }
        // A buffer with a negative timestamp is queued empty with its flags cleared.
        if (timeUs < 0) {
            size = offset = 0;
            timeUs = 0L;
            flags = 0;
        }

        mediaCodec.queueInputBuffer(index, offset, size, timeUs, flags);
    }

    @Override
    public void releaseOutputBuffer(int index) {
        releaseOutputBuffer(index, false);
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        if (index < 0) {
            return;
        }
        // Removal is by boxed value, as in queueInputBuffer, so an unknown or already released
        // index is ignored.
        if (!availableOutputIdQueue.remove(index)) {
            return;
        }
        MediaCodec.BufferInfo bufferInfo = availableOutputBufferInfoMap.remove(index);
        int size = bufferInfo.size;
        long timeUs = bufferInfo.presentationTimeUs;
        // Rendering is honoured only for decoders or video tracks; for an encoder on any other
        // track the render argument is ignored.
        boolean render0 = codecType == 1 || trackType == 2 ? render : false;
        // Buffers with a negative timestamp or no data are never rendered.
        if (timeUs < 0 || size <= 0) {
            render0 = false;
        }
        mediaCodec.releaseOutputBuffer(index, render0);
    }

    @Override
    public void flush() {
        // Allowed only while running or ended. It returns to running, and every held index is
        // dropped because flushing the codec takes back all of its buffers.
        if (currentState == 4 || currentState == 8) {
            currentState = 4;
            inputDone = false;
            outputDone = false;
            availableInputIdQueue.clear();
            availableInputBuffInfoMap.clear();
            availableOutputIdQueue.clear();
            availableOutputBufferInfoMap.clear();
            mediaCodec.flush();
        }
    }


    @Override
    public void release() {
        // From idle or already released this does nothing, so calling release twice is harmless.
        if (currentState == 2
                || currentState == 4
                || currentState == 8) {
            currentState = 16;

            if (mediaCodec != null) {
                try {
                    if (codecStarted) {
                        try {
                            // A failed stop is only logged, so that release is still attempted;
                            // the finally block clears the reference even if release throws.
                            mediaCodec.stop();
                        } catch (Exception e) {
                            LogUtils.warn(e);
                        }
                    }
                    mediaCodec.release();
                } catch (Exception e) {
                    LogUtils.warn(e);
                } finally {
                    mediaCodec = null;
                }
            }

            availableInputIdQueue.clear();
            availableInputBuffInfoMap.clear();
            availableOutputIdQueue.clear();
            availableOutputBufferInfoMap.clear();
            mBufferInfoCache.clear();
            outputFormat = null;
            codecStarted = false;
            mimeType = null;
            codecCapabilities = null;

            // reset
            inputDone = false;
            outputDone = false;

            // Subclass cleanup runs last, after all shared state has been reset.
            onCodecRelease();
        }
    }

    @Override
    public int getState() {
        return currentState;
    }

    /**
     * 编解码器配置
     */
    protected abstract void onCodecConfigure(MediaCodec mediaCodec);

    protected void onCodecPrepare() {
    }

    protected void onCodecRelease() {
    }

    protected void onOutputFormatChange(MediaFormat outputFormat) {

    }

    @Override
    public MediaFormat getOutputFormat() {
        return outputFormat;
    }

    protected MediaCodecInfo.CodecCapabilities getCodecCapabilities() {
        return codecCapabilities;
    }

    @Override
    public String getName() {
        // Before prepare or after release there is no codec, so the name shows codec=null and
        // hardware=false.
        String codecName = null;
        boolean hardware = false;
        if (mediaCodec != null) {
            MediaCodecInfo codecInfo = mediaCodec.getCodecInfo();
            if (codecInfo != null) {
                codecName = codecInfo.getName();
                hardware = CodecSelector.isHardwareAccelerated(codecInfo);
            }
        }
        return name +
                "{" +
                ", mimeType=" + mimeType +
                ", codec=" + codecName +
                ", hardware=" + hardware +
                "}";
    }

    private MediaCodec.BufferInfo acquireBufferInfo() {
        // Falls back to a new BufferInfo when the pool is empty.
        MediaCodec.BufferInfo bufferInfo = mBufferInfoCache.poll();
        if (bufferInfo == null) {
            bufferInfo = new MediaCodec.BufferInfo();
        }
        return bufferInfo;
    }

    private void releaseBufferInfo(MediaCodec.BufferInfo bufferInfo) {
        if (bufferInfo == null) {
            return;
        }
        // Pooled objects are zeroed, so a reused BufferInfo carries no flags or size from an
        // earlier buffer.
        bufferInfo.offset = 0;
        bufferInfo.size = 0;
        bufferInfo.presentationTimeUs = 0;
        bufferInfo.flags = 0;
        mBufferInfoCache.offer(bufferInfo);
    }

    @Override
    public MediaFormat getInputFormat() {
        return inputFormat;
    }

    @Override
    public void setOutputFormatChangeCallBack(OutputFormatChangeCallBack outputFormatChangeCallBack) {
        this.outputFormatChangeCallBack = outputFormatChangeCallBack;
    }
}
