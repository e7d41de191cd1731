/*
 * Plays a video track and hands each decoded frame's texture to every registered preview surface.
 * BasePlayer drives the callbacks: onFrameProcess passes the texture to each VideoSurface, after
 * the texture process listener may swap it. onPlayProgress paces frames against the wall clock
 * using the track render's frame interval. Seek, resume and stop clear that pacing anchor, so the
 * next frame is timed from scratch.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.WDTextureProcessListener;
import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;
import com.jalnelix.android.lib.media.mediakit.v2.data.TextureRatio;
import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrackRender;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WDVideoPlayer extends BasePlayer<VideoTrackRender, VideoTrack, VideoFrame> implements VideoPlayer {
    private static final String TAG = "WDVideoPlayer";
    protected static final int DEFAULT_WIDTH = 720;
    protected static long FRAME_INTERVAL_TIME_US = 1000000L / 25;

    /**
     * Copy-on-write, so each loop below iterates a snapshot. Removing an entry inside a loop does
     * not disturb the running iterator.
     */
    private List<VideoSurface> videoSurfaceList = new CopyOnWriteArrayList<>();
    private long prevPts;
    private TextureRatio textureRatio = new TextureRatio();
    private LinkedList<Long> sampleTimes = new LinkedList<>();
    /**
     * Wall-clock time in microseconds at which the last frame was due. Zero or negative means
     * there is no anchor, so the next progress call only records the current time.
     */
    protected long prevPlayTimeUs;
    private boolean needUseSelfPts = true;
    /**
     * Pushed to every preview on each frame, whether or not a track existed when setRotationType
     * was called.
     */
    private int rotation = 0;
    private WDTextureProcessListener wdTextureProcessListener;

    public WDVideoPlayer() {
        super("VideoPlayerThread");
    }

    @Override
    protected void onPlayPrepare() {

    }

    @Override
    protected void onPrepareTrackRender(VideoTrackRender videoTrackRender){
        super.onPrepareTrackRender(videoTrackRender);
        updateVideoRender();
    }

    @Override
    public void setRotationType(RotationType rotationType) {
        // A null rotation type is ignored. The rotation also goes to the first track, when one
        // exists.
        if(rotationType!=null){
            rotation = rotationType.getRotation();
            if(getVideoTrack()!=null){
                getVideoTrack().setRotation(rotationType.getRotation());
            }
        }
    }

    @Override
    protected void onFrameProcess(long presentationTimeUs, VideoFrame frame) {
        int textureId = frame.getTextureId();
        // A negative texture id means there is nothing to show, so no preview is updated for this
        // frame.
        if(textureId<0){
            return;
        }
        // The snapshot is taken before the listener runs, so a preview added during that call
        // first gets the next frame.
        Iterator<VideoSurface> iterator = videoSurfaceList.iterator();
        if(wdTextureProcessListener!=null){
            textureId = wdTextureProcessListener.onInputTextureProcess(textureId,frame.getTextureWidth(),frame.getTextureHeight(),presentationTimeUs);
        }
        while (iterator.hasNext()){
            VideoSurface videoSurface = iterator.next();
            videoSurface.setTextureId(textureId);
            videoSurface.setTextureSize(frame.getTextureWidth(),frame.getTextureHeight());
            videoSurface.setRotation(rotation);
            // A WDVideoSurface binds to this thread and context on its first successful prepare
            // and ignores later calls, so preparing on every frame is cheap.
            videoSurface.setEglContext(getTrackRender().getEglContext());
            videoSurface.prepare();
            videoSurface.update();
        }
    }

    @Override
    public void setTextureProcessListener(WDTextureProcessListener wdTextureProcessListener) {
        this.wdTextureProcessListener = wdTextureProcessListener;
    }

    @Override
    protected void onPlayProgress(long presentationTimeUs){
        super.onPlayProgress(presentationTimeUs);
        // No anchor yet: record the current time and show this frame without waiting.
        if(prevPlayTimeUs<=0){
            prevPlayTimeUs = System.nanoTime()/1000;
        }else{
            // Example with a 40000 us interval: anchor 1000000 and now 1025000 give a target of
            // 1040000, so the thread sleeps 15 ms and the anchor becomes exactly 1040000, which
            // keeps the cadence from drifting. The sleep is in whole milliseconds, so a gap under
            // 1000 us sleeps 0.
            long desirePlayTIme = prevPlayTimeUs+getTrackRender().getFrameInterval();
            long sleep = desirePlayTIme-System.nanoTime()/1000;
            if(sleep>0){
                try {
                    Thread.sleep(sleep/1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                prevPlayTimeUs = desirePlayTIme;
            }else{
                // Already late: re-anchor on the current time instead of the missed target, so
                // later frames are not rushed to catch up.
                prevPlayTimeUs = System.nanoTime()/1000;
            }
        }
    }

    @Override
    protected void onPlaySeekTo(long seekToTimeUs){
        // Clears the anchor, so the next frame is not timed against a point from before the seek.
        prevPlayTimeUs = -1;
    }

    @Override
    protected void onPlayResume(){
        // Same reset as for a seek: frames are timed from when playback resumes.
        prevPlayTimeUs = -1;
    }

    @Override
    protected void onPlayStop() {
        // Each preview's window surface is released but the preview stays in the list. A later
        // frame's prepare can bind it again, because a posted release clears its thread binding.
        Iterator<VideoSurface> iterator = videoSurfaceList.iterator();
        while (iterator.hasNext()){
            VideoSurface videoSurface = iterator.next();
            videoSurface.release();
        }
        prevPlayTimeUs = -1;
    }

    @Override
    public void setPreviewRatio(TextureRatio ratio) {
        if(ratio==null) return;
        textureRatio = ratio;
        updateVideoRender();
    }

    private void updateVideoRender(){
        VideoTrackRender videoTrackRender = getTrackRender();
        if(videoTrackRender==null) return;
        // Only applies when no width is set yet. The width becomes 720, and the height is aspect
        // ratio times 720, truncated and then rounded down to even; a ratio of 0.5625 gives 405,
        // stored as 404. An existing width is never changed here.
        if(videoTrackRender.getWidth()<=0){
            videoTrackRender.setWidth(DEFAULT_WIDTH);
            videoTrackRender.setHeight(((int)(textureRatio.getAspectRatio()*DEFAULT_WIDTH))/2*2);
        }
    }

    @Override
    public VideoSurface addPreview(SurfaceTexture surface) {
        Iterator<VideoSurface> iterator = videoSurfaceList.iterator();
        while (iterator.hasNext()){
            VideoSurface videoSurface = iterator.next();
            // Previews are matched by reference, so adding the same object twice returns the
            // existing preview.
            if(videoSurface.getSurface()==surface){
                return videoSurface;
            }
        }
        VideoSurface videoSurface = new WDVideoSurface();
        videoSurface.setSurface(surface);
        videoSurfaceList.add(videoSurface);
        return videoSurface;
    }

    @Override
    public void removePreview(SurfaceTexture surface) {
        Iterator<VideoSurface> iterator = videoSurfaceList.iterator();
        while (iterator.hasNext()){
            VideoSurface videoSurface = iterator.next();
            // Every preview bound to this object is released before it is dropped from the list.
            if(videoSurface.getSurface()==surface){
                videoSurface.release();
                videoSurfaceList.remove(videoSurface);
            }
        }
    }

    @Override
    public VideoSurface addPreview(Surface surface) {
        Iterator<VideoSurface> iterator = videoSurfaceList.iterator();
        while (iterator.hasNext()){
            VideoSurface videoSurface = iterator.next();
            if(videoSurface.getSurface()==surface){
                return videoSurface;
            }
        }
        VideoSurface videoSurface = new WDVideoSurface();
        videoSurface.setSurface(surface);
        videoSurfaceList.add(videoSurface);
        return videoSurface;
    }

    @Override
    public VideoTrack getVideoTrack(){
        if(getTrackRender()!=null&&getTrackRender().getTrackList().size()>0){
            return getTrackRender().getTrackList().get(0);
        }
        return null;
    }

    @Override
    public void removePreview(Surface surface) {
        Iterator<VideoSurface> iterator = videoSurfaceList.iterator();
        while (iterator.hasNext()){
            VideoSurface videoSurface = iterator.next();
            if(videoSurface.getSurface()==surface){
                videoSurface.release();
                videoSurfaceList.remove(videoSurface);
            }
        }
    }

    @Override
    public void updatePreview() {
        Iterator<VideoSurface> iterator = videoSurfaceList.iterator();
        while (iterator.hasNext()){
            VideoSurface videoSurface = iterator.next();
            videoSurface.update();
        }
    }
    @Override
    public String toString() {
        return TAG;
    }
}
