/*
 * Stand-in for the host's image loader (com.qualator.lib.imagehunter, not served): once set up
 * with a factory, with(context).load(path).into(view) hands the load on to what the factory makes.
 */
package com.qualator.lib.imagehunter;

import android.content.Context;
import android.widget.ImageView;

public final class ImageHunter {

    /** Makes the loader of one request. */
    public interface Factory {
        Request create(Context context);
    }

    /** One load: its source, then its target. */
    public interface Request {
        Request load(String path);

        void into(ImageView view);
    }

    private static Factory factory;

    private ImageHunter() {
    }

    public static boolean isInitialized() {
        return factory != null;
    }

    public static void init(Factory hunterFactory) {
        factory = hunterFactory;
    }

    public static Request with(Context context) {
        if (factory == null) {
            throw new IllegalStateException("ImageHunter.init first");
        }
        return factory.create(context);
    }
}
