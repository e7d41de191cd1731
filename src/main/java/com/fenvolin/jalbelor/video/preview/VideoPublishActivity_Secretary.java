/*
 * Provides the publish page's content view to butterfork as a ContentView built in code. It is
 * created once with the secretary and returned by each getContentView call, naming the publish
 * layout with overlay off.
 */
package com.fenvolin.jalbelor.video.preview;

import com.fenvolin.lib.butterfork.BaseSecretary;
import com.fenvolin.lib.butterfork.annotation.ContentView;
import com.fenvolin.jalbelor.video.R;

import java.lang.annotation.Annotation;

/**
 * The content view of VideoPublishActivity, as butterfork gives it: its full-screen layout, no app
 * bar.
 */
public class VideoPublishActivity_Secretary<T extends VideoPublishActivity> extends BaseSecretary<T> {

    private final ContentView contentView = new ContentView() {
        @Override
        public Class<? extends Annotation> annotationType() {
            // ContentView.class is given as the annotation type, so the object is handled as that
            // annotation when its type is read.
            return ContentView.class;
        }

        @Override
        public int value() {
            return R.layout.video_activity_preview_publish;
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
