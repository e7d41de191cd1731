/*
 * Estimates frames per second from tick calls, averaging over windows just over one second long.
 * getFps returns 0 once more than two seconds pass without the window closing.
 */
package com.jalnelix.android.lib.media.mediakit.camera.render;

public final class FpsCounter {
    private int frameCount = 0;
    private float fps = 0.0f;
    private long lastTimeMs = 0;

    public void tick() {
        long now = System.currentTimeMillis();
        if (lastTimeMs == 0) {
            lastTimeMs = now;
        }
        // 计算FPS
        if (now - lastTimeMs > 1000) {
            fps = ((float) frameCount / (float) (now - lastTimeMs)) * 1000;
            lastTimeMs = now;
            frameCount = 0;
        }
        frameCount++;
    }

    public float getFps() {
        if ((System.currentTimeMillis() - lastTimeMs) > 2000) {
            // 超过2秒未更新则返回0
            return 0;
        }
        return fps;
    }
}
