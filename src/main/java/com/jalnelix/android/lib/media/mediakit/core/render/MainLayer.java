/*
 * Extends a layer group with a list of transition effects. Each TransitionEffect carries a vertex
 * and a fragment shader, each given either as source code or as a file path, plus a start and an
 * end time in milliseconds. The transition list is copy-on-write, so it can be changed and read
 * concurrently without locking. Null effects are ignored on add and remove.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 多个子布局合成，可单独设置过渡效果
 */
public class MainLayer extends LayerGroup {
    /**
     * Package-private so code in this package can iterate it directly; duplicates are allowed, and
     * remove drops the first match.
     */
    List<TransitionEffect> transitionEffectList = new CopyOnWriteArrayList<>();

    public void addTransitionEffect(TransitionEffect transitionEffect) {
        if (transitionEffect == null) {
            return;
        }
        transitionEffectList.add(transitionEffect);
    }

    public void removeTransitionEffect(TransitionEffect transitionEffect) {
        if (transitionEffect == null) {
            return;
        }
        transitionEffectList.remove(transitionEffect);
    }

    public boolean containTransitionEffect(TransitionEffect effect) {
        return transitionEffectList.contains(effect);
    }

    public int getTransitionEffectSize() {
        return transitionEffectList.size();
    }

    /*
    过渡效果
     */
    public static class TransitionEffect {
        /**
         * For each shader stage, code and path are mutually exclusive. Each setter nulls the other
         * field of the same stage, so at most one is non-null, and both are null until a setter
         * runs.
         */
        private String vertexShaderCode;
        private String vertexShaderPath;

        private String fragmentShaderCode;
        private String fragmentShaderPath;

        /**
         * Both times default to 0 and are not checked against each other or against any layer's
         * times.
         */
        private int startTimeMs;
        private int entTimeMs;

        public synchronized String getVertexShaderPath() {
            return vertexShaderPath;
        }

        public synchronized void setVertexShaderPath(String vertexShaderPath) {
            this.vertexShaderPath = vertexShaderPath;
            this.vertexShaderCode = null;
        }

        public synchronized String getFragmentShaderPath() {
            return fragmentShaderPath;
        }

        public synchronized void setFragmentShaderPath(String fragmentShaderPath) {
            this.fragmentShaderPath = fragmentShaderPath;
            this.fragmentShaderCode = null;
        }

        public synchronized String getVertexShaderCode() {
            return vertexShaderCode;
        }

        public synchronized void setVertexShaderCode(String vertexShaderCode) {
            this.vertexShaderCode = vertexShaderCode;
            this.vertexShaderPath = null;
        }

        public synchronized String getFragmentShaderCode() {
            return fragmentShaderCode;
        }

        public synchronized void setFragmentShaderCode(String fragmentShaderCode) {
            this.fragmentShaderCode = fragmentShaderCode;
            this.fragmentShaderPath = null;
        }

        public synchronized int getStartTimeMs() {
            return startTimeMs;
        }

        public synchronized void setStartTimeMs(int startTimeMs) {
            this.startTimeMs = startTimeMs;
        }

        public synchronized int getEntTimeMs() {
            return entTimeMs;
        }

        public synchronized void setEntTimeMs(int entTimeMs) {
            this.entTimeMs = entTimeMs;
        }
    }
}
