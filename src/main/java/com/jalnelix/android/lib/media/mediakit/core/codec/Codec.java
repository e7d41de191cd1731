/*
 * Wraps an Android MediaCodec in a state machine (NEW, PREPARE, RUNNING, END, RELEASE) that
 * subclasses supply with creation and configuration hooks. A static scan of the platform codec
 * list groups decoders and encoders by MIME type, and the static create helpers pick from those
 * groups by hardware or software kind. prepare() tries the hardware hook first and falls back to
 * the software hook. After that, callers drive the synchronous buffer loop: dequeueInputBuffer,
 * fill the peeked input and queueInputBuffer, then dequeueOutputBuffer, read the peeked output and
 * releaseOutputBuffer. Both queues hold pooled CodecBuffer wrappers in FIFO order and are shared
 * by these calls.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class Codec<T extends CodecConfig> {

    /**
     * Wait for each dequeue call in microseconds: 2 * 1000 = 2000 us, so each call blocks for at
     * most 2 ms before giving up.
     */
    private final static int BUFFER_TIME_OUT_US = 2 * 1000;
    /**
     * MIME type to decoder infos, filled once by the static block and only read afterwards.
     */
    private final static Map<String, List<MediaCodecInfo>> DECODE_INFO_MAP = new HashMap<>();
    private final static Map<String, List<MediaCodecInfo>> ENCODE_INFO_MAP = new HashMap<>();

    /**
     * Input buffers taken from the codec but not yet submitted, oldest first; the head is the one
     * getInputBuffer returns and queueInputBuffer submits.
     */
    private final Queue<CodecBuffer> inputBufferQueue = new LinkedList<>();
    /**
     * Output buffers that hold data and have been handed to the caller but not yet released, in
     * the order the codec produced them.
     */
    private final Queue<CodecBuffer> outputBufferQueue = new LinkedList<>();
    private final T codecConfig;

    /**
     * Null until prepare succeeds; release() touches it only when the state has left NEW.
     */
    MediaCodec mediaCodec;
    CodecState codecState = CodecState.NEW;

    private MediaFormat outputFormat;
    private OnOutputFormatChangeListener formatChangeListener;
    /**
     * Set once an end-of-stream input buffer is queued, and cleared only by flush; while set, no
     * more input buffers are dequeued or queued.
     */
    boolean inputEnd;
    /**
     * Set once the codec reports end of stream on output; END is reached when this is set and
     * outputBufferQueue is empty.
     */
    boolean outputEnd;

    static {
        // Entries are added in the platform's index order, so the create helpers below always pick
        // the earliest matching codec in that order. A codec that supports several types is added
        // to the list of each type.
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            // A failure while reading one codec skips only that codec; the scan goes on with the
            // next index.
            try {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (codecInfo == null) {
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    List<MediaCodecInfo> codecInfoList;
                    if (codecInfo.isEncoder()) {
                        codecInfoList = ENCODE_INFO_MAP.get(type);
                        if (codecInfoList == null) {
                            codecInfoList = new ArrayList<>();
                            ENCODE_INFO_MAP.put(type, codecInfoList);
                        }
                    } else {
                        codecInfoList = DECODE_INFO_MAP.get(type);
                        if (codecInfoList == null) {
                            codecInfoList = new ArrayList<>();
                            DECODE_INFO_MAP.put(type, codecInfoList);
                        }
                    }
                    codecInfoList.add(codecInfo);
                }
            } catch (Exception e) {
                // ignore
            }

        }
    }

    public Codec(T codecConfig) {
        // TextUtils.isEmpty rejects both a null and an empty MIME type, so no instance exists
        // without one.
        if (TextUtils.isEmpty(codecConfig.getMimeType())) {
            throw new IllegalStateException("mime type is not null");
        }
        this.codecConfig = codecConfig;
    }

    public MediaFormat getOutputFormat() {
        return outputFormat;
    }

    /**
     * Has an effect only in NEW, so repeated calls after success do nothing. Any failure leaves
     * the state at NEW, which lets release() skip the codec calls.
     */
    public final void prepare() {
        if (codecState != CodecState.NEW) {
            return;
        }
        MediaCodec mediaCodec = null;
        try {
            // A null return or any exception from the hardware path falls through to the software
            // path below; a partly built hardware codec is released first.
            mediaCodec = onHardwareCodecCreate(codecConfig);
            if (mediaCodec != null) {
                onMediaConfigure(mediaCodec, codecConfig);
                mediaCodec.start();
            }
        } catch (Exception e) {
            LogUtils.warn(e);
            try {
                if (mediaCodec != null) {
                    mediaCodec.release();
                    mediaCodec = null;
                }
            } catch (Exception e2) {
                LogUtils.warn(e2);
            }
        }
        try {
            // Reached with a null codec when the hardware hook returned null or the hardware
            // attempt failed and was released.
            if (mediaCodec == null) {
                mediaCodec = onSoftwareCodecCreate(codecConfig);
                onMediaConfigure(mediaCodec, codecConfig);
                mediaCodec.start();
            }
            // The state moves to PREPARE only after start() succeeded, and onPrepare runs last, so
            // the hook sees a started codec.
            this.mediaCodec = mediaCodec;
            codecState = CodecState.PREPARE;
            onPrepare();
        } catch (Exception e) {
            // If onPrepare threw, the codec is already stored in this.mediaCodec, so it is not
            // released here and stays for release() to stop.
            if (mediaCodec != null && this.mediaCodec != mediaCodec) {
                try {
                    mediaCodec.release();
                } catch (Exception e2) {
                    LogUtils.warn(e2);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 a CodecException carries a numeric error code, which is turned into
                // a readable name for the message.
                if (e instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                    String errorMessage = getCodecErrorMessage(codecException.getErrorCode());
                    throw new RuntimeException(errorMessage, e);
                }
            }
            // A null message becomes an empty string, so the wrapping exception never has a null
            // message.
            throw new RuntimeException(e.getMessage() == null ? "" : e.getMessage(), e);
        }
    }

    public final void dequeueInputBuffer() {
        // Works in PREPARE as well as RUNNING, because the first successful call here is what
        // moves the codec to RUNNING.
        if (codecState != CodecState.PREPARE && codecState != CodecState.RUNNING || inputEnd) {
            return;
        }
        int inputBufferId = mediaCodec.dequeueInputBuffer(BUFFER_TIME_OUT_US);
        // A negative id means no input buffer freed up within 2 ms; the state and the queue stay
        // unchanged, so the caller can just try again.
        if (inputBufferId < 0) {
            return;
        }
        ByteBuffer inputBuffer;
        if (Build.VERSION.SDK_INT >= 21) {
            inputBuffer = mediaCodec.getInputBuffer(inputBufferId);
        } else {
            // Before API 21 only the whole buffer array is available, indexed by the id.
            inputBuffer = mediaCodec.getInputBuffers()[inputBufferId];
        }
        CodecBuffer codecBuffer = CodecBuffer.obtain();
        codecBuffer.setBufferId(inputBufferId);
        codecBuffer.setBuffer(inputBuffer);
        inputBufferQueue.offer(codecBuffer);
        // Only a buffer actually obtained moves the state on; until then queueInputBuffer and
        // dequeueOutputBuffer return at once.
        this.codecState = CodecState.RUNNING;
    }

    /**
     * Submits the head of the input queue using the BufferInfo that the caller filled in on that
     * CodecBuffer; nothing happens if no buffer has been dequeued.
     */
    public final void queueInputBuffer() {
        if (codecState != CodecState.RUNNING || inputEnd) {
            return;
        }
        CodecBuffer codecBuffer = getInputBuffer();
        if (codecBuffer == null) {
            return;
        }
        // The head is removed before it is submitted, so an exception from the codec below does
        // not leave it queued for a second submission.
        inputBufferQueue.remove();
        MediaCodec.BufferInfo info = codecBuffer.getBufferInfo();
        int id = codecBuffer.getBufferId();
        int size = info.size;
        int offset = info.offset;
        long timeUs = info.presentationTimeUs;
        int flags = info.flags;
        // An end-of-stream buffer is sent with size 0, offset 0 and time 0 but keeps its flags, so
        // any data written into it is ignored. The other dequeued buffers are dropped, and
        // inputEnd stops further input.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            offset = 0;
            size = 0;
            timeUs = 0;
            for (CodecBuffer buffer : inputBufferQueue) {
                buffer.recycle();
            }
            inputBufferQueue.clear();
            inputEnd = true;
        }
        // The buffer window matches the values passed to the codec; for example offset 0 and size
        // 4096 give position 0 and limit 4096.
        ByteBuffer buffer = codecBuffer.getBuffer();
        ((Buffer) buffer).position(offset);
        ((Buffer) buffer).limit(offset + size);
        mediaCodec.queueInputBuffer(id, offset, size, timeUs, flags);
        // The wrapper goes back to the pool once the codec has taken the buffer id.
        codecBuffer.recycle();
    }

    public final void dequeueOutputBuffer() {
        if (codecState != CodecState.RUNNING || outputEnd) {
            return;
        }
        // The pooled wrapper's BufferInfo is filled by the codec. The wrapper is kept only when a
        // data buffer is queued; every other path recycles it at the end.
        CodecBuffer codecBuffer = CodecBuffer.obtain();
        MediaCodec.BufferInfo info = codecBuffer.getBufferInfo();
        int outputBufferId = mediaCodec.dequeueOutputBuffer(info, BUFFER_TIME_OUT_US);
        if (outputBufferId >= 0) {
            // Codec-config buffers, empty buffers and negative timestamps are not handed to the
            // caller; for example size 0 with the end-of-stream flag gives false and takes the
            // branch below.
            boolean withData = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && info.presentationTimeUs >= 0;
            // An end-of-stream buffer without data is released without rendering. State becomes
            // END only when no output buffer is still held; otherwise the last
            // releaseOutputBuffer call makes that move.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && !withData) {
                mediaCodec.releaseOutputBuffer(outputBufferId, false);
                outputEnd = true;
                if (outputBufferQueue.size() == 0) {
                    codecState = CodecState.END;
                }
            } else {
                if (withData) {
                    ByteBuffer outputBuffer;
                    if (Build.VERSION.SDK_INT >= 21) {
                        outputBuffer = mediaCodec.getOutputBuffer(outputBufferId);
                    } else {
                        outputBuffer = mediaCodec.getOutputBuffers()[outputBufferId];
                    }
                    codecBuffer.setBufferId(outputBufferId);
                    codecBuffer.setBuffer(outputBuffer);
                    outputBufferQueue.add(codecBuffer);
                    // An end-of-stream buffer that carries data is handed over and ends the output.
                    outputEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // the queued buffer is recycled when it is released
                    return;
                } else {
                    // Buffers without data and without end of stream, such as codec-config data,
                    // go straight back to the codec.
                    mediaCodec.releaseOutputBuffer(outputBufferId, false);
                }
            }
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputFormat = mediaCodec.getOutputFormat();
            onOutputFormatChange(outputFormat);
            if (formatChangeListener != null) {
                formatChangeListener.onOutputFormat(outputFormat);
            }
        }
        codecBuffer.recycle();
    }

    public final void releaseOutputBuffer() {
        releaseOutputBuffer(false);
    }

    /**
     * Returns the oldest held output buffer to the codec; render is passed through to MediaCodec.
     * It only acts in RUNNING, so buffers still held after END or release are not returned here.
     */
    public final void releaseOutputBuffer(boolean render) {
        if (codecState != CodecState.RUNNING) {
            return;
        }
        CodecBuffer codecBuffer = outputBufferQueue.poll();
        if (codecBuffer == null) {
            return;
        }
        mediaCodec.releaseOutputBuffer(codecBuffer.getBufferId(), render);
        codecBuffer.recycle();
        // This is where END is reached when the end-of-stream buffer carried data, or arrived
        // while other buffers were still held.
        if (outputEnd && outputBufferQueue.size() == 0) {
            codecState = CodecState.END;
        }
    }

    public boolean isInputEnd() {
        return inputEnd;
    }

    /**
     * Allowed from RUNNING or END and always leaves RUNNING, so decoding can restart after a seek
     * or after end of stream.
     */
    public final void flush() {
        if (codecState != CodecState.END && codecState != CodecState.RUNNING) {
            return;
        }
        codecState = CodecState.RUNNING;
        inputEnd = false;
        outputEnd = false;
        // After MediaCodec.flush, previously dequeued buffer ids are no longer valid, so the
        // queues are emptied rather than kept for later submit or release.
        inputBufferQueue.clear();
        outputBufferQueue.clear();
        mediaCodec.flush();
        onFlush();
    }

    public boolean isRunning() {
        // PREPARE counts as running because no buffer has moved yet but the codec is started.
        return codecState == CodecState.PREPARE || codecState == CodecState.RUNNING;
    }

    public boolean isEndOfStream() {
        return codecState == CodecState.END;
    }

    /**
     * Can be called more than once; only the first call has an effect. From NEW there is no
     * started codec, so only the state changes.
     */
    public final void release() {
        if (codecState == CodecState.RELEASE) {
            return;
        }
        if (codecState != CodecState.NEW) {
            // The state changes first so that the buffer methods stop acting. onRelease runs
            // before stop and release, while the codec is still usable.
            codecState = CodecState.RELEASE;
            onRelease();
            mediaCodec.stop();
            mediaCodec.release();
        } else {
            codecState = CodecState.RELEASE;
        }
    }

    /**
     * Peeks without removing; the caller fills this buffer and its BufferInfo, then calls
     * queueInputBuffer, which removes it.
     */
    public final CodecBuffer getInputBuffer() {
        return inputBufferQueue.peek();
    }

    /**
     * Peeks the oldest output buffer that releaseOutputBuffer will return next; null when none is
     * held.
     */
    public final CodecBuffer getOutputBuffer() {
        return outputBufferQueue.peek();
    }

    public final CodecState getState() {
        return codecState;
    }

    /**
     * May return null to make prepare fall back to onSoftwareCodecCreate; a thrown exception has
     * the same effect.
     */
    protected abstract MediaCodec onHardwareCodecCreate(T codecConfig) throws IOException;

    /**
     * Its result is configured and started directly, and any failure here makes prepare throw.
     */
    protected abstract MediaCodec onSoftwareCodecCreate(T codecConfig) throws IOException;

    /**
     * Called for both the hardware and the software codec, before start().
     */
    protected abstract void onMediaConfigure(MediaCodec mediaCodec, T codecConfig);

    protected void onPrepare() {

    }

    protected void onFlush() {

    }

    protected void onRelease() {

    }

    protected void onOutputFormatChange(MediaFormat mediaFormat) {

    }

    /**
     * The listener is called after onOutputFormatChange, from within dequeueOutputBuffer.
     */
    public void setFormatChangeListener(OnOutputFormatChangeListener formatChangeListener) {
        this.formatChangeListener = formatChangeListener;
    }

    public interface OnOutputFormatChangeListener {
        void onOutputFormat(MediaFormat mediaFormat);
    }

    /**
     * Maps a CodecException error code to a name for the exception message; any code not listed
     * stays "CODEC_ERROR_UNKNOWN".
     */
    private static String getCodecErrorMessage(int errorCode) {
        String errorMessage = "CODEC_ERROR_UNKNOWN";
        switch (errorCode) {
            case -1000:
                errorMessage = "CODEC_ERROR_ALREADY_CONNECTED";
                break;
            case -1001:
                errorMessage = "CODEC_ERROR_NOT_CONNECTED";
                break;
            case -1002:
                errorMessage = "CODEC_ERROR_UNKNOWN_HOST";
                break;
            case -1003:
                errorMessage = "CODEC_ERROR_CANNOT_CONNECT";
                break;
            case -1004:
                errorMessage = "CODEC_ERROR_IO";
                break;
            case -1005:
                errorMessage = "CODEC_ERROR_CONNECTION_LOST";
                break;
            case -1007:
                errorMessage = "CODEC_ERROR_MALFORMED";
                break;
            case -1008:
                errorMessage = "CODEC_ERROR_OUT_OF_RANGE";
                break;
            case -1009:
                errorMessage = "CODEC_ERROR_BUFFER_TOO_SMALL";
                break;
            case -1010:
                errorMessage = "CODEC_ERROR_UNSUPPORTED";
                break;
            case -1011:
                errorMessage = "CODEC_ERROR_END_OF_STREAM";
                break;
            case -1012:
                errorMessage = "CODEC_ERROR_INFO_FORMAT_CHANGED";
                break;
            case -1013:
                errorMessage = "CODEC_ERROR_INFO_DISCONTINUITY";
                break;
            case -1014:
                errorMessage = "CODEC_ERROR_INFO_OUTPUT_BUFFERS_CHANGED";
                break;
            case -2000:
                errorMessage = "CODEC_ERROR_DRM_UNKNOWN";
                break;
            case -2001:
                errorMessage = "CODEC_ERROR_DRM_NO_LICENSE";
                break;
            case -2002:
                errorMessage = "CODEC_ERROR_DRM_LICENSE_EXPIRED";
                break;
            case -2003:
                errorMessage = "CODEC_ERROR_DRM_SESSION_NOT_OPENED";
                break;
            case -2004:
                errorMessage = "CODEC_ERROR_DRM_DECRYPT_UNIT_NOT_INITIALIZED";
                break;
            case -2005:
                errorMessage = "CODEC_ERROR_DRM_DECRYPT";
                break;
            case -2006:
                errorMessage = "CODEC_ERROR_DRM_CANNOT_HANDLE";
                break;
            case -2007:
                errorMessage = "CODEC_ERROR_DRM_TAMPER_DETECTED";
                break;
            case -2008:
                errorMessage = "CODEC_ERROR_DRM_NOT_PROVISIONED";
                break;
            case -2009:
                errorMessage = "CODEC_ERROR_DRM_DEVICE_REVOKED";
                break;
            case -2010:
                errorMessage = "CODEC_ERROR_DRM_RESOURCE_BUSY";
                break;
            case -2011:
                errorMessage = "CODEC_ERROR_DRM_INSUFFICIENT_OUTPUT_PROTECTION";
                break;
            case -2012:
                errorMessage = "CODEC_ERROR_DRM_INSUFFICIENT_SECURITY";
                break;
            case -2013:
                errorMessage = "CODEC_ERROR_DRM_FRAME_TOO_LARGE";
                break;
            case -2014:
                errorMessage = "CODEC_ERROR_DRM_RESOURCE_CONTENTION";
                break;
            case -2015:
                errorMessage = "CODEC_ERROR_DRM_SESSION_LOST_STATE";
                break;
            case -2016:
                errorMessage = "CODEC_ERROR_DRM_INVALID_STATE";
                break;
            case -2999:
                errorMessage = "CODEC_ERROR_DRM_VENDOR_MIN";
                break;
            case -3000:
                errorMessage = "CODEC_ERROR_HEARTBEAT_TERMINATE_REQUESTED";
                break;
            case -4000:
                errorMessage = "CODEC_ERROR_CAS_UNKNOWN";
                break;
            case -4001:
                errorMessage = "CODEC_ERROR_CAS_NO_LICENSE";
                break;
            case -4002:
                errorMessage = "CODEC_ERROR_CAS_LICENSE_EXPIRED";
                break;
            case -4003:
                errorMessage = "CODEC_ERROR_CAS_SESSION_NOT_OPENED";
                break;
            case -4004:
                errorMessage = "CODEC_ERROR_CAS_DECRYPT_UNIT_NOT_INITIALIZED";
                break;
            case -4005:
                errorMessage = "CODEC_ERROR_CAS_DECRYPT";
                break;
            case -4006:
                errorMessage = "CODEC_ERROR_CAS_CANNOT_HANDLE";
                break;
            case -4007:
                errorMessage = "CODEC_ERROR_CAS_TAMPER_DETECTED";
                break;
            case -4008:
                errorMessage = "CODEC_ERROR_CAS_NOT_PROVISIONED";
                break;
            case -4009:
                errorMessage = "CODEC_ERROR_CAS_DEVICE_REVOKED";
                break;
            case -4010:
                errorMessage = "CODEC_ERROR_CAS_RESOURCE_BUSY";
                break;
            case -4011:
                errorMessage = "CODEC_ERROR_CAS_INSUFFICIENT_OUTPUT_PROTECTION";
                break;
            case -4012:
                errorMessage = "CODEC_ERROR_CAS_NEED_ACTIVATION";
                break;
            case -4013:
                errorMessage = "CODEC_ERROR_CAS_NEED_PAIRING";
                break;
            case -4014:
                errorMessage = "CODEC_ERROR_CAS_NO_CARD";
                break;
            case -4015:
                errorMessage = "CODEC_ERROR_CAS_CARD_MUTE";
                break;
            case -4016:
                errorMessage = "CODEC_ERROR_CAS_CARD_INVALID";
                break;
            case -4017:
                errorMessage = "CODEC_ERROR_CAS_BLACKOUT";
                break;
            case -4018:
                errorMessage = "CODEC_ERROR_CAS_REBOOTING";
                break;
            case -4500:
                errorMessage = "CODEC_ERROR_CAS_VENDOR_MAX";
                break;
            case -4999:
                errorMessage = "CODEC_ERROR_ERROR_CAS_VENDOR_MIN";
                break;
            // Codes missing from the first switch are tried against the nested ones. For example
            // -22 passes both defaults and matches "CODEC_ERROR_BAD_VALUE", while -1006 matches
            // nothing and stays unknown.
            default:
                switch (errorCode) {
                    case -2147483647:
                        errorMessage = "CODEC_ERROR_BAD_TYPE";
                        break;
                    case -2147483646:
                        errorMessage = "CODEC_ERROR_FAILED_TRANSACTION";
                        break;
                    default:
                        switch (errorCode) {
                            case -2147483641:
                                errorMessage = "CODEC_ERROR_FDS_NOT_ALLOWED";
                                break;
                            case -2147483640:
                                errorMessage = "CODEC_ERROR_UNEXPECTED_NULL";
                                break;
                            case -2500:
                                errorMessage = "CODEC_ERROR_DRM_VENDOR_MAX";
                                break;
                            case -2:
                                errorMessage = "CODEC_ERROR_NAME_NOT_FOUND";
                                break;
                            case -1:
                                errorMessage = "CODEC_ERROR_PERMISSION_DENIED";
                                break;
                            case -88:
                                errorMessage = "CODEC_ERROR_INVALID_OPERATION";
                                break;
                            case -32:
                                errorMessage = "CODEC_ERROR_DEAD_OBJECT";
                                break;
                            case -22:
                                errorMessage = "CODEC_ERROR_BAD_VALUE";
                                break;
                            case -19:
                                errorMessage = "CODEC_ERROR_NO_INIT";
                                break;
                            case -17:
                                errorMessage = "CODEC_ERROR_ALREADY_EXISTS";
                                break;
                            case -12:
                                errorMessage = "CODEC_ERROR_NO_MEMORY";
                                break;
                        }
                }
                break;
        }
        return errorMessage;
    }


    /**
     * Returns a codec for the first hardware decoder listed for the type. It returns null when the
     * type has no decoders or none of them is hardware; createByCodecName may throw IOException.
     */
    public static MediaCodec createHardwareDecoder(String mimeType) throws IOException {
        List<MediaCodecInfo> infolist = DECODE_INFO_MAP.get(mimeType);
        if (infolist == null || infolist.size() == 0) {
            return null;
        }
        for (MediaCodecInfo info : infolist) {
            if (isHardwareAccelerated(info)) {
                return MediaCodec.createByCodecName(info.getName());
            }
        }
        return null;
    }

    /**
     * Same search as above, but it takes the first decoder that is not hardware accelerated.
     */
    public static MediaCodec createSoftwareDecoder(String mimeType) throws IOException {
        List<MediaCodecInfo> infolist = DECODE_INFO_MAP.get(mimeType);
        if (infolist == null || infolist.size() == 0) {
            return null;
        }
        for (MediaCodecInfo info : infolist) {
            if (!isHardwareAccelerated(info)) {
                return MediaCodec.createByCodecName(info.getName());
            }
        }
        return null;
    }

    /**
     * Searches the encoder lists; it returns null when the type is unknown or has no hardware
     * encoder.
     */
    public static MediaCodec createHardwareEncoder(String mimeType) throws IOException {
        List<MediaCodecInfo> infolist = ENCODE_INFO_MAP.get(mimeType);
        if (infolist == null || infolist.size() == 0) {
            return null;
        }
        for (MediaCodecInfo info : infolist) {
            if (isHardwareAccelerated(info)) {
                return MediaCodec.createByCodecName(info.getName());
            }
        }
        return null;
    }

    /**
     * Returns the first encoder for the type that is not hardware accelerated, or null when there
     * is none.
     */
    public static MediaCodec createSoftwareEncoder(String mimeType) throws IOException {
        List<MediaCodecInfo> infolist = ENCODE_INFO_MAP.get(mimeType);
        if (infolist == null || infolist.size() == 0) {
            return null;
        }
        for (MediaCodecInfo info : infolist) {
            if (!isHardwareAccelerated(info)) {
                return MediaCodec.createByCodecName(info.getName());
            }
        }
        return null;
    }

    /**
     * From API 29 this uses the platform's own flag. Before that it is just the opposite of the
     * name test in isSoftwareOnly.
     */
    private static boolean isHardwareAccelerated(MediaCodecInfo codecInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isHardwareAccelerated();
        }
        return !isSoftwareOnly(codecInfo);
    }

    private static boolean isSoftwareOnly(MediaCodecInfo codecInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isSoftwareOnly();
        }
        // The name is lowercased before matching. For example "c2.android.aac.decoder" counts as
        // software, "omx.vendor.video.decoder" counts as hardware and a name with no "omx." or
        // "c2." prefix counts as software.
        String name = codecInfo.getName().toLowerCase();
        // Names starting with "arc." are treated as hardware before any other rule is checked.
        if (name.startsWith("arc.")) {
            return false;
        } else if (name.startsWith("omx.google.")
                || name.startsWith("omx.ffmpeg.")
                || (name.startsWith("omx.sec.") && name.contains(".sw."))
                || name.equals("omx.qcom.video.decoder.hevcswvdec")
                || name.startsWith("c2.android.")
                || name.startsWith("c2.google.")) {
            return true;
        } else {
            return !name.startsWith("omx.") && !name.startsWith("c2.");
        }
    }
}
