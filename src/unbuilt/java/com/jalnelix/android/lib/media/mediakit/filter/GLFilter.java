/*
 * Base class for one drawing step. draw takes an input buffer and an output buffer and first runs
 * every queued parameter change. Then, if the filter is enabled, it calls onDrawPrepare, onDraw
 * and onDrawComplete in that order. Settings such as enable and disable are queued through
 * requestParameter rather than written at once, so they only take effect at the start of the next
 * draw.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class GLFilter {
    /**
     * A concurrent queue, so requestParameter may be called from a different thread than the one
     * calling draw; draw empties it on each call.
     */
    private final Queue<GLFilterParameter> filterParameterQueue = new LinkedBlockingDeque<>();

    protected GLFilterBuffer inputBuffer;
    protected GLFilterBuffer outputBuffer;
    protected GLFilterCanvas canvas;
    private boolean enable = true;

    /**
     * Draw content to GLFilterBuffer
     *
     * @param inputBuffer   Input buffer
     * @param outputBuffer Output buffer
     * @return Whether the draw operation is completed successfully
     */
    public final boolean draw(final GLFilterBuffer inputBuffer, final GLFilterBuffer outputBuffer) {
        if (inputBuffer == null) {
            throw new NullPointerException("inputBuffer is null");
        }

        if (outputBuffer == null) {
            throw new NullPointerException("outBuffer is null");
        }

        this.inputBuffer = inputBuffer;
        this.outputBuffer = outputBuffer;
        this.canvas = outputBuffer.getCanvas();

        GLFilterParameter parameter;
        // Runs before the enable check, so a queued enable also applies to a disabled filter, and
        // the filter draws on this same call.
        while ((parameter = filterParameterQueue.poll()) != null) {
            parameter.onFilterParameter();
        }

        if (!enable) {
            return false;
        }

        boolean success = onDrawPrepare();
        if (!success) {
            return false;
        }

        success = onDraw(inputBuffer, outputBuffer);
        // Runs whenever onDraw ran, whether or not it succeeded; a failed prepare skips both.
        onDrawComplete();

        return success;
    }

    public void enable() {
        requestParameter(new GLFilterParameter() {
            @Override
            public void onFilterParameter() {
                enable = true;
            }
        });
    }

    public void disable() {
        requestParameter(new GLFilterParameter() {
            @Override
            public void onFilterParameter() {
                enable = false;
            }
        });
    }

    public void clean() {
        onClean();
    }

    /**
     * Prepare
     *
     * @return Whether draw operation is allowed
     */
    protected boolean onDrawPrepare() {
        return true;
    }

    /**
     * OpenGL drawing operation
     *
     * @param inputBuffer   Input buffer
     * @param outputBuffer Output buffer
     * @return Whether the draw operation is completed successfully
     */
    protected abstract boolean onDraw(GLFilterBuffer inputBuffer, GLFilterBuffer outputBuffer);

    protected void onDrawComplete() {
    }

    protected void onClean() {

    }

    public void requestParameter(GLFilterParameter filterParameter) {
        filterParameterQueue.offer(filterParameter);
    }

}
