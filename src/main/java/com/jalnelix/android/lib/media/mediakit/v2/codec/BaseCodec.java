/*
 * Wraps one MediaCodec in a synchronous polling loop shared by the codecs built on it. prepare
 * creates the codec through CodecSelector from the input format's mime type, lets the subclass
 * configure it, and then starts it, after which a caller alternates feedInput and drainOutput.
 * feedInput records free input indices that the caller fills through getInputBuffer and
 * getInputBufferInfo and returns with queueInputBuffer. drainOutput records filled output indices
 * that the caller reads through getOutputBuffer and getOutputBufferInfo and returns with
 * releaseOutputBuffer. An integer state guards each public step, and release tears everything down
 * so prepare may run again.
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

public abstract class BaseCodec implements CodecCallbacks {

    // 1 = decoder, 2 = encoder
    private final int direction;
    // 1 = audio, 2 = video
    private final int mediaType;
    /**
     * MediaCodec.CONFIGURE_FLAG_ENCODE for encoders and 0 otherwise; subclasses pass it to
     * MediaCodec.configure.
     */
    protected final int flags;
    private String mimeType;
    private final String description;
    private MediaCodec codec;
    private MediaCodecInfo.CodecCapabilities capabilities;
    protected MediaFormat inputFormat;
    protected MediaFormat outputFormat;
    private CodecCallbacks.OutputFormatListener outputFormatListener;
    /**
     * Reusable BufferInfo objects; obtainBufferInfo takes one from here before allocating, and
     * recycleBufferInfo returns zeroed ones.
     */
    private Queue<MediaCodec.BufferInfo> bufferInfoPool = new LinkedList<>();
    /**
     * Input indices dequeued from the codec and not yet queued back; each has a matching entry in
     * inputBufferInfos for the caller to fill.
     */
    private Queue<Integer> availableInputIndices = new LinkedList<>();
    /**
     * Output indices holding data not yet released; each has its BufferInfo in outputBufferInfos.
     */
    private Queue<Integer> availableOutputIndices = new LinkedList<>();
    private ArrayMap<Integer, MediaCodec.BufferInfo> inputBufferInfos = new ArrayMap<>();
    private ArrayMap<Integer, MediaCodec.BufferInfo> outputBufferInfos = new ArrayMap<>();
    // states: 1 idle, 2 prepared, 4 running, 8 drained, 16 released
    private int state = 1;
    /**
     * Set once an input buffer carrying BUFFER_FLAG_END_OF_STREAM is queued, or when a subclass's
     * feedInputBuffers reports end of input; after that, feedInput stops feeding.
     */
    private boolean inputEos = false;
    private boolean outputEos = false;
    /**
     * True only after codec.start has returned, so release calls stop only on a started codec.
     */
    private boolean started = false;


    /**
     * Builds the fixed description prefix; for example, direction 2 with media type 1 gives
     * "AudioEncoder", and values outside 1 and 2 add nothing.
     */
    public BaseCodec(int direction, int mediaType) {
        this.direction = direction;
        this.mediaType = mediaType;
        this.flags = (direction == 2 ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
        StringBuffer stringBuffer = new StringBuffer();
        if (mediaType == 2) {
            stringBuffer.append("Video");
        } else if (mediaType == 1) {
            stringBuffer.append("Audio");
        }
        if (direction == 1) {
            stringBuffer.append("Decoder");
        } else if (direction == 2) {
            stringBuffer.append("Encoder");
        }
        this.description = stringBuffer.toString();
    }


    public void setInputFormat(MediaFormat inputFormat) {
        this.inputFormat = inputFormat;
    }


    /**
     * Runs only from idle (1) or released (16), so a call while prepared or running returns
     * silently. The order matters: configure can read the freshly fetched capabilities, start
     * follows configure, and onPrepared runs last on the started codec.
     */
    public void prepare() {
        if (!(state == 1 || state == 16)) {
            return;
        }
        state = 2;
        // Clears bookkeeping left from an earlier run before a new codec is created.
        availableInputIndices.clear();
        inputBufferInfos.clear();
        availableOutputIndices.clear();
        outputBufferInfos.clear();
        bufferInfoPool.clear();
        if (inputFormat == null) {
            throw new IllegalArgumentException(describe() + " input format is not null");
        }
        mimeType = MediaFormatUtils.getString(inputFormat, MediaFormat.KEY_MIME);
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException(describe() + "  mime type is not null");
        }
        codec = CodecSelector.createCodec(direction, mimeType);
        if (codec == null) {
            throw new IllegalStateException(describe() + " can not create media codec for " + mimeType);
        }
        // Read before configure so subclasses can consult getCapabilities while configuring.
        capabilities = codec.getCodecInfo().getCapabilitiesForType(mimeType);
        configure(codec);
        codec.start();
        inputEos = false;
        outputEos = false;
        started = true;
        onPrepared();
        LogUtils.info(describe() + "  prepare success,input format is " + inputFormat);
    }


    /**
     * Allowed while prepared or running and moves the state to running. It returns true once input
     * end of stream is reached, and false in any other state, including drained (8).
     */
    public boolean feedInput() {
        if (state != 2 && state != 4) {
            return false;
        }
        state = 4;
        if (inputEos) {
            return true;
        }
        inputEos = feedInputBuffers(codec);
        return inputEos;
    }

    /**
     * Uses the same state guard as feedInput. Once the codec emits end of stream, the state
     * becomes drained (8), after which both feedInput and drainOutput return false.
     */
    public boolean drainOutput() {
        if (state != 2 && state != 4) {
            return false;
        }
        state = 4;
        if (outputEos) {
            return true;
        }

        outputEos = drainOutputBuffers(codec);
        if (outputEos) {
            state = 8;
            LogUtils.info(describe() + "  drain end");
        }
        return outputEos;
    }


    /**
     * Waits up to 1000 microseconds for a free input buffer; on success, the index and a blank
     * BufferInfo become visible to the caller. The result is only the current inputEos, which
     * queueInputBuffer changes.
     */
    protected boolean feedInputBuffers(MediaCodec codec) {
        int index = codec.dequeueInputBuffer(1000);
        if (index >= 0) {
            availableInputIndices.add(index);
            inputBufferInfos.put(index, obtainBufferInfo());
        }
        return inputEos;
    }

    /**
     * Waits up to 1000 microseconds for output and returns true when the dequeued BufferInfo
     * carries end of stream.
     */
    protected boolean drainOutputBuffers(MediaCodec codec) {
        MediaCodec.BufferInfo obtainBufferInfo = obtainBufferInfo();
        int outIndex = -1;
        try {
            outIndex = codec.dequeueOutputBuffer(obtainBufferInfo, 1000);
        } catch (Exception exception) {
            // MediaCodec.CodecException exists only from API 21, so older versions rethrow without
            // inspecting it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw exception;
            }
            if (exception instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) exception;
                // A transient error reports no end of stream, so the caller simply drains again.
                if (codecException.isTransient()) {
                    return false;
                }
            }
            throw exception;
        }

        boolean outputEos = (obtainBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        boolean codecConfig = (obtainBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (outIndex >= 0) {
            // Only non-empty data buffers reach the caller, including one that carries end of
            // stream. Empty and codec-config buffers go straight back to the codec.
            if (obtainBufferInfo.size > 0 && !codecConfig) {
                outputBufferInfos.put(outIndex, obtainBufferInfo);
                availableOutputIndices.add(outIndex);
            } else {
                codec.releaseOutputBuffer(outIndex, false);
            }
        } else {
            // Negative results such as try-again or format-changed carry no buffer, so the
            // BufferInfo goes back to the pool.
            recycleBufferInfo(obtainBufferInfo);
        }
        // The new format is stored first, then the subclass hook runs, then the external listener
        // is told.
        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputFormat = codec.getOutputFormat();
            onOutputFormatChanged(outputFormat);
            if (outputFormatListener != null) {
                outputFormatListener.onFormatChanged(outputFormat);
            }
            LogUtils.verbose(describe() + " out format is" + outputFormat);
        }
        return outputEos;
    }

    public Queue<Integer> getAvailableInputIndices() {
        return availableInputIndices;
    }

    public Queue<Integer> getAvailableOutputIndices() {
        return availableOutputIndices;
    }

    public MediaCodec.BufferInfo getInputBufferInfo(int index) {
        return inputBufferInfos.get(index);
    }

    /**
     * Returns null when no codec exists or the index is negative; from API 21 it asks the codec
     * per index, and before that it indexes the buffer array.
     */
    public ByteBuffer getInputBuffer(int index) {
        if (codec == null || index < 0) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        } else {
            return codec.getInputBuffers()[index];
        }
    }


    public ByteBuffer getOutputBuffer(int index) {
        if (codec == null || index < 0) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(index);
        } else {
            return codec.getOutputBuffers()[index];
        }
    }

    public MediaCodec.BufferInfo getOutputBufferInfo(int index) {
        return outputBufferInfos.get(index);
    }

    /**
     * The caller sets size, offset, timestamp and flags on getInputBufferInfo(index) before
     * calling. Indices not currently held are ignored, which also stops the same index from being
     * queued twice.
     */
    public void queueInputBuffer(int index) {

        if (index < 0) {
            return;
        }

        if (!availableInputIndices.remove(Integer.valueOf(index))) {
            return;
        }
        MediaCodec.BufferInfo bufferInfo = inputBufferInfos.remove(Integer.valueOf(index));
        int offset = 0, size = 0;
        long presentationTimeUs = 0;
        int flags = 0;
        if (bufferInfo != null) {
            offset = bufferInfo.offset;
            size = bufferInfo.size;
            presentationTimeUs = bufferInfo.presentationTimeUs;
            flags = bufferInfo.flags;
        }
        // End of stream is sent as an empty buffer with timestamp 0, and all other held input
        // indices are dropped, so later queueInputBuffer calls with them return early.
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            availableInputIndices.clear();
            inputBufferInfos.clear();
            inputEos = true;
            presentationTimeUs = 0;
            size = 0;
            offset = 0;
        }

        // A negative timestamp turns the submission into an empty buffer with no flags, so its
        // data is not encoded or decoded.
        if (presentationTimeUs < 0) {
            presentationTimeUs = 0;
            flags = 0;
            size = 0;
            offset = 0;
        }

        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }


    public void releaseOutputBuffer(int index) {
        releaseOutputBuffer(index, false);
    }

    /**
     * Unknown indices are ignored. Rendering is forced off when the codec is neither a decoder nor
     * video (for example, the audio encoder), and for buffers with a negative timestamp or no
     * data.
     */
    public void releaseOutputBuffer(int index, boolean render) {

        if (index < 0) {
            return;
        }

        if (!availableOutputIndices.remove(Integer.valueOf(index))) {
            return;
        }

        MediaCodec.BufferInfo bufferInfo = outputBufferInfos.remove(Integer.valueOf(index));
        int size = bufferInfo.size;
        long presentationTimeUs = bufferInfo.presentationTimeUs;
        // only decoders or video codecs may render
        if (!(direction == 1 || mediaType == 2)) {
            render = false;
        }

        if (presentationTimeUs < 0 || size <= 0) {
            render = false;
        }

        codec.releaseOutputBuffer(index, render);

    }




    /**
     * Runs only from prepared, running or drained; idle or already released instances return.
     * Errors from stop and release are logged rather than thrown, the codec reference is cleared
     * either way, and state 16 lets prepare start again.
     */
    public void release() {
        if (!(state == 2 || state == 4 || state == 8)) {
            return;
        }
        state = 16;
        if (codec != null) {
            try {
                if (started) {
                    try {
                        codec.stop();
                    } catch (Exception ex) {
                        LogUtils.warn(ex);
                    }
                }
                codec.release();
            } catch (Exception ex) {
                LogUtils.warn(ex);
            } finally {
                this.codec = null;
            }
        }
        availableInputIndices.clear();
        inputBufferInfos.clear();
        availableOutputIndices.clear();
        outputBufferInfos.clear();
        bufferInfoPool.clear();
        outputFormat = null;
        started = false;
        mimeType = null;
        capabilities = null;
        inputEos = false;
        outputEos = false;
        // Called last, so subclass cleanup runs after the codec is released.
        onReleased();
    }


    public int getState() {
        return state;
    }

    protected MediaCodecInfo.CodecCapabilities getCapabilities() {
        return capabilities;
    }

    protected abstract void configure(MediaCodec codec);


    protected void onOutputFormatChanged(MediaFormat format) {

    }

    protected void onPrepared() {

    }

    protected void onReleased() {

    }


    /**
     * Shows the codec name and hardware flag only once a codec exists; before prepare they read
     * null and false.
     */
    public String describe() {
        String codecName = null;
        boolean hardwareAccelerated = false;
        if (codec != null) {
            MediaCodecInfo codecInfo = codec.getCodecInfo();
            if (codecInfo != null) {
                codecName = codecInfo.getName();
                hardwareAccelerated = CodecSelector.isHardwareAccelerated(codecInfo);
            }
        }
        return description + "{" +
                ", mimeType=" + mimeType +
                ", codec=" + codecName +
                ", hardware=" + hardwareAccelerated +
                '}';
    }

    private MediaCodec.BufferInfo obtainBufferInfo() {
        MediaCodec.BufferInfo bufferInfo = bufferInfoPool.poll();
        if (null == bufferInfo) {
            bufferInfo = new MediaCodec.BufferInfo();
        }
        return bufferInfo;
    }

    /**
     * Zeroes every field so a reused BufferInfo never carries an old end-of-stream or config flag.
     */
    private void recycleBufferInfo(MediaCodec.BufferInfo mBufferInfo) {
        if (null == mBufferInfo) {
            return;
        }
        mBufferInfo.offset = 0;
        mBufferInfo.size = 0;
        mBufferInfo.presentationTimeUs = 0;
        mBufferInfo.flags = 0;

        bufferInfoPool.offer(mBufferInfo);
    }

    public MediaFormat getInputFormat() {
        return inputFormat;
    }

    public void setOutputFormatListener(CodecCallbacks.OutputFormatListener outputFormatListener) {
        this.outputFormatListener = outputFormatListener;
    }

}
