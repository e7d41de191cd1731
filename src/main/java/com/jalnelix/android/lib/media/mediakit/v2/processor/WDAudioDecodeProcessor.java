/*
 * Decodes the audio track of a file path, one decoder output buffer per nextFrame call. prepare
 * opens an AudioExtractor on the path and configures an AudioDecoder from part of the track's
 * format. nextFrame feeds extractor samples to the decoder until output appears, then lends that
 * buffer to the caller's frame until the next call. seekTo repositions the extractor and flushes
 * the decoder; release drops both, so prepare can run again.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.AudioDecoder;
import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.AudioExtractor;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.SeekMode;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;

public class WDAudioDecodeProcessor implements AudioDecodeProcessor {
    /**
     * Zero-capacity buffer shared by every frame that carries no data.
     */
    private static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    private DataSource dataSource;
    private boolean prepared = false;
    private AudioExtractor audioExtractor;
    private AudioDecoder audioDecoder;
    /**
     * Id of the decoder output buffer lent to the last frame, or -1 when none. It is released at
     * the start of the next nextFrame, so that frame's bytes are valid only until then.
     */
    private int bufferId = -1;
    private boolean isFindTrack =false;

    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void prepare() {
        // Only a successful prepare sets prepared, so a failed one can be attempted again.
        if(prepared) return;
        // Only file sources are handled; instanceof is also false for null.
        if(!(dataSource instanceof FileSource)){
            isFindTrack = false;
            return;
        }
        FileSource fileSource = (FileSource) dataSource;
        if(TextUtils.isEmpty(fileSource.getDataSource())){
            isFindTrack = false;
            return;
        }
        audioExtractor = new AudioExtractor();
        audioExtractor.setDataSource(fileSource.getDataSource());
        audioExtractor.prepare();
        // No audio track: the extractor is released and prepared stays false, so nextFrame returns
        // empty frames.
        if(!audioExtractor.isFindTrack()){
            audioExtractor.release();
            audioExtractor = null;
            isFindTrack = false;
            return;
        }

        audioDecoder = new AudioDecoder();
        // The decoder gets a fresh format holding only the listed keys of the track format,
        // including the codec-specific buffers csd-0 and csd-1.
        MediaFormat inputFormat = new MediaFormat();
        MediaFormat audioFormat = audioExtractor.getMediaFormat();
        MediaFormatUtils.mayCopyString(audioFormat,inputFormat,MediaFormat.KEY_MIME);
        MediaFormatUtils.mayCopyInteger(audioFormat,inputFormat,MediaFormat.KEY_CHANNEL_COUNT);
        MediaFormatUtils.mayCopyInteger(audioFormat,inputFormat,MediaFormat.KEY_SAMPLE_RATE);
        MediaFormatUtils.mayCopyInteger(audioFormat,inputFormat,MediaFormat.KEY_AAC_PROFILE);
        MediaFormatUtils.mayCopyInteger(audioFormat,inputFormat,MediaFormat.KEY_CHANNEL_MASK);
        MediaFormatUtils.mayCopyInteger(audioFormat,inputFormat,MediaFormat.KEY_BIT_RATE);
        MediaFormatUtils.mayCopyInteger(audioFormat,inputFormat,MediaFormat.KEY_MAX_INPUT_SIZE);
        MediaFormatUtils.mayCopyInteger(audioFormat,inputFormat,MediaFormat.KEY_PCM_ENCODING);
        MediaFormatUtils.mayCopyByteBuffer(audioFormat,inputFormat,"csd-1");
        MediaFormatUtils.mayCopyByteBuffer(audioFormat,inputFormat,"csd-0");
        audioDecoder.setInputFormat(inputFormat);
        audioDecoder.prepare();
        prepared = true;
        isFindTrack = true;
    }

    @Override
    public boolean isValidTrack() {
        return isFindTrack;
    }

    @Override
    public void nextFrame(AudioFrame audioFrame) {
        // Before prepare, or once the decoder reports state 8, the frame is filled as empty with
        // time -1. Testing prepared first means a null decoder is never queried.
        if(!prepared||audioDecoder.getState()==8){
            audioFrame.setPresentationTime(-1);
            audioFrame.setSize(0);
            audioFrame.setOffset(0);
            audioFrame.setBuffer(EMPTY_BUFFER);
            return;
        }
        // Hands back the buffer lent by the previous call before decoding more.
        audioDecoder.releaseOutputBuffer(bufferId);
        bufferId = -1;

        ByteBuffer buffer = EMPTY_BUFFER;
        long presentationTimeUs = -1;
        int offset = 0,size = 0;
        // keep feeding the decoder while it stays in state 4, until an output buffer is ready
        do {
            audioDecoder.dequeueInputBuffer();

            Queue<Integer> inputBufferIds = audioDecoder.getInputBufferIds();
            // Each input buffer the decoder offers is filled from the extractor's current sample,
            // then the extractor advances and the buffer is queued.
            while (inputBufferIds.size()>0){
                int id = inputBufferIds.element();
                ByteBuffer byteBuffer = audioDecoder.getInputBuffer(id);
                MediaCodec.BufferInfo bufferInfo = audioDecoder.getInputBufferInfo(id);
                audioExtractor.readBuffer(byteBuffer,bufferInfo);
                audioExtractor.advance();
                audioDecoder.queueInputBuffer(id);
            }

            audioDecoder.dequeueOutputBuffer();

            Queue<Integer> outputBufferIds = audioDecoder.getOutputBufferIds();
            // Only the first ready output buffer is taken, and its id is kept for release on the
            // next call.
            if(outputBufferIds.size()>0){
                Integer outputId = outputBufferIds.element();
                MediaCodec.BufferInfo bufferInfo = audioDecoder.getOutputBufferInfo(outputId);
                presentationTimeUs = bufferInfo.presentationTimeUs;
                buffer = audioDecoder.getOutputBuffer(outputId);
                offset = bufferInfo.offset;
                size = bufferInfo.size;
                bufferId = outputId;
                break;
            }
        } while (audioDecoder.getState()==4);
        // If the loop ends without output, the frame gets the empty buffer, size 0 and time -1.
        // Afterwards the buffer's position and limit become offset and offset + size. The calls go
        // through Buffer so they bind to methods present on every Java runtime.
        audioFrame.setBuffer(buffer);
        audioFrame.setOffset(offset);
        audioFrame.setSize(size);
        audioFrame.setPresentationTime(presentationTimeUs);
        ((Buffer) buffer).position(offset);
        ((Buffer) buffer).limit(offset + size);
    }

    @Override
    public void seekTo(long timeUs) {
        // Ignored before prepare. The extractor lands on a sync sample, so the first output may
        // start before timeUs. The flush drops what the decoder still holds from the old position.
        if(!prepared) return;
        audioExtractor.seekTo(timeUs, SeekMode.SEEK_TO_CLOSEST_SYNC);
        audioDecoder.flush();
    }

    @Override
    public void release() {
        if(audioDecoder!=null){
            audioDecoder.release();
            audioDecoder = null;
        }
        if(audioExtractor!=null){
            audioExtractor.release();
            audioExtractor = null;
        }
        // Resetting these lets a later prepare rebuild everything.
        prepared = false;
        bufferId = -1;
        isFindTrack = false;
    }

    @Override
    public MediaFormat getMediaFormat(){
        // Null before prepare, after release, or when no audio track was found; getDuration
        // likewise returns 0 then.
        return audioExtractor!=null?audioExtractor.getMediaFormat():null;
    }

    @Override
    public long getDuration() {
        return audioExtractor!=null?audioExtractor.getDuration():0;
    }
}
