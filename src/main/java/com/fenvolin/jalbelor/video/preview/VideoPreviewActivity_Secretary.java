/*
 * Hands butterfork the preview page's content view as a ContentView instance made in code. The
 * same object is returned on each getContentView call, naming the player preview layout with
 * overlay off.
 */
package com.fenvolin.jalbelor.video.preview;

import com.fenvolin.lib.butterfork.BaseSecretary;
import com.fenvolin.lib.butterfork.annotation.ContentView;
import com.fenvolin.jalbelor.video.R;

import java.lang.annotation.Annotation;

/**
 * The content view of VideoPreviewActivity, as butterfork gives it: its full-screen layout, no app
 * bar.
 */
public class VideoPreviewActivity_Secretary<T extends VideoPreviewActivity> extends BaseSecretary<T> {

    private final ContentView contentView = new ContentView() {
        @Override
        public Class<? extends Annotation> annotationType() {
            // The annotation type is ContentView itself, so checks on the object's type see it as
            // that annotation.
            return ContentView.class;
        }

        @Override
        public int value() {
            return R.layout.video_activity_player_preview;
        }

        @Override
        public int title() {
            return 0;
        }

        @Override
        public boolean appbar() {
            return false;
        }

        @Override
        public boolean overlay() {
            return false;
        }
    };

    @Override
    public ContentView getContentView() {
        return contentView;
    }
}
