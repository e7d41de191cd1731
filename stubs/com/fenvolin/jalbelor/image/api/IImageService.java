/*
 * Stand-in for the host's image service (com.fenvolin.jalbelor.image, not in the repo): loads an
 * image (URL, Uri, file, resource) into a view; the host hands it out as "image_service"
 * (GlideImageService).
 */
package com.fenvolin.jalbelor.image.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface IImageService {

    Hunter with(Context context);

    /** One image load. */
    interface Hunter {
        Hunter load(Object source);

        Hunter placeholder(int resId);

        Hunter placeholder(Drawable drawable);

        Hunter error(int resId);

        Hunter error(Drawable drawable);

        void into(ImageView view);
    }
}
