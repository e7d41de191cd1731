/*
 * Drives one MediaCodec through a polled, synchronous buffer loop, and picks codec implementations
 * from the device's codec list. prepare creates a primary codec and configures and starts it; if
 * that codec is null or fails, it does the same with a fallback codec, and subclasses supply these
 * steps. The caller then loops. feedInputBuffer dequeues an input slot into a queue, the caller
 * fills the head entry seen through peekInputBuffer, and submitInputBuffer sends it to the codec.
 * readOutputBuffer queues decoded output, and releaseOutputBuffer or discardOutputBuffer gives the
 * head output back. A state field moves through NEW, PREPARE, RUNNING, END and RELEASE, and each
 * public step returns quietly when the state does not allow it.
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

/**
 * Codec Wrapper，对MediaCodec的封装
 */
public abstract class CodecWrapper<T extends CodecConfig> {

    /**
     * 编码库信息
     */
    private static final Map<String, List<MediaCodecInfo>> decoderInfos = new HashMap<>();
    /**
     * Both maps are keyed by the MIME type strings each codec reports, with codecs in
     * MediaCodecList index order. A codec that supports several types appears under each of them.
     * The maps are filled once when the class loads and are only read afterwards.
     */
    private static final Map<String, List<MediaCodecInfo>> encoderInfos = new HashMap<>();

