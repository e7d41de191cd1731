/*
 * Chains child filters so that each one's result becomes the next one's input. Steps in the middle
 * render into off-screen targets borrowed from the renderer, and those targets are handed back
 * once the frame is done. A child that fails is either skipped or replaced by a plain copy through
 * passThroughFilter.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterGroup extends Filter {
    private final List<Filter> filters = new CopyOnWriteArrayList<>();
    private final Filter passThroughFilter = new ShaderFilter();
    /**
     * Holds the targets borrowed during the current process call. Lookups use RenderTarget.equals,
     * which compares GL ids, and recycleIntermediates empties the list.
     */
    private final List<RenderTarget> intermediateTargets = new ArrayList<>();

    @Override
    protected boolean process(RenderTarget input, RenderTarget output) {
        RenderTarget current = input;
        boolean rendered = false;
        // Example with three filters A, B and C: A draws the input into pooled T1; B draws T1 into
        // T2 and T1 is recycled; C draws T2 into the output and T2 is recycled.
        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            RenderTarget next;
            // only the last filter renders straight into the output
            if (i < filters.size() - 1) {
                next = renderer.obtainRenderTarget(current.getWidth(), current.getHeight());
                intermediateTargets.add(next);
            } else {
                next = output;
            }
            boolean ok = filter.render(current, next);
            if (ok) {
                if (intermediateTargets.contains(current)) {
                    renderer.recycleRenderTarget(current);
                    intermediateTargets.remove(current);
                }
                current = next;
                rendered = true;
            } else {
                // The output is the default framebuffer, so the current image is copied straight
                // there and the loop goes on. The unused intermediate stays listed and is freed at
                // the end.
                if (output.getFramebufferId() == 0) {
                    rendered = true;
                    passThroughFilter.render(current, output);
                } else {
                    // The output is off-screen, so a failed middle filter is skipped. Its new
                    // target is returned and current is kept, so the next filter reads the same
                    // input.
                    if (intermediateTargets.contains(next)) {
                        renderer.recycleRenderTarget(next);
                        intermediateTargets.remove(next);
                    } else if (next == output && rendered) {
                        // the last filter failed: copy the earlier result into the output
                        rendered = passThroughFilter.render(current, output);
                    }
                }
            }
        }
        recycleIntermediates();
        // With no filters the loop never runs and false is returned.
        return rendered;
    }

    private void recycleIntermediates() {
        for (RenderTarget intermediateTarget : intermediateTargets) {
            renderer.recycleRenderTarget(intermediateTarget);
        }
        intermediateTargets.clear();
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    public int getFilterCount() {
        return filters.size();
    }
}
