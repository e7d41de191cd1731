/*
 * Maps raw degrees from OrientationEventListener to the Surface.ROTATION_* constants and stores
 * the latest one. Each sensor event passes that value to every non-null registered callback.
 * enable and disable start and stop the sensor listener, and disable also drops all callbacks.
 * getDisplayRotation turns the stored constant back into degrees.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.view.OrientationEventListener;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazy singleton. The holder class creates it on first getInstance(), so MediaKit.getAppContext()
 * must be set by then.
 */
public class OrientationTracker {
    /**
     * Holds a Surface.ROTATION_* constant. Its default of 0 equals ROTATION_0.
     */
    int orientation;

    private static class InstanceHolder {
        private static final OrientationTracker INSTANCE = new OrientationTracker();
    }

    public static OrientationTracker getInstance() {
        return OrientationTracker.InstanceHolder.INSTANCE;
    }

    private List<OrientationCallback> listeners = new ArrayList<>();

    public interface OrientationCallback {
        void onOrientation(final int orientation);
    }

    /**
     * Built with the app context when the singleton is created.
     */
    OrientationEventListener orientationListener = new OrientationEventListener(MediaKit.getAppContext()) {
        @Override
        public void onOrientationChanged(final int orientationDegrees) {
            // Buckets: below 45 or above 300 give ROTATION_0, 45–134 give ROTATION_90, 135–239
            // give ROTATION_180, and 240–300 give ROTATION_270. The unknown value -1 (device lying
            // flat) keeps the last orientation.
            if (orientationDegrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
                // Keep the last known orientation.
            } else if (orientationDegrees == 0 || orientationDegrees < 45 || orientationDegrees > 300) {
                // For example, 330 is above 300 and gives ROTATION_0, while 200 fails the first
                // two tests and, being below 240, gives ROTATION_180.
                orientation = Surface.ROTATION_0;
            } else if (orientationDegrees == 90 || orientationDegrees < 135) {
                orientation = Surface.ROTATION_90;
            } else if (orientationDegrees == 180 || orientationDegrees < 240) {
                orientation = Surface.ROTATION_180;
            } else if (orientationDegrees >= 240 || orientationDegrees == 270) {
                orientation = Surface.ROTATION_270;
            }

            // Callbacks fire on every event, even when the value is unchanged or was kept after an
            // unknown reading.
            if (listeners != null && listeners.size() > 0) {
                for (OrientationCallback callback : listeners) {
                    if (callback != null) {
                        callback.onOrientation(orientation);
                    }
                }
            }
        }
    };
    public void enable() {
        orientationListener.enable();
    }
    public void disable() {
        orientationListener.disable();
        // Callbacks are cleared, so any that are still wanted must be registered again after the
        // next enable.
        listeners.clear();
    }

    /**
     * Static; it creates the singleton if needed and converts the constant, so ROTATION_90 returns
     * 90.
     */
    public static int getDisplayRotation() {
        int rotation = 0;
        switch (getInstance().orientation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                break;
        }
        return rotation;
    }
}