    static {
        // Walks every codec index once; a null info or any exception for an index skips only that
        // codec, so one broken entry cannot stop the class from loading.
        for (int i = 0, length = MediaCodecList.getCodecCount(); i < length; i++) {
            try {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (codecInfo == null) {
                    continue;
                }
                for (String type : codecInfo.getSupportedTypes()) {
                    if (codecInfo.isEncoder()) {
                        List<MediaCodecInfo> typeInfos = encoderInfos.get(type);
                        // The list is created on the first codec seen for a type, so a key exists
                        // only when at least one codec supports that type.
                        if (typeInfos == null) {
                            typeInfos = new ArrayList<>();
                            encoderInfos.put(type, typeInfos);
                        }
                        typeInfos.add(codecInfo);
                    } else {
                        List<MediaCodecInfo> typeInfos = decoderInfos.get(type);
                        if (typeInfos == null) {
                            typeInfos = new ArrayList<>();
                            decoderInfos.put(type, typeInfos);
                        }
                        typeInfos.add(codecInfo);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 状态变量
     */
    CodecState state;

    /**
     * Assigned only after a successful start in prepare and null while the state is NEW, which is
     * why release skips stop and release in that state.
     */
    MediaCodec codec;
    /**
     * Set once an end-of-stream input has been queued; it blocks further feeding and submitting
     * until flush clears it.
     */
    boolean inputEos;
    /**
     * Set when the codec reports end of stream on output; END follows as soon as no output buffers
     * are left with the caller.
     */
    boolean outputEos;

    /**
     * buffer管理
     */
    private final Queue<CodecBuffer> inputQueue = new LinkedList<>();
    /**
     * The input queue holds slots waiting for the caller to fill, and this queue holds output
     * buffers waiting for the caller to release. Both keep the order in which the codec handed the
     * indices out, and only the head of each is ever worked on.
     */
    private final Queue<CodecBuffer> outputQueue = new LinkedList<>();

    /**
     * 配置
     */
    private final T config;
    /**
     * Most recent format reported through INFO_OUTPUT_FORMAT_CHANGED; it is null until the codec
     * first reports one.
     */
    private MediaFormat outputFormat;

    /**
     * listener
     */
    private OutputFormatListener outputFormatListener;


    public CodecWrapper(T config) {
        this.state = CodecState.NEW;
        // TextUtils.isEmpty rejects both a null and an empty MIME type, so every wrapper that gets
        // built has a type for the codec lookups.
        if (TextUtils.isEmpty(config.getMimeType())) {
            throw new IllegalStateException("mime type is not null");
        }
        this.config = config;
    }

    // ============================== 抽象方法 ==============================

    /**
     * 创建主流程编码器实例
     *
     * @param config 配置
     * @return 编码器实例
     * @throws IOException ioe
     */
    protected abstract MediaCodec createPrimaryCodec(T config) throws IOException;

    /**
     * 配置编码器
     *
     * @param codec  编码器实例
     * @param config 配置
     */
    protected abstract void configureCodec(MediaCodec codec, T config);

    /**
     * 创建备用流程编码器实例
     *
     * @param config 配置
     * @return 编码器实例
     * @throws IOException ioe
     */
    protected abstract MediaCodec createFallbackCodec(T config) throws IOException;

    // ============================== 钩子方法 ==============================

    /**
     * 输出流的格式发送变化时调用此方法
     */
    protected void onOutputFormatChanged(MediaFormat format) {
    }

    /**
     * 在编码器启动后调用此方法
     */
    protected void onStarted() {
    }

    /**
     * 在编码器刷新后调用此方法
     */
    protected void onFlushed() {
    }

    /**
     * 在编码器释放之前调用此方法
     */
    protected void onReleasing() {
    }

    // ============================== public methods ==============================

    public final void prepare() {
        // Runs only from NEW, so a second call after success, or any call after release, does
        // nothing, while a failed call can be retried.
        if (state != CodecState.NEW) {
            return;
        }
        MediaCodec codec = null;
        try {
            try {
                // A null primary codec is not an error: configure and start are skipped and
                // control goes straight to the fallback below.
                codec = createPrimaryCodec(config);
                if (codec != null) {
                    configureCodec(codec, config);
                    codec.start();
                }
            } catch (Exception e) {
                // Failures on the primary path are only logged; the partly set-up codec is
                // released and set to null so the fallback path takes over.
                LogUtils.warn(e);
                if (codec != null) {
                    try {
                        codec.release();
                        codec = null;
                    } catch (Exception ex) {
                        LogUtils.warn(ex);
                    }
                }
            }
            // Failures in the fallback path release the fallback codec and then reach the outer
            // handler, where they are rethrown as a RuntimeException, and state stays NEW.
            if (codec == null) {
                codec = createFallbackCodec(config);
                try {
                    configureCodec(codec, config);
                    codec.start();
                } catch (Exception e) {
                    if (codec != null) {
                        try {
                            codec.release();
                        } catch (Exception ex) {
                            LogUtils.warn(ex);
                        }
                    }
                    throw e;
                }
            }
            // The field is assigned only after start has succeeded, so the other methods never see
            // a codec that failed to start.
            this.codec = codec;
            state = CodecState.PREPARE;
            onStarted();
        } catch (Exception e) {
            String msg;
            // CodecException.getErrorCode exists only from API 23, so only there is the error code
            // turned into a name; otherwise the exception message is used, with an empty string
            // for null.
            if (Build.VERSION.SDK_INT >= 23 && e instanceof MediaCodec.CodecException) {
                msg = toErrorName(((MediaCodec.CodecException) e).getErrorCode());
            } else {
                msg = e.getMessage() == null ? "" : e.getMessage();
            }
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * 将输入buffer的索引出列
     */
    public final void feedInputBuffer() {
        // Accepts PREPARE as well as RUNNING because the first dequeued slot is what moves the
        // state to RUNNING.
        if (state != CodecState.PREPARE && state != CodecState.RUNNING) {
            return;
        }
        if (inputEos) {
            return;
        }
        // Waits up to 2000 microseconds. A negative result means no slot is free yet, and the call
        // simply returns to be tried again on the next loop pass.
        int index = codec.dequeueInputBuffer(2000);
        if (index >= 0) {
            ByteBuffer buffer;
            // From API 21 the buffer is fetched by index with getInputBuffer; older levels index
            // the array returned by getInputBuffers.
            if (Build.VERSION.SDK_INT >= 21) {
                buffer = codec.getInputBuffer(index);
            } else {
                buffer = codec.getInputBuffers()[index];
            }
            // The entry records the slot index and its buffer; the caller writes data into the
            // buffer and fills its BufferInfo before submitInputBuffer reads them.
            CodecBuffer nodeLiveBuffer = CodecBuffer.obtain();
            nodeLiveBuffer.setBufferId(index);
            nodeLiveBuffer.setBuffer(buffer);
            inputQueue.offer(nodeLiveBuffer);
            // Reaching RUNNING here is what lets submitInputBuffer, readOutputBuffer and
            // releaseOutputBuffer act at all.
            state = CodecState.RUNNING;
        }
    }

    /**
     * 将索引入列
     */
    public final void submitInputBuffer() {
        if (state != CodecState.RUNNING) {
            return;
        }
        if (inputEos) {
            return;
        }
        // Works on the queue head, the oldest dequeued slot, so slots go back to the codec in the
        // order they were handed out; with nothing queued the call returns without touching the
        // codec.
        CodecBuffer nodeLiveBuffer = peekInputBuffer();
        if (nodeLiveBuffer == null) {
            return;
        }
        inputQueue.remove();
        // Offset, size, timestamp and flags all come from the BufferInfo the caller filled on this
        // entry.
        MediaCodec.BufferInfo info = nodeLiveBuffer.getBufferInfo();
        int index = nodeLiveBuffer.getBufferId();
        int offset = info.offset;
        int size = info.size;
        long pts = info.presentationTimeUs;
        int flag = info.flags;
        // An end-of-stream entry is sent as an empty buffer: offset, size and timestamp become 0
        // while the flags keep the end-of-stream bit. Any slots still queued behind it are
        // recycled and dropped, and inputEos stops later feeds and submits.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            for (CodecBuffer nb : inputQueue) {
                nb.recycle();
            }
            inputQueue.clear();
            inputEos = true;
            offset = 0;
            size = 0;
            pts = 0;
        }
        // Position and limit are set to the range being submitted. For example, offset 0 and size
        // 4096 give position 0 and limit 4096, and an end-of-stream entry gives 0 and 0.
        ByteBuffer buffer = nodeLiveBuffer.getBuffer();
        ((Buffer) buffer).position(offset);
        ((Buffer) buffer).limit(offset + size);
        codec.queueInputBuffer(index, offset, size, pts, flag);
        // The entry is recycled only after queueInputBuffer has taken its index.
        nodeLiveBuffer.recycle();
    }

    /**
     * 获取输出的buffer
     */
    public final void readOutputBuffer() {
        // Needs RUNNING, so nothing is read until feedInputBuffer has dequeued at least one input
        // slot, and nothing is read after END.
        if (state != CodecState.RUNNING) {
            return;
        }
        if (outputEos) {
            return;
        }
        // An entry is obtained up front because dequeueOutputBuffer writes offset, size, timestamp
        // and flags straight into its BufferInfo.
        CodecBuffer nodeLiveBuffer = CodecBuffer.obtain();
        MediaCodec.BufferInfo info = nodeLiveBuffer.getBufferInfo();
        // Waits up to 2000 microseconds. Negative results other than a format change, such as no
        // buffer being ready yet, fall through and only recycle the entry.
        int index = codec.dequeueOutputBuffer(info, 2000);
        if (index >= 0) {
            // Output counts as data only if it is not codec-config, has a positive size and has a
            // timestamp of zero or more. For example, a config buffer of size 30 is returned at
            // once and never queued.
            boolean withData = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                    && info.size > 0 && info.presentationTimeUs >= 0;
            // End-of-stream output without data is returned to the codec at once. END is reached
            // only when no output buffers remain with the caller; otherwise releaseOutputBuffer
            // sets it after the last one.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && !withData) {
                codec.releaseOutputBuffer(index, false);
                outputEos = true;
                if (outputQueue.size() == 0) {
                    state = CodecState.END;
                }
            } else if (!withData) {
                // Config or empty output that is not end of stream goes back to the codec without
                // rendering.
                codec.releaseOutputBuffer(index, false);
            } else {
                ByteBuffer buffer;
                if (Build.VERSION.SDK_INT >= 21) {
                    // As with input, getOutputBuffer by index is used from API 21 and the buffer
                    // array below that level.
                    buffer = codec.getOutputBuffer(index);
                } else {
                    buffer = codec.getOutputBuffers()[index];
                }
                nodeLiveBuffer.setBufferId(index);
                nodeLiveBuffer.setBuffer(buffer);
                outputQueue.add(nodeLiveBuffer);
                // An end-of-stream buffer that carries data is handed over and ends the output.
                outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                //don't recycle,wait until user release
                return;
            }
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The new format is stored, then passed to the subclass hook, then to the listener if
            // one is set, all on the thread calling readOutputBuffer.
            outputFormat = codec.getOutputFormat();
            onOutputFormatChanged(outputFormat);
            if (outputFormatListener != null) {
                outputFormatListener.onOutputFormat(outputFormat);
            }
        }
        // Reached in every case except the data case, which returned early because that entry now
        // sits in outputQueue.
        nodeLiveBuffer.recycle();
    }

    /**
     * 抛弃数据
     */
    public final void discardOutputBuffer() {
        releaseOutputBuffer(false);
    }

    /**
     * 释放数据
     *
     * @param render 如果是视频数据，true则渲染到Surface
     */
    public final void releaseOutputBuffer(boolean render) {
        // Only RUNNING is accepted, so once END is reached further calls do nothing until flush.
        if (state != CodecState.RUNNING) {
            return;
        }
        // Always releases the oldest held output, so render choices apply in decode order; with an
        // empty queue the call does nothing.
        CodecBuffer nodeLiveBuffer = outputQueue.poll();
        if (nodeLiveBuffer == null) {
            return;
        }
        // With render true the buffer is drawn to the Surface given at configure time; with false
        // it is only returned to the codec.
        codec.releaseOutputBuffer(nodeLiveBuffer.getBufferId(), render);
        nodeLiveBuffer.recycle();
        // This is where END is reached when the end-of-stream buffer carried data, or when other
        // outputs were still held when it arrived.
        if (outputEos && outputQueue.size() == 0) {
            state = CodecState.END;
        }
    }

    /**
     * 清空流
     */
    public final void flush() {
        // Allowed from RUNNING or END and always leaves the state RUNNING, so decoding can start
        // over after the stream has ended; from NEW or PREPARE it does nothing.
        if (state == CodecState.END || state == CodecState.RUNNING) {
            state = CodecState.RUNNING;
            // After codec.flush every earlier buffer index is invalid, so both queues and both
            // end-of-stream flags are reset together, and onFlushed runs last.
            inputEos = false;
            outputEos = false;
            inputQueue.clear();
            outputQueue.clear();
            codec.flush();
            onFlushed();
        }
    }

    /**
     * True from a successful prepare until the output ends or the wrapper is released; false in
     * NEW, END and RELEASE.
     */
    public boolean isActive() {
        return state == CodecState.PREPARE || state == CodecState.RUNNING;
    }

    /**
     * True only while the state is END; flush or release move the state away again.
     */
    public boolean isEndOfStream() {
        return state == CodecState.END;
    }

    /**
     * 释放编码信息
     */
    public final void release() {
        // A second release returns at once, so the codec is stopped and released at most once, and
        // afterwards every step method returns early because none accepts RELEASE.
        if (state == CodecState.RELEASE) {
            return;
        }
        // In NEW no codec exists, so only the state changes; in every other state the subclass
        // hook runs before stop and release, while the codec can still be used.
        if (state != CodecState.NEW) {
            state = CodecState.RELEASE;
            onReleasing();
            codec.stop();
            codec.release();
        } else {
            state = CodecState.RELEASE;
        }
    }

    /**
     * Returns the oldest dequeued input slot without removing it; the caller fills this entry
     * before calling submitInputBuffer.
     */
    public final CodecBuffer peekInputBuffer() {
        return inputQueue.peek();
    }

    /**
     * Returns the oldest output entry still held, which is the one the next releaseOutputBuffer
     * gives back; null when none is held.
     */
    public final CodecBuffer peekOutputBuffer() {
        return outputQueue.peek();
    }

    public final CodecState getState() {
        return state;
    }

    /**
     * The listener is called after onOutputFormatChanged each time readOutputBuffer sees a format
     * change; passing null turns these calls off.
     */
    public void setOutputFormatListener(OutputFormatListener outputFormatListener) {
        this.outputFormatListener = outputFormatListener;
    }

    /**
     * 创建硬解
     */
    public static MediaCodec createHardwareDecoder(String mime) throws IOException {
        // Returns the first hardware decoder for the MIME type in codec list order, or null when
        // the type is unknown or only software decoders exist; createByCodecName can still throw
        // IOException.
        List<MediaCodecInfo> codecInfos = decoderInfos.get(mime);
        if (codecInfos == null || codecInfos.size() == 0) {
            // not found hardware codec
            return null;
        }

        for (MediaCodecInfo codecInfo : codecInfos) {
            if (isHardwareCodec(codecInfo)) {
                return MediaCodec.createByCodecName(codecInfo.getName());
            }
        }
        // else, not found hardware codec
        return null;
    }

    /**
     * 创建软解
     */
    public static MediaCodec createSoftwareDecoder(String mime) throws IOException {
        // Picks the first decoder that isHardwareCodec rejects; from Android Q that means any
        // decoder not flagged as hardware-accelerated.
        List<MediaCodecInfo> codecInfos = decoderInfos.get(mime);
        if (codecInfos == null || codecInfos.size() == 0) {
            // not found software codec
            return null;
        }

        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!isHardwareCodec(codecInfo)) {
                //noinspection ConstantConditions
                return MediaCodec.createByCodecName(codecInfo.getName());
            }
        }
        // else, not found software codec
        return null;
    }

    public static MediaCodec createHardwareEncoder(String mime) throws IOException {
        // Same search as createHardwareDecoder, but over the encoder map.
        List<MediaCodecInfo> codecInfos = encoderInfos.get(mime);
        if (codecInfos == null || codecInfos.size() == 0) {
            // not found hardware codec
            return null;
        }

        for (MediaCodecInfo codecInfo : codecInfos) {
            if (isHardwareCodec(codecInfo)) {
                return MediaCodec.createByCodecName(codecInfo.getName());
            }
        }
        // else, not found hardware codec
        return null;
    }

    public static MediaCodec createSoftwareEncoder(String mime) throws IOException {
        // Same search as createSoftwareDecoder, but over the encoder map.
        List<MediaCodecInfo> codecInfos = encoderInfos.get(mime);
        if (codecInfos == null || codecInfos.size() == 0) {
            // not found software codec
            return null;
        }

        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!isHardwareCodec(codecInfo)) {
                //noinspection ConstantConditions
                return MediaCodec.createByCodecName(codecInfo.getName());
            }
        }
        // else, not found software codec
        return null;
    }

