/*
 * Applies a lazily built chain of GPU filters to an input texture and returns the processed
 * texture id. Callers on any thread queue work through post, setBitmap, setTime or onTouchEvent.
 * That work runs only inside process, after the filter group exists and has the current size. The
 * group sorts its filters by the FILTER_ORDER ranks, so a filter's place in the chain follows its
 * class, not when it was added. setSize must give a positive size before process does any work,
 * and reset drops the whole chain so a later process call builds it again.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.BitmapFilter;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.BlendGroupFilter;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.EffectFilter;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.FilterGroup;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.GpuFilter;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.SourceFilter;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.StickerTouchHandler;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.TextureBlendFilter;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.TransitionFilter;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *@desc: 滤镜渲染入口
 */
public class FilterRenderer {
    /**
     * Re-exports SourceFilter's uniform names, so both constants refer to the same array.
     */
    public static final String[] UNIFORM_NAMES = SourceFilter.UNIFORM_NAMES;
    /**
     * Maps each exact filter class to a rank, and lower ranks run first. The lookup uses getClass,
     * so a subclass of a listed class has no rank.
     */
    public static final Map<Class, Integer> FILTER_ORDER = new HashMap<>();

    static {
        FILTER_ORDER.put(SourceFilter.class, 1);
        FILTER_ORDER.put(TextureBlendFilter.class, 2);
        FILTER_ORDER.put(BitmapFilter.class, 3);
        FILTER_ORDER.put(EffectFilter.class, 4);
        FILTER_ORDER.put(BlendGroupFilter.class, 5);
        FILTER_ORDER.put(StickerTouchHandler.class, 6);
    }

    private SourceFilter sourceFilter;
    private TransitionFilter transitionFilter;
    private FilterGroup baseFilter;
    private StickerTouchHandler touchHandler;
    private BitmapFilter bitmapFilter;
    private TextureBlendFilter textureBlendFilter;
    private Handler handler;
    /**
     * Queued work from any thread. The copy-on-write list lets process iterate it while other
     * threads add entries.
     */
    private List<Runnable> pendingRunnables = new CopyOnWriteArrayList<>();
    // Orders filters by their FILTER_ORDER rank; unknown classes sort after
    private Comparator<GpuFilter> comparator = new Comparator<GpuFilter>() {
        @Override
        public int compare(GpuFilter o1, GpuFilter o2) {
            // A null filter on either side makes the first argument count as greater.
            if (o1 == null || o2 == null) {
                return 1;
            }
            Integer lv1 = FILTER_ORDER.get(o1.getClass());
            Integer lv2 = FILTER_ORDER.get(o2.getClass());
            if (lv1 == null || lv2 == null) {
                return 1;
            }
            // For example, a SourceFilter (rank 1) against a BitmapFilter (rank 3) gives 1 - 3 =
            // -2, so the source filter comes first.
            return lv1 - lv2;
        }
    };
    /**
     * Both start at zero, so process hands textures back unchanged until setSize gives a positive
     * size.
     */
    private int width = 0, height = 0;

    public synchronized void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the input id unchanged when there is no app context or when the texture id, width or
     * height is not positive. Otherwise it returns whatever the filter group produces.
     */
    public synchronized int process(int texture) {
        MediaKit.getInstance();
        if (MediaKit.getAppContext() == null) {
            return texture;
        }
        if (texture <= 0 || width <= 0 || height <= 0) {
            return texture;
        }
        prepareLooper();
        // The group must exist before queued work runs, because those runnables add filters to it.
        ensureBaseFilter();
        runPending();
        return baseFilter.process(texture);
    }

    /**
     * Iterates a snapshot of the list, so entries posted during the loop wait for the next process
     * call. An entry is removed only after it finishes; one that throws is logged and kept, so it
     * runs again on the next call.
     */
    private void runPending() {
        for (Runnable runnable : pendingRunnables) {
            try {
                runnable.run();
                pendingRunnables.remove(runnable);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * Keeps handler bound to the looper of the thread calling process. It is cleared when that
     * thread has no looper and rebuilt when the thread changes.
     */
    private void prepareLooper() {
        Handler current = handler;
        Looper myLooper = Looper.myLooper();
        Looper currentLooper = current != null ? current.getLooper() : null;

        if(myLooper == null) {
            handler = null;
            return;
        }

        if(myLooper != currentLooper){
            handler = new Handler(myLooper);
        }
    }

    public void onTouchEvent(final MotionEvent event) {
        if(event == null) {
            return;
        }
        // Copies the event at once, because the queued runnable runs only on a later process call
        // and the caller may reuse the original before then.
        final MotionEvent copy = MotionEvent.obtain(event);
        post(new Runnable() {
            @Override
            public void run() {
                ensureTouchFilter();
                touchHandler.handleTouchEvent(copy);
            }
        });
    }

    /**
     * After this, process passes textures through until setSize is called again, and then builds a
     * new group.
     */
    public synchronized void reset() {
        pendingRunnables.clear();
        handler = null;
        width = 0;
        height = 0;

        if(baseFilter != null) {
            baseFilter.onRelease();
        }
        baseFilter = null;
        textureBlendFilter = null;
        bitmapFilter = null;
        touchHandler = null;
        transitionFilter = null;
        sourceFilter = null;
    }

    /**
     * Null is ignored. The rest run in insertion order at the start of the next process call that
     * gets past its early returns.
     */
    public void post(Runnable runnable) {
        if(runnable == null) {
            return;
        }
        pendingRunnables.add(runnable);
    }

    public void setBitmap(final Bitmap bitmap) {
        post(new Runnable() {
            @Override
            public void run() {
                ensureBitmapFilter();
                textureBlendFilter.setTexture2Bitmap(bitmap);
            }
        });
    }

    /**
     * The value is handed to the blend filter as its intensity.
     */
    public void setTime(final float time) {
        post(new Runnable() {
            @Override
            public void run() {
                ensureBitmapFilter();
                textureBlendFilter.setIntensity(time);
            }
        });
    }

    /**
     * Creates the group once with the rank comparator. Every call then pushes the current size to
     * the group and to the touch handler if it exists, so a setSize change takes effect on the
     * next frame.
     */
    private void ensureBaseFilter() {
        if (baseFilter == null) {
            baseFilter = new FilterGroup();
            baseFilter.setComparator(comparator);
        }
        if (touchHandler != null) {
            touchHandler.setOutputSize(width, height);
        }
        baseFilter.setOutputSize(width, height);
    }

    /**
     * Builds the TextureBlendFilter once at the current size and adds it to the group, where rank
     * 2 places it right after the source filter.
     */
    private void ensureBitmapFilter() {
        if (textureBlendFilter != null) {
            return;
        }
        textureBlendFilter = new TextureBlendFilter();
        textureBlendFilter.setOutputSize(width, height);
        baseFilter.addFilter(textureBlendFilter);
    }

    /**
     * Adds the touch handler once at the current size; its rank 6 puts it last among the ranked
     * filters.
     */
    private void ensureTouchFilter() {
        if (touchHandler != null) {
            return;
        }
        touchHandler = new StickerTouchHandler();
        touchHandler.setOutputSize(width, height);
        baseFilter.addFilter(touchHandler);
    }
}
