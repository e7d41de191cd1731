/*
 * Wraps a FrameCodec in encode mode behind the BaseFrameService lifecycle. The setters collect the
 * MIME type, bit rate, input format and input frame listener, and onSetup copies them into a newly
 * built FrameCodec, so they take effect only if set before setup(). Format, buffer and error
 * events from the codec flow through the wrapper classes into this encoder's callbacks and its
 * listeners. Next, end and seek go on to the codec, and a stop releases it. This class is
 * registered as the codec's input format listener, so subclasses add their encoder keys in
 * onInputFormat.
 */
package com.jalnelix.android.lib.media.mediakit.codec.encode;

import android.media.MediaFormat;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.codec.frame.BaseFrameService;
import com.jalnelix.android.lib.media.mediakit.codec.frame.CodecType;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameCodec;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameSource;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameType;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

public abstract class BaseEncoder extends BaseFrameService implements FrameSource.FrameBufferListener, FrameSource.MediaFormatListener, FrameCodec.InputFormatListener {
    protected String mimeType;
    protected int bitRate;
    /**
     * Null until a successful setup and again after stop or a failed setup; getInputSurface and
     * getOutFormat then return null.
     */
    private FrameCodec frameCodec;
    private FrameCodec.InputFrameListener inputFrameListener;
    private MediaFormat inputFormat;

    public BaseEncoder(FrameType frameType, String mimeType, int bitRate) {
        super(frameType);
        this.mimeType = mimeType;
        this.bitRate = bitRate;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setBitrate(int bitrate) {
        this.bitRate = bitrate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getBitrate() {
        return bitRate;
    }

    public MediaFormat getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(MediaFormat inputFormat) {
        this.inputFormat = inputFormat;
    }

    public void setInputFrameListener(FrameCodec.InputFrameListener inputFrameListener) {
        this.inputFrameListener = inputFrameListener;
    }

    /**
     * The wrappers route codec events into this encoder's callback methods, which reach both its
     * own overrides and listeners registered on the encoder. If the codec's setup fails, the
     * reference is dropped so the surface and format getters report null.
     */
    @Override
    protected boolean onSetup() {
        frameCodec = new FrameCodec(CodecType.ENCODE, frameType, mimeType);
        frameCodec.addMediaFormatListener(new MediaFormatListenerWrapper(this));
        frameCodec.addFrameBufferListener(new FrameBufferListenerWrapper(this));
        frameCodec.addFrameErrorListener(new FrameErrorListenerWrapper(this));
        frameCodec.setInputFormat(inputFormat);
        frameCodec.setInputFrameListener(inputFrameListener);
        frameCodec.setInputFormatListener(this);
        if (frameCodec.setup()) {
            return true;
        } else {
            frameCodec = null;
        }
        return false;
    }


    /**
     * Returns a surface only after a successful setup, so callers that feed frames through a
     * surface must call setup() first.
     */
    public Surface getInputSurface() {
        if (frameCodec == null) {
            return null;
        }
        return frameCodec.getInputSurface();
    }

    @Override
    public boolean onNext() {
        return frameCodec.next();
    }

    @Override
    protected void onEnd() {
        frameCodec.end();
    }

    @Override
    public MediaFormat getOutFormat() {
        return frameCodec != null ? frameCodec.getOutFormat() : null;
    }

    /**
     * Called from BaseFrameService.next when a pending seek is applied, so the new position
     * reaches the codec before the next frame is pulled.
     */
    @Override
    public void onFrameSeekTo(long timeUs) {
        super.onFrameSeekTo(timeUs);
        frameCodec.seekTo(timeUs);
    }

    @Override
    public void onFrameStop() {
        super.onFrameStop();
        // stop() runs this through onFrameStopCallBack even without a setup, so the codec may be
        // absent here.
        if (frameCodec != null) {
            frameCodec.stop();
            frameCodec = null;
        }
    }

    @Override
    public void onFrameError(Exception e) {
        super.onFrameError(e);
        LogUtils.error(e);
    }
}
