/*
 * Stand-in for the host's image loader's Glide back end (com.qualator.lib.imagehunter, not
 * served): each load is handed on to Glide (a video path shows its first frame).
 */
package com.qualator.lib.imagehunter.glidehunter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualator.lib.imagehunter.ImageHunter;

public class GlideHunterFactory implements ImageHunter.Factory {

    @Override
    public ImageHunter.Request create(final Context context) {
        return new ImageHunter.Request() {
            private String path;

            @Override
            public ImageHunter.Request load(String source) {
                path = source;
                return this;
            }

            @Override
            public void into(ImageView view) {
                Glide.with(context).load(path).into(view);
            }
        };
    }
}
