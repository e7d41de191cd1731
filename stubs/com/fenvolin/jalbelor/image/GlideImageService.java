/*
 * Small replacement for the host's image service (not in the repo), handed on to Glide.
 */
package com.fenvolin.jalbelor.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.fenvolin.jalbelor.image.api.IImageService;

public class GlideImageService implements IImageService {

    @Override
    public Hunter with(Context context) {
        return new GlideHunter(Glide.with(context));
    }

    private static final class GlideHunter implements Hunter {
        private final RequestManager manager;
        private RequestBuilder<Drawable> request;

        GlideHunter(RequestManager manager) {
            this.manager = manager;
        }

        @Override
        public Hunter load(Object source) {
            request = manager.load(source);
            return this;
        }

        @Override
        public Hunter placeholder(int resId) {
            request = request.placeholder(resId);
            return this;
        }

        @Override
        public Hunter placeholder(Drawable drawable) {
            request = request.placeholder(drawable);
            return this;
        }

        @Override
        public Hunter error(int resId) {
            request = request.error(resId);
            return this;
        }

        @Override
        public Hunter error(Drawable drawable) {
            request = request.error(drawable);
            return this;
        }

        @Override
        public void into(ImageView view) {
            request.into(view);
        }
    }
}
