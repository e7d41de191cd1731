package com.jalnelix.android.lib.media.mediakit.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chains filters: each one but the last draws into a pooled buffer, and the last draws straight
 * into outputBuffer.
 */
public class GLFilterGroup extends GLFilter {
    /**
     * Copy-on-write, so filters can be added or removed from the UI thread while the GL thread
     * iterates.
     */
    private final List<GLFilter> filterList = new CopyOnWriteArrayList<>();
    private final GLFilter shaderFilter = new GLShaderFilter();
    private final List<GLFilterBuffer> acquireBufferList = new ArrayList<>();

    /**
     * Walk through all filter to draw
     *
     * @param inputBuffer   Input frame buffer
     * @param outputBuffer Output frame buffer, drawn into by the last filter
     */
    @Override
    protected boolean onDraw(GLFilterBuffer inputBuffer, GLFilterBuffer outputBuffer) {
        boolean changed = false;
        GLFilterBuffer currentBuffer = inputBuffer;
        List<GLFilter> filters = new ArrayList<>(filterList);
        for (int i = 0; i < filters.size(); i++) {
            GLFilter filter = filters.get(i);

            GLFilterBuffer bufferTemp;
            if (i < filters.size() - 1) {
                // Intermediate buffers take the size of the current input.
                bufferTemp = canvas.acquireBuffer(currentBuffer.getWidth(), currentBuffer.getHeight());
                acquireBufferList.add(bufferTemp);
            } else {
                bufferTemp = outputBuffer;
            }

            boolean frameChanged = filter.draw(currentBuffer, bufferTemp);

            // Output was written: the previous intermediate goes back to the pool, and this output
            // becomes the next input.
            if (frameChanged) {
                if (acquireBufferList.contains(currentBuffer)) {
                    canvas.restoreBuffer(currentBuffer);
                    acquireBufferList.remove(currentBuffer);
                }
                currentBuffer = bufferTemp;
                changed = true;
            } else {
                // No output from this filter. When the target is the screen (id 0), or this is the
                // last filter and an earlier one produced output, the current input is copied with
                // a plain shader so the output is not left blank or stale. Otherwise
                // the unused temp buffer is returned, and the next filter reads the same input.
                if (outputBuffer.getFrameBufferId() == 0 || (changed && bufferTemp == outputBuffer)) {
                    shaderFilter.draw(currentBuffer, outputBuffer);
                    changed = true;
                } else {
                    if (acquireBufferList.contains(bufferTemp)) {
                        canvas.restoreBuffer(bufferTemp);
                        acquireBufferList.remove(bufferTemp);
                    }
                }
            }
        }
        // Returns every intermediate still held, so none is kept past this frame.
        recycleCanvasBuffer();
        return changed;
    }

    private void recycleCanvasBuffer() {
        for (GLFilterBuffer buffer : acquireBufferList) {
            canvas.restoreBuffer(buffer);
        }
        acquireBufferList.clear();
    }

    public void addFilter(int index, GLFilter filter) {
        filterList.add(index, filter);
    }

    public int indexOfFilter(GLFilter filter) {
        return filterList.indexOf(filter);
    }

    public void addFilter(GLFilter filter) {
        filterList.add(filter);
    }

    public void removeFilter(GLFilter filter) {
        filterList.remove(filter);
    }

    public boolean contains(GLFilter filter) {
        return filterList.contains(filter);
    }

    public int getFilterSize() {
        return filterList.size();
    }

    public boolean isFilterEmpty() {
        return filterList.size() == 0;
    }
}
