/*
 * Builds a ContentView annotation value in code for MeipaiVideoPlayActivity and returns that one
 * instance from getContentView on every call. It names the play layout, title 0, an app bar and
 * overlay set to true. The activity relies on the app bar, taking it as mTopView in
 * onAppBarCreated.
 */
package com.fenvolin.jalbelor.video.player;

import com.fenvolin.lib.butterfork.BaseSecretary;
import com.fenvolin.lib.butterfork.annotation.ContentView;
import com.fenvolin.jalbelor.video.R;

import java.lang.annotation.Annotation;

public class MeipaiVideoPlayActivity_Secretary<T extends MeipaiVideoPlayActivity> extends BaseSecretary<T> {

    private final ContentView contentView = new ContentView() {
        @Override
        public Class<? extends Annotation> annotationType() {
            return ContentView.class;
        }


        @Override
        public int value() {
            return R.layout.video_activity_meipai_play_activity ;
        }

        @Override
        public int title() {
            return 0;
        }

        @Override
        public boolean appbar() {
            return true;
        }

        @Override
        public boolean overlay() {
            return true;
        }
    };

    @Override
    public ContentView getContentView() {

        return this.contentView;
    }
}
