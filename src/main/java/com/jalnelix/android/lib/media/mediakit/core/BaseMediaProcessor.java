/*
 * Holds the state shared by the media processors: a listener list, a volatile running flag and the
 * Timeline they render from.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseMediaProcessor {
    /**
     * A CopyOnWriteArrayList, so a listener can be added on one thread while another walks the
     * list, without ConcurrentModificationException.
     */
    protected final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a value set on one thread is seen by readers on another.
     */
    protected volatile boolean running;
    protected final Timeline renderContext;

    public interface Listener {
        public void onStart();

        public void onFrame(int index, boolean isFinal);

        public void onError(Exception e);

        public void onStop();

        public void onFinish();

        public void onCancel();
    }

    public BaseMediaProcessor(Timeline renderContext) {
        this.renderContext = renderContext;
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
