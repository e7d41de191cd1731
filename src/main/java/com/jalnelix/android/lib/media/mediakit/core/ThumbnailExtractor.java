/*
 * Renders single frames of a Timeline into Bitmaps away from the main thread. extract queues a
 * request on a worker HandlerThread, which seeks a VideoChainRenderer to the requested time, draws
 * that frame with center-crop scaling into an EGL surface backed by an ImageReader, copies the
 * RGBA pixels into a Bitmap and hands it to the listener on the main thread. The worker thread
 * owns the reader, the surface, the frame and the drawer. The constructor queues an init message
 * that sets these up before any request, and a release or an error tears them down and quits the
 * thread.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jalnelix.android.lib.media.mediakit.core.opengl.EglManager;
import com.jalnelix.android.lib.media.mediakit.core.opengl.EglOutputSurface;
import com.jalnelix.android.lib.media.mediakit.core.opengl.TextureDrawer;
import com.jalnelix.android.lib.media.mediakit.core.opengl.ScaleType;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameConfig;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.core.render.VideoChainRenderer;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.ByteBuffer;

public class ThumbnailExtractor {
    private final Timeline renderContext;
    private final VideoChainRenderer renderHost;
    /**
     * Delivers thumbnails (message 1000) on the main thread; if no listener is set, the bitmap is
     * dropped.
     */
    private final Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1000 && listener != null) {
                listener.onThumbnail(msg.arg1, (Bitmap) msg.obj);
            }
            return true;
        }
    });
    private final Handler.Callback workCallback = new Handler.Callback() {
        // Called through callbackHandler, so onError runs on the main thread.
        private void notifyError(Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // init
                    case 1: {
                        renderHost.start();
                        frame = TextureFrame.obtain();
                        glRenderer = new TextureDrawer();
                    }
                    return false;
                    // extract a thumbnail
                    case 2: {
                        renderContext.relayout();
                        int pts = (Integer) msg.obj;
                        int width = msg.arg1;
                        int height = msg.arg2;
                        EglManager eglContext = renderHost.getGlContext();

                        // The reader and its EGL surface are rebuilt only when the requested size
                        // changes, so repeated requests at one size reuse them; the old surface is
                        // released before its reader is closed.
                        if (imageReader == null || imageReader.getWidth() != width || height != imageReader.getHeight()) {
                            if (imageReader != null) {
                                eglSurface.release();
                                eglSurface = null;

                                imageReader.close();
                                imageReader = null;
                            }
                            // With maxImages 1, each drawn frame must be acquired and closed
                            // before the next draw.
                            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                            eglSurface = eglContext.createOutputSurface(imageReader.getSurface());
                        }

                        // The renderer's current time is saved and restored around the render, so
                        // a thumbnail request does not leave it sitting at pts.
                        int oldFrameIndex = renderHost.getTime();
                        renderHost.seek(pts);
                        renderHost.apply(frame);
                        renderHost.seek(oldFrameIndex);
                        glRenderer.setInputTexture(frame.getRenderTarget());

                        glRenderer.setWidth(width);
                        glRenderer.setHeight(height);
                        glRenderer.setScaleType(ScaleType.CENTER_CROP);
                        eglSurface.drawFrame(glRenderer);

                        Image image = imageReader.acquireNextImage();
                        int realWidth = image.getWidth();
                        int realHeight = image.getHeight();
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // rows may be padded beyond the image width
                        int rowWidth = rowStride / pixelStride;
                        Bitmap bitmap = Bitmap.createBitmap(rowWidth, realHeight,
                                Bitmap.Config.ARGB_8888);
                        // ARGB_8888 bitmaps are stored as R, G, B, A bytes, matching RGBA_8888, so
                        // the raw copy needs no conversion.
                        bitmap.copyPixelsFromBuffer(buffer);
                        if (rowWidth > realWidth) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, realWidth, realHeight);
                        }

                        Message cbmsg = Message.obtain();
                        cbmsg.what = 1000;
                        cbmsg.arg1 = pts;
                        cbmsg.obj = bitmap;
                        callbackHandler.sendMessage(cbmsg);

                        // Closed only after the pixels are copied, which frees the reader's single
                        // slot for the next request.
                        image.close();
                        return true;
                    }
                    // 3 error, 4 release
                    case 3:
                    case 4: {
                        // Error and release share this teardown. Failures inside it are only
                        // logged, and the worker thread quits either way, so later requests are
                        // never handled.
                        try {
                            frame.recycle();
                            renderHost.stop();

                            if (imageReader != null) {
                                eglSurface.release();
                                eglSurface = null;

                                imageReader.close();
                                imageReader = null;
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                        }
                        workerThread.quit();

                        return true;
                    }
                }
            } catch (Exception e) {
                // Any failure queues message 3 ahead of pending requests, which tears everything
                // down and quits the thread, and reports onError on the main thread.
                LogUtils.error(e);
                Message nmsg = Message.obtain();
                nmsg.what = 3;
                workerHandler.sendMessageAtFrontOfQueue(nmsg);
                callbackHandler.post(() -> notifyError(e));
                return true;
            }
            return false;
        }
    };
    private ThumbnailListener listener;
    private EglOutputSurface eglSurface;
    private TextureFrame frame;
    private TextureDrawer glRenderer;
    private ImageReader imageReader;
    final private HandlerThread workerThread;
    final private Handler workerHandler;

    public ThumbnailExtractor(Timeline renderContext, FrameConfig videoConfig) {
        this.renderContext = renderContext;
        renderHost = new VideoChainRenderer(this.renderContext, videoConfig);

        workerThread = new HandlerThread("ThumbnailExtractorThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), workCallback);
        workerHandler.sendEmptyMessage(1);
    }

    public ThumbnailExtractor(Timeline renderContext) {
        this(renderContext, new FrameConfig.Builder().build());
    }

    /**
     * Requests are handled one at a time in order, and each result carries pts back so callers can
     * match bitmaps to requests. width and height must be positive, or ImageReader.newInstance
     * throws and the extractor shuts down.
     */
    public void extract(int pts, int width, int height) {
        Message msg = Message.obtain(workerHandler, 2);
        msg.obj = pts;
        msg.arg1 = width;
        msg.arg2 = height;
        workerHandler.sendMessage(msg);
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    public void release() {
        // Queued behind any pending requests, so those are still rendered before teardown.
        workerHandler.sendEmptyMessage(4);
    }

    public interface ThumbnailListener {
        public void onThumbnail(int pts, Bitmap bitmap);

        public void onError(Exception e);
    }

}
