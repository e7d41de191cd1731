/*
 * Runs one MediaCodec that encodes or decodes a single audio or video stream, pulling input frames
 * from an InputFrameListener and handing output frames to the base-class callbacks. onSetup checks
 * the mime type and input format, creates the codec through MediaCodecUtils, lets an
 * InputFormatListener adjust the format, checks video size against the codec's capabilities, then
 * configures and starts it. Each onNext call feeds at most one input buffer and drains at most one
 * output buffer, reusing a single FrameBuffer for both. setInputFormat and setOutputSurface must
 * be called before setup; onEnd drains to end of stream, seeking flushes, and onFrameStop releases
 * everything.
 */
package com.jalnelix.android.lib.media.mediakit.codec.frame;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.codec.util.MediaCodecUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FrameCodec extends BaseFrameService {
    //input数据超时时间
    private static final int INPUT_TIME_OUT_US = 1000;

    //output数据超时时间
    private static final int OUTPUT_TIME_OUT_US = 1000;

    /**
     * Format passed to configure; it must be set through setInputFormat before setup, and
     * onFrameStop clears it again.
     */
    private MediaFormat inputFormat;
    /**
     * Latest format reported by the codec on INFO_OUTPUT_FORMAT_CHANGED; null until then and after
     * stop.
     */
    private MediaFormat outputFormat;

    private String mimeType;
    private CodecType codecType;
    /**
     * Created during setup only for a video encoder, which then takes its frames from this surface
     * instead of from queued input buffers.
     */
    private Surface inputSurface;
    /**
     * Decoder render target given to configure; output buffers with data are rendered to it when
     * released.
     */
    private Surface outputSurface;
    private MediaCodecInfo.CodecCapabilities codecCapabilities;
    private MediaCodec mediaCodec;
    /**
     * Set once END_OF_STREAM has been queued as input; reset by seek and stop.
     */
    private boolean inputDone;
    /**
     * Set once an output buffer carries END_OF_STREAM, after which onNext returns false.
     */
    private boolean outputDone;
    private MediaCodec.BufferInfo bufferInfo;

    private InputFormatListener inputFormatListener;
    private InputFrameListener inputFrameListener;

    /**
     * Shared by the input step, where the listener fills it, and the output step, where it
     * describes the codec's output, so its contents only hold until the next step.
     */
    private FrameBuffer frameBuffer = new FrameBuffer();
    /**
     * True only while onEnd drains the codec; it makes the next input step queue END_OF_STREAM
     * whatever the listener supplied.
     */
    private boolean doEnding = false;

    public FrameCodec(CodecType codecType, FrameType frameType, String mimeType) {
        super(frameType);
        this.codecType = codecType;
        this.mimeType = mimeType;
    }

    public void setOutputSurface(Surface outputSurface) {
        // Encoders are configured without an output surface, so the value is ignored for them.
        if (codecType == CodecType.ENCODE) {
            return;
        }
        this.outputSurface = outputSurface;
    }


    public MediaCodecInfo.CodecCapabilities getCodecCapabilities() {
        return codecCapabilities;
    }


    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    protected boolean onSetup() throws Exception {
        bufferInfo = new MediaCodec.BufferInfo();
        // 检查 mime
        if (TextUtils.isEmpty(this.mimeType)) {
            throw new Exception("codec need mime type");
        }

        // 检查 input format
        if (inputFormat == null) {
            throw new Exception("codec need input format");
        }

        // 获取 MediaCodec
        MediaCodecUtils.initMediaCodeList();
        this.mediaCodec = MediaCodecUtils.createCodecByType(mimeType, codecType);
        // A null codec from the lookup is turned into a setup failure.
        if (mediaCodec == null) {
            throw new Exception("media codec can not create by " + mimeType);
        }

        // 获取 MediaCodec 能力
        this.codecCapabilities = MediaCodecUtils.getCapabilitiesForType(this.mediaCodec.getCodecInfo(), mimeType);

        // The listener receives the format object itself before validation, so any change it makes
        // is what the checks below and configure see.
        if (inputFormatListener != null) {
            if (inputFormat == null) {
                inputFormat = new MediaFormat();
                inputFormat.setString(MediaFormat.KEY_MIME, mimeType);
            }
            inputFormatListener.onInputFormat(this, inputFormat);
        }

        LogUtils.debug("mediacodec input format is " + inputFormat);

        // check input format
        if (this.frameType == FrameType.VIDEO) {
            if (!MediaFormatUtils.isCompleteVideoDecodeFormat(inputFormat)) {
                throw new Exception("media codec video input format is not complete");
            }

            // check video width and height
            int width = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_WIDTH);
            int height = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_HEIGHT);
            // These defaults mean no limit when capabilities can't be read: before Lollipop, or
            // when the lookup throws, as for a codec with no video capabilities.
            int maxWidth = Integer.MAX_VALUE;
            int maxHeight = Integer.MAX_VALUE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Range<Integer> rangeWidth = codecCapabilities.getVideoCapabilities().getSupportedWidths();
                    maxWidth = rangeWidth.getUpper();
                    Range<Integer> rangeHeight = codecCapabilities.getVideoCapabilities().getSupportedHeights();
                    maxHeight = rangeHeight.getUpper();
                } catch (Exception ex) {
                    LogUtils.debug(ex);
                }
            }

            // compare in double so that the unlimited defaults do not overflow
            if (((double) width * height) > ((double) maxHeight * maxWidth * 4)) {
                throw new Exception("media codec " + mediaCodec.getCodecInfo().getName() + " not support width or height, width:" + width + " height:" + height + " maxWidth:" + maxWidth + " maxHeight:" + maxHeight);
            }
        } else if (this.frameType == FrameType.AUDIO) {
            if (!MediaFormatUtils.isCompleteAudioFormat(inputFormat)) {
                throw new Exception("media codec audio input format is not complete");
            }
        }

        // The codec type supplies the configure flag, which selects encoder or decoder mode.
        this.mediaCodec.configure(inputFormat, outputSurface, null, this.codecType.getFlag());

        // MediaCodec only allows createInputSurface between configure and start, which is why it
        // sits here.
        if (this.frameType == FrameType.VIDEO && this.codecType == CodecType.ENCODE) {
            this.inputSurface = mediaCodec.createInputSurface();
        }

        // 启动
        this.mediaCodec.start();

        return true;
    }

    /**
     * Drains the codec: doEnding forces END_OF_STREAM on the next input step, a video encoder fed
     * through its input surface is told directly with signalEndOfInputStream, and next() is called
     * repeatedly until it returns false, after which the end callback fires.
     */
    @Override
    protected void onEnd() {
        // 标识需要结束
        doEnding = true;

        //发送结束信号
        if (codecType == CodecType.ENCODE && this.frameType == FrameType.VIDEO) {
            try {
                mediaCodec.signalEndOfInputStream();
            } catch (Exception ex) {
                LogUtils.warn(ex);
            }
        }

        // 执行编解码，直到结束
        boolean next = true;
        // Blocks the calling thread until the drain finishes; each onNext pass waits at most the
        // two 1 ms dequeue timeouts.
        while (next) {
            next = this.next();
        }

        doEnding = false;

        onFrameBufferEndCallBack();
    }

    /**
     * set input format, will use for codec config
     */
    public void setInputFormat(MediaFormat inputFormat) {
        this.inputFormat = inputFormat;
    }

    /**
     * get input format
     */
    public MediaFormat getInputFormat() {
        return inputFormat;
    }

    @Override
    public boolean onNext() {
        // doing input data
        if (!inputDone) {
            // Without a frame listener no input buffer is dequeued, which is how a surface-fed
            // encoder runs; the listener writes a frame straight into the codec's input buffer,
            // and its size, offset, presentationTimeUs and flags are read back afterwards.
            if (inputFrameListener != null) {
                int inputIndex = mediaCodec.dequeueInputBuffer(INPUT_TIME_OUT_US);
                LogUtils.verbose("frame codec" + getFrameType() + "dequeueInputBuffer" + inputIndex);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = MediaCodecUtils.getInputBuffer(mediaCodec, inputIndex);
                    inputBuffer.clear();

                    //准备frameBuffer
                    frameBuffer.clear();
                    frameBuffer.setBuffer(inputBuffer);

                    //读取frame
                    inputFrameListener.onInputFrameAvailable(frameBuffer);

                    //如果发现是 Flag为end标记，则进行解码结束
                    if (frameBuffer.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM || doEnding) {
                        mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else if (frameBuffer.size > 0 && frameBuffer.presentationTimeUs >= 0L) {
                        LogUtils.verbose("frame codec" + getFrameType() + " pts " + frameBuffer.presentationTimeUs + "key frame" + (frameBuffer.flags== MediaCodec.BUFFER_FLAG_KEY_FRAME));
                        mediaCodec.queueInputBuffer(inputIndex, frameBuffer.offset, frameBuffer.size, frameBuffer.presentationTimeUs, frameBuffer.flags);
                    } else {
                        // No frame was read, so the input buffer is handed back empty.
                        mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, 0);
                    }
                }
            }
        }

        // doing output data
        if (!outputDone) {
            // The reused BufferInfo is zeroed before each dequeue so that a result without a
            // buffer leaves no values from the previous frame.
            bufferInfo.size = 0;
            bufferInfo.presentationTimeUs = 0L;
            bufferInfo.flags = 0;
            bufferInfo.offset = 0;
            int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, OUTPUT_TIME_OUT_US);
            LogUtils.verbose("frame codec" + getFrameType() + "dequeueOutputBuffer" + outputIndex);
            if (outputIndex >= 0) {
                ByteBuffer outputBuffer = MediaCodecUtils.getOutputBuffer(mediaCodec, outputIndex);

                //buffer的限制
                outputBuffer.position(bufferInfo.offset);
                // Position and limit bound exactly the valid bytes: offset 0 and size 1024 give
                // position 0 and limit 1024.
                outputBuffer.limit(bufferInfo.size + bufferInfo.offset);

                //如果infoSize > 0 指明已准备好帧数据
                boolean hasDataBuffer = bufferInfo.size != 0 ? true : false;

                //如果是视频帧解码，需要渲染到surface
                boolean render = hasDataBuffer && outputSurface != null ? true : false;

                // The shared FrameBuffer now describes the output; listeners only receive buffers
                // with data, while a zero-size buffer, such as a bare end-of-stream marker, still
                // reaches the end check below.
                frameBuffer.clear();
                frameBuffer.offset = bufferInfo.offset;
                frameBuffer.size = bufferInfo.size;
                frameBuffer.presentationTimeUs = bufferInfo.presentationTimeUs;
                frameBuffer.flags = bufferInfo.flags;

                if (hasDataBuffer) {
                    frameBuffer.setBuffer(outputBuffer);
                    this.onFrameBufferAvailableCallBack(frameBuffer);
                }

                //释放 output buffer
                outputBuffer.clear();
                // Releasing with render true shows a decoded frame on outputSurface; the release
                // callback only runs after the codec has the buffer back, so listeners must take
                // what they need in the available callback.
                mediaCodec.releaseOutputBuffer(outputIndex, render);
                if (hasDataBuffer) {
                    this.onFrameBufferReleaseCallBack(frameBuffer);
                }

                // 标识解码结束
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                    return false;
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                this.outputFormat = mediaCodec.getOutputFormat();
                LogUtils.debug("mediacodec output format is " + outputFormat);

                this.onMediaFormatChangedCallBack(outputFormat);
            }

            // Other negative results, such as try-again-later, also return true so the caller
            // keeps stepping.
            return true;
        }

        // Reached only after the output side has seen end of stream.
        return false;
    }

    /**
     * flush discards queued input and pending output, and clearing both done flags lets onNext
     * resume feeding and draining at the new position; before setup, nothing happens here.
     */
    @Override
    public void onFrameSeekTo(long seekTime) {
        super.onFrameSeekTo(seekTime);
        if (this.mediaCodec != null) {
            inputDone = false;
            outputDone = false;
            mediaCodec.flush();
        }
    }

    @Override
    public MediaFormat getOutFormat() {
        return outputFormat;
    }

    /**
     * Releases the codec and any encoder input surface and clears the formats, surfaces and done
     * flags, so setInputFormat and setOutputSurface must be called again before another setup.
     */
    @Override
    public void onFrameStop() {
        super.onFrameStop();
        if (this.mediaCodec != null) {
            this.mediaCodec.stop();
            this.mediaCodec.release();
        }

        if (this.inputSurface != null) {
            this.inputSurface.release();
            this.inputSurface = null;
        }

        this.codecCapabilities = null;
        this.mediaCodec = null;
        this.inputDone = false;
        this.outputDone = false;
        this.outputSurface = null;
        this.outputFormat = null;
        this.inputFormat = null;
    }

    /**
     * 将宽度按编码器要求的对齐值（默认16）向上取整
     */
    public int alignWidth(int width) {
        if (width <= 0) {
            return width;
        }

        double originWidth = width;
        int widthAlign = 16;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                widthAlign = codecCapabilities.getVideoCapabilities().getWidthAlignment();
            }
        } catch (Exception ex) {
            LogUtils.debug(ex);
        }

        return (int) Math.ceil(originWidth / widthAlign) * widthAlign;
    }

    /**
     * Same rounding for height using the codec's height alignment: with 16, 1080 becomes
     * ceil(67.5) = 68, times 16 = 1088.
     */
    public int alignHeight(int height) {
        if (height <= 0) {
            return height;
        }

        double originHeight = height;
        int heightAlign = 16;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                heightAlign = codecCapabilities.getVideoCapabilities().getHeightAlignment();
            }
        } catch (Exception ex) {
            LogUtils.debug(ex);
        }

        return (int) Math.ceil(originHeight / heightAlign) * heightAlign;
    }

    /**
     * Returns the largest level constant the codec lists for the given AVC profile, or 1 when
     * capabilities are missing or the profile isn't listed; MediaCodecInfo level constants grow
     * with the level, so the largest value is the highest supported level.
     */
    public int getSuggestAvcLevel(int avcProfile) {
        int level = 1;
        if (codecCapabilities == null) {
            return level;
        }

        MediaCodecInfo.CodecProfileLevel[] profiles = codecCapabilities.profileLevels;
        // try find suitable level
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profiles) {
            if (profileLevel.profile != avcProfile) {
                continue;
            }

            // check suit
            if (profileLevel.level > level) {
                level = profileLevel.level;
            }
        }

        return level;
    }

    public void setInputFormatListener(InputFormatListener inputFormatListener) {
        this.inputFormatListener = inputFormatListener;
    }

    public void setInputFrameListener(InputFrameListener inputFrameListener) {
        this.inputFrameListener = inputFrameListener;
    }

    /**
     * Called during setup after the codec is created and before validation, with the format that
     * configure will receive.
     */
    public interface InputFormatListener {
        void onInputFormat(FrameCodec frameCodec, MediaFormat inputFormat);
    }

    /**
     * Called once per input step with a FrameBuffer that wraps a cleared codec input buffer; the
     * implementation fills it and sets its size, timestamp and flags.
     */
    public interface InputFrameListener {
        void onInputFrameAvailable(FrameBuffer inputFrameBuffer);
    }
}
