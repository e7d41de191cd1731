/*
 * Decodes one track type from a media file by pairing a FrameExtractor, which reads samples from
 * the file, with a FrameCodec that decodes them. onSetup checks the path, sets up the extractor
 * and rejects an unrecognized color format. It then builds the codec from the extractor's mime
 * type and output format, and routes buffer, format and error events back to this service. The
 * codec pulls input through onInputFrameAvailable, which fills each buffer from the extractor.
 * onFrameStop tears both parts down so setup can run again.
 */
package com.jalnelix.android.lib.media.mediakit.codec.decode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.codec.frame.BaseFrameService;
import com.jalnelix.android.lib.media.mediakit.codec.frame.CodecType;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameBuffer;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameCodec;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameExtractor;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameType;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.io.File;

/**
 * 音视频解码器基类
 */
public class BaseDecoder extends BaseFrameService implements FrameCodec.InputFormatListener, FrameCodec.InputFrameListener
{

    private final String path;
    private final FrameType frameType;
    private FrameExtractor frameExtractor;
    private FrameCodec frameCodec;
    private Surface surface;
    /**
     * Starts true. After a read reports no more input, the next input buffer is flagged
     * end-of-stream instead of being filled.
     */
    private boolean hasNextInputFrame;

    public BaseDecoder(String path, FrameType frameType)
    {
        super(frameType);
        this.hasNextInputFrame = true;

        this.path = path;
        this.frameType = frameType;
    }

    public void setOutputSurface(Surface outSurface)
    {
        this.surface = outSurface;
    }

    @Override
    public FrameType getFrameType()
    {
        return this.frameType;
    }

    @Override
    protected boolean onSetup() throws Exception
    {
        if (TextUtils.isEmpty(this.path))
        {
            throw new Exception("decode path is empty");
        }

        File source = new File(this.path);
        if (!source.exists() || !source.isFile())
        {
            throw new Exception("decode file is not exist");
        }

        this.frameExtractor = new FrameExtractor(this.path, this.frameType);
        this.frameExtractor.addFrameErrorListener(new BaseFrameService.FrameErrorListenerWrapper(this));
        if (!this.frameExtractor.setup())
        {
            // A failed extractor setup leaves the field null, so getDurationUs reports 0.
            this.frameExtractor = null;
            return false;
        }

        MediaFormat outFormat = this.frameExtractor.getOutFormat();
        // This check runs only when the extractor's format names a color format; a format without
        // that key goes straight on to codec setup.
        if (outFormat.containsKey("color-format"))
        {
            int colorFormat = outFormat.getInteger("color-format");
            if (!MediaFormatUtils.isRecognizedColorFormat(colorFormat))
            {
                this.frameExtractor.stop();
                this.frameExtractor = null;
                return false;
            }
        }

        this.frameCodec = new FrameCodec(CodecType.DECODE, this.frameType, this.frameExtractor.getMimeType());
        this.frameCodec.setOutputSurface(this.surface);

        this.frameCodec.addFrameBufferListener(new BaseFrameService.FrameBufferListenerWrapper(this));
        this.frameCodec.addMediaFormatListener(new BaseFrameService.MediaFormatListenerWrapper(this));
        this.frameCodec.addFrameErrorListener(new BaseFrameService.FrameErrorListenerWrapper(this));


        // The listeners are attached before the input format is set and before setup runs, so any
        // callback from those calls already reaches this object.
        this.frameCodec.setInputFormatListener(this);
        this.frameCodec.setInputFrameListener(this);

        this.frameCodec.setInputFormat(this.frameExtractor.getOutFormat());

        if (!this.frameCodec.setup())
        {
            // When codec setup fails, the extractor is stopped as well, so neither part is left
            // running.
            this.frameCodec = null;
            this.frameExtractor.stop();
            this.frameExtractor = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean onNext()
    {
        return this.frameCodec.next();
    }

    public FrameExtractor getFrameExtractor()
    {
        return frameExtractor;
    }

    @Override
    protected void onEnd()
    {
        this.frameCodec.end();
    }

    @Override
    public void onFrameSeekTo(long position)
    {
        super.onFrameSeekTo(position);

        // The base class handles the seek first, then the codec is moved, then the extractor.
        this.frameCodec.seekTo(position);
        this.frameExtractor.seekTo(position);
    }

    public long getDurationUs()
    {
        if (this.frameExtractor != null)
        {
            return this.frameExtractor.getDurationUs();
        }
        return 0;
    }

    @Override
    public void onFrameStop()
    {
        super.onFrameStop();

        if (this.frameExtractor != null)
        {
            this.frameExtractor.stop();
            this.frameExtractor = null;
        }
        if (this.frameCodec != null)
        {
            this.frameCodec.stop();
            this.frameCodec = null;
        }

        // Reset so that a later setup starts by reading input instead of sending end-of-stream at
        // once.
        this.hasNextInputFrame = true;
    }

    @Override
    public MediaFormat getOutFormat()
    {
        if (this.frameCodec != null)
        {
            return this.frameCodec.getOutFormat();
        }
        return null;
    }

    public MediaFormat getInputFormat()
    {
        if (this.frameCodec != null)
        {
            return this.frameCodec.getInputFormat();
        }
        return null;
    }

    @Override
    public void onInputFormat(FrameCodec frameCodec, MediaFormat inputFormat)
    {

    }

    @Override
    public void onInputFrameAvailable(FrameBuffer inputFrameBuffer)
    {
        // Sending end-of-stream also sets the flag back to true, and it replaces any flags the
        // buffer already had.
        if (!hasNextInputFrame)
        {
            this.hasNextInputFrame = true;
            inputFrameBuffer.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            return;
        }

        if (this.frameExtractor != null)
        {
            // The extractor writes the next sample into the codec's buffer, and the hook then
            // decides whether more input follows.
            this.frameExtractor.setFrameBuffer(inputFrameBuffer);

            this.frameExtractor.next();
            this.hasNextInputFrame = onNextInputFrame(this.frameExtractor);
        }
    }

    /**
     * Moves the extractor to its next sample. This base version always reports more input, so
     * end-of-stream is sent only when a subclass returns false.
     */
    protected boolean onNextInputFrame(FrameExtractor frameExtractor)
    {
        frameExtractor.advance();
        return true;
    }

    @Override
    public void onFrameError(Exception e)
    {
        super.onFrameError(e);
        LogUtils.error(e);
    }

}
