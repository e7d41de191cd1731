/*
 * Turns raw device angles from an OrientationEventListener into one of four rotation steps, 0 to
 * 3, and passes each reading to every registered callback. One shared instance holds the sensor
 * listener, the last step and the callback list. enable starts readings, and disable stops them
 * and drops all callbacks. getImageRotation turns the stored step into degrees for image output.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.view.OrientationEventListener;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

import java.util.ArrayList;
import java.util.List;

public class UIOrientationHelper {

    /**
     * Shared with the sensor callback; addListener skips duplicates and disable empties it.
     */
    private List<OrientationCallbackListener> listeners = new ArrayList<>();

    public static UIOrientationHelper getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Built with MediaKit.getAppContext() when the singleton is first created, so that context must
     * be available before the first getInstance call.
     */
    OrientationEventListener orientationEventListener = new OrientationEventListener(MediaKit.getAppContext()) {

        // Callbacks fire on every sensor reading, even when the step is unchanged or the angle is
        // unknown, because notification sits after the band checks. For example, 100 is neither
        // below 45 nor above 300 but is below 135, so it gives step 1.
        @Override
        public void onOrientationChanged(int orientation) {

            //只检测是否有四个角度的改变

            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                // Keep the last known rotation.
            } else if (orientation == 0 || orientation < 45 || orientation > 300) {//竖屏

                // Bands: below 45 or above 300 gives 0, 45 to 134 gives 1, 135 to 239 gives 2, 240
                // to 300 gives 3. ORIENTATION_UNKNOWN (-1), reported when the device lies flat,
                // keeps the last rotation.
                rotation = 0;

            } else if (orientation == 90 || orientation < 135) {//排除临界角度，
                //右横平

                rotation = 1;

            } else if (orientation == 180 || orientation < 240) {
                //反向正屏

                rotation = 2;

            } else if (orientation >= 240 || orientation == 270) {
                //左横屏

                rotation = 3;

            }
            if (listeners != null && listeners.size() > 0) {
                for (OrientationCallbackListener listener : listeners) {
                    if (listener != null) {
                        listener.onOrientationChanged(rotation);
                    }
                }
            }

        }
    };

    /**
     * Stays 0 until the first known reading arrives.
     */
    int rotation;

    public void enable() {
        orientationEventListener.enable();
    }

    /**
     * Clears the callbacks too, so anyone listening after a later enable must add itself again.
     */
    public void disable() {
        orientationEventListener.disable();
        listeners.clear();
    }

    public int getRotation() {
        return rotation;
    }

    public void addListener(OrientationCallbackListener listener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        // contains uses equals, so an equal listener is added only once.
        if (!listeners.contains(listener))
            listeners.add(listener);

    }

    public void removeListener(OrientationCallbackListener listener) {
        if (listeners != null)
            listeners.remove(listener);

    }

    /**
     * The holder class is loaded on the first getInstance, so the JVM builds the instance lazily
     * and only once.
     */
    private static class SingletonHolder {
        private static final UIOrientationHelper sInstance = new UIOrientationHelper();
    }

    public interface OrientationCallbackListener {
        void onOrientationChanged(int rotation);
    }

    /**
     * Maps step 0 to 0, 1 to 90, 2 to 180 and 3 to 270 degrees; for example, step 2 gives 180. Any
     * other value gives 0.
     */
    public static int getImageRotation(){
        int rotation = UIOrientationHelper.getInstance().getRotation();
        int degrees = 0;
        switch (rotation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
        }
        return degrees;
    }
}
