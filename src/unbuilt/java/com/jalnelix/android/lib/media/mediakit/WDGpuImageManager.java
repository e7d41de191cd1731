/*
 * Provides one lazily created GpuImageProcessor, built under a class lock with a volatile field so
 * that concurrent first calls receive the same instance.
 */
package com.jalnelix.android.lib.media.mediakit;

import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuImageProcessor;

/**
 * gpuimage 处理器管理
 */
public class WDGpuImageManager extends GpuImageProcessor {


    private volatile static WDGpuImageManager instance;

    public static WDGpuImageManager getDefault() {
        if (instance == null) {
            synchronized (WDGpuImageManager.class) {
                if (instance == null) {
                    instance = new WDGpuImageManager();
                }
            }
        }
        return instance;
    }

}
