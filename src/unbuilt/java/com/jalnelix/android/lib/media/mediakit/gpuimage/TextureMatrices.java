/*
 * Builds four fixed texture-coordinate matrices for 0, 90, 180 and 270 degrees, and defines
 * handlers that run a texture source's work on its own looper thread. LooperHandler turns render,
 * run, seek and release requests into messages with codes 1 to 4, so every source call happens on
 * that thread. A release message notifies the completion callbacks, releases the source, removes
 * the handler from its sibling list and stops the looper. Completion, error and release callbacks
 * are lists held by each handler.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.jalnelix.android.lib.media.mediakit.gpuimage.source.ReleaseListener;
import com.jalnelix.android.lib.media.mediakit.gpuimage.source.SeekableTextureSource;
import com.jalnelix.android.lib.media.mediakit.gpuimage.source.TextureSource;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.util.List;
import java.util.Objects;

public class TextureMatrices {
    private static final float[] identityMatrix = MatrixUtils.newMatrix();
    private static final float[] rotate90Matrix = MatrixUtils.newMatrix();
    private static final float[] rotate180Matrix = MatrixUtils.newMatrix();
    private static final float[] rotate270Matrix = MatrixUtils.newMatrix();

    static {
        // android.opengl.Matrix multiplies on the right, so the step written last applies to a
        // coordinate first. Each matrix starts with a y flip and a -1 shift in y, and relative to
        // the starting matrix this one maps (u, v) to (u, 1 - v).
        Matrix.scaleM(identityMatrix, 0, 1, -1, 1);

        Matrix.translateM(identityMatrix, 0, 0, -1, 0);

        Matrix.scaleM(rotate90Matrix, 0, 1, -1, 1);

        Matrix.translateM(rotate90Matrix, 0, 0, -1, 0);
        // Applied last to first, these steps map (u, v) to (1 - v, 1 - u); for example, (0, 0)
        // goes to (1, 1).
        Matrix.rotateM(rotate90Matrix, 0, 90, 0, 0, 1);
        Matrix.translateM(rotate90Matrix, 0, 0, -1, 0);

        Matrix.scaleM(rotate180Matrix, 0, 1, -1, 1);

        Matrix.translateM(rotate180Matrix, 0, 0, -1, 0);
        // These steps map (u, v) to (1 - u, v), a horizontal mirror once the y flip is counted.
        Matrix.rotateM(rotate180Matrix, 0, 180, 0, 0, 1);
        Matrix.translateM(rotate180Matrix, 0, -1, -1, 0);

        Matrix.scaleM(rotate270Matrix, 0, 1, -1, 1);

        Matrix.translateM(rotate270Matrix, 0, 0, -1, 0);
        // These steps map (u, v) to (v, u). As with the other three matrices, the corners of the
        // unit square land on corners again.
        Matrix.rotateM(rotate270Matrix, 0, 270, 0, 0, 1);
        Matrix.translateM(rotate270Matrix, 0, -1, 0, 0);
    }

    /**
     * Equality and hashing use key alone, so two handlers with the same key count as one entry in
     * collections.
     */
    public class SourceHandler extends LooperHandler<SeekableTextureSource, SourceHandler> {
        private Object key;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SourceHandler that = (SourceHandler) o;
            return Objects.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key);
        }
    }

    public interface Callback2<T extends LooperHandler> {
        void onComplete(T h);
    }

    public interface ErrorCallback {
        void onError(Exception e);
    }

    /**
     * Each message first raises the thread priority to urgent display. Any exception is logged and
     * passed to every error callback when that list is set.
     */
    class LooperHandler<T extends TextureSource, O extends LooperHandler<T, O>> extends Handler {
        private T source;
        private List<LooperHandler> siblings;
        private List<Callback2<O>> completeCallbacks;
        private List<ErrorCallback> errorCallbacks;
        private List<ReleaseListener> releasables;

        @Override
        public void handleMessage(Message msg) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                if (msg.what == 1) {
                    source.render();
                } else if (msg.what == 2) {
                    Runnable r = (Runnable) msg.obj;
                    if (r != null) {
                        r.run();
                    }
                } else if (msg.what == 3) {
                    // The Long boxed by seekTo is unboxed and passed back into seekTo, now running
                    // on the looper thread.
                    seekTo((Long) msg.obj);
                } else if (msg.what == 4) {
                    notifyListeners();

                    // Completion callbacks run before the source is released.
                    source.release();
                    siblings.remove(this);
                    // The last handler released notifies the release listeners
                    if (msg.arg1 == 1 && siblings.size() == 0) {
                        for (ReleaseListener listener : releasables) {
                            listener.onReleased();
                        }
                    }
                    // Quitting the looper stops the loop, so messages still queued behind this
                    // release are not handled.
                    getLooper().quit();
                }
            } catch (Exception e) {
                LogUtils.error(e);
                if (errorCallbacks != null) {
                    for (ErrorCallback callback : errorCallbacks) {
                        callback.onError(e);
                    }
                }
            }
        }

        /**
         * From another thread, the value is posted as code 3 and handled later; on the looper
         * thread it acts at once. Only seekable sources react. A non-negative value is multiplied
         * by 1000 before seeking, so 5 becomes 5000, and update runs even when the value is
         * negative.
         */
        public void seekTo(long ratio) {
            if (Looper.myLooper() == getLooper()) {
                if (source instanceof SeekableTextureSource) {
                    if (ratio >= 0) {
                        source.seekTo(ratio * 1000);
                    }
                    source.update();
                }
            } else {
                Message msg = Message.obtain();
                msg.what = 3;
                msg.obj = ratio;
                sendMessage(msg);
            }
        }

        /**
         * Queues code 4, so the release runs on the looper thread after any messages already
         * queued.
         */
        public void release() {
            Message msg = Message.obtain();
            msg.what = 4;
            sendMessage(msg);
        }

        /**
         * The cast to O holds because a subclass names itself as O, as SourceHandler does.
         */
        public final void notifyListeners() {
            for (Callback2<O> callback2 : completeCallbacks) {
                callback2.onComplete((O) this);
            }
        }
    }
}