    /**
     * 是否为硬件编码器
     */
    private static boolean isHardwareCodec(MediaCodecInfo info) {
        // From Android Q the platform flag decides. Before that the answer is the inverse of the
        // name rules in isSoftwareCodec, so on those levels each codec is either hardware or
        // software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        return !isSoftwareCodec(info);
    }

    /**
     * 是否为软件编码器
     */
    private static boolean isSoftwareCodec(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        }
        // Names are lowercased first, so matching ignores case. For example,
        // OMX.google.h264.decoder matches omx.google. and counts as software, while a name such as
        // omx.vendor.avc.decoder matches no rule and counts as hardware.
        String name = info.getName().toLowerCase();

        // Names starting with arc. count as hardware before any other rule is tried.
        if (name.startsWith("arc.")) {
            return false;
        }

        // Besides the listed software prefixes and names, any name that starts with neither omx.
        // nor c2. counts as software.
        return name.startsWith("omx.google.")
                || name.startsWith("omx.ffmpeg.")
                || (name.startsWith("omx.sec.") && name.contains(".sw."))
                || name.equals("omx.qcom.video.decoder.hevcswvdec")
                || name.startsWith("c2.android.")
                || name.startsWith("c2.google.")
                || (!name.startsWith("omx.") && !name.startsWith("c2."));
    }

    /**
     * Maps a CodecException error code to a fixed name for the message of the exception thrown by
     * prepare; codes not listed give CODEC_ERROR_UNKNOWN.
     */
    private static String toErrorName(int errorCode) {
        switch (errorCode) {
            case -4999:
                return "CODEC_ERROR_ERROR_CAS_VENDOR_MIN";
            case -4500:
                return "CODEC_ERROR_CAS_VENDOR_MAX";
            case -4018:
                return "CODEC_ERROR_CAS_REBOOTING";
            case -4017:
                return "CODEC_ERROR_CAS_BLACKOUT";
            case -4016:
                return "CODEC_ERROR_CAS_CARD_INVALID";
            case -4015:
                return "CODEC_ERROR_CAS_CARD_MUTE";
            case -4014:
                return "CODEC_ERROR_CAS_NO_CARD";
            case -4013:
                return "CODEC_ERROR_CAS_NEED_PAIRING";
            case -4012:
                return "CODEC_ERROR_CAS_NEED_ACTIVATION";
            case -4011:
                return "CODEC_ERROR_CAS_INSUFFICIENT_OUTPUT_PROTECTION";
            case -4010:
                return "CODEC_ERROR_CAS_RESOURCE_BUSY";
            case -4009:
                return "CODEC_ERROR_CAS_DEVICE_REVOKED";
            case -4008:
                return "CODEC_ERROR_CAS_NOT_PROVISIONED";
            case -4007:
                return "CODEC_ERROR_CAS_TAMPER_DETECTED";
            case -4006:
                return "CODEC_ERROR_CAS_CANNOT_HANDLE";
            case -4005:
                return "CODEC_ERROR_CAS_DECRYPT";
            case -4004:
                return "CODEC_ERROR_CAS_DECRYPT_UNIT_NOT_INITIALIZED";
            case -4003:
                return "CODEC_ERROR_CAS_SESSION_NOT_OPENED";
            case -4002:
                return "CODEC_ERROR_CAS_LICENSE_EXPIRED";
            case -4001:
                return "CODEC_ERROR_CAS_NO_LICENSE";
            case -4000:
                return "CODEC_ERROR_CAS_UNKNOWN";
            case -2999:
                return "CODEC_ERROR_DRM_VENDOR_MIN";
            case -3000:
                return "CODEC_ERROR_HEARTBEAT_TERMINATE_REQUESTED";
            case -2500:
                return "CODEC_ERROR_DRM_VENDOR_MAX";
            case -2016:
                return "CODEC_ERROR_DRM_INVALID_STATE";
            case -2015:
                return "CODEC_ERROR_DRM_SESSION_LOST_STATE";
            case -2014:
                return "CODEC_ERROR_DRM_RESOURCE_CONTENTION";
            case -2013:
                return "CODEC_ERROR_DRM_FRAME_TOO_LARGE";
            case -2012:
                return "CODEC_ERROR_DRM_INSUFFICIENT_SECURITY";
            case -2011:
                return "CODEC_ERROR_DRM_INSUFFICIENT_OUTPUT_PROTECTION";
            case -2010:
                return "CODEC_ERROR_DRM_RESOURCE_BUSY";
            case -2009:
                return "CODEC_ERROR_DRM_DEVICE_REVOKED";
            case -2008:
                return "CODEC_ERROR_DRM_NOT_PROVISIONED";
            case -2007:
                return "CODEC_ERROR_DRM_TAMPER_DETECTED";
            case -2006:
                return "CODEC_ERROR_DRM_CANNOT_HANDLE";
            case -2005:
                return "CODEC_ERROR_DRM_DECRYPT";
            case -2004:
                return "CODEC_ERROR_DRM_DECRYPT_UNIT_NOT_INITIALIZED";
            case -2003:
                return "CODEC_ERROR_DRM_SESSION_NOT_OPENED";
            case -2002:
                return "CODEC_ERROR_DRM_LICENSE_EXPIRED";
            case -2001:
                return "CODEC_ERROR_DRM_NO_LICENSE";
            case -2000:
                return "CODEC_ERROR_DRM_UNKNOWN";
            case -1014:
                return "CODEC_ERROR_INFO_OUTPUT_BUFFERS_CHANGED";
            case -1013:
                return "CODEC_ERROR_INFO_DISCONTINUITY";
            case -1012:
                return "CODEC_ERROR_INFO_FORMAT_CHANGED";
            case -1011:
                return "CODEC_ERROR_END_OF_STREAM";
            case -1010:
                return "CODEC_ERROR_UNSUPPORTED";
            case -1009:
                return "CODEC_ERROR_BUFFER_TOO_SMALL";
            case -1008:
                return "CODEC_ERROR_OUT_OF_RANGE";
            case -1007:
                return "CODEC_ERROR_MALFORMED";
            case -1005:
                return "CODEC_ERROR_CONNECTION_LOST";
            case -1004:
                return "CODEC_ERROR_IO";
            case -1003:
                return "CODEC_ERROR_CANNOT_CONNECT";
            case -1002:
                return "CODEC_ERROR_UNKNOWN_HOST";
            case -1001:
                return "CODEC_ERROR_NOT_CONNECTED";
            case -1000:
                return "CODEC_ERROR_ALREADY_CONNECTED";
            case -88:
                return "CODEC_ERROR_INVALID_OPERATION";
            case -32:
                return "CODEC_ERROR_DEAD_OBJECT";
            case -22:
                return "CODEC_ERROR_BAD_VALUE";
            case -19:
                return "CODEC_ERROR_NO_INIT";
            case -17:
                return "CODEC_ERROR_ALREADY_EXISTS";
            case -12:
                return "CODEC_ERROR_NO_MEMORY";
            case -2:
                return "CODEC_ERROR_NAME_NOT_FOUND";
            case -1:
                return "CODEC_ERROR_PERMISSION_DENIED";
            case -2147483641:
                return "CODEC_ERROR_FDS_NOT_ALLOWED";
            case -2147483646:
                return "CODEC_ERROR_FAILED_TRANSACTION";
            case -2147483640:
                return "CODEC_ERROR_UNEXPECTED_NULL";
            case -2147483647:
                return "CODEC_ERROR_BAD_TYPE";
            default:
                return "CODEC_ERROR_UNKNOWN";
        }
    }


    /**
     * Receives each output format change seen by readOutputBuffer, after the subclass hook has
     * run.
     */
    public interface OutputFormatListener {
        void onOutputFormat(MediaFormat format);
    }
}
