/*
 * Supplies the batch page's content view as a ContentView object built in code instead of one read
 * from the class. A single instance is made with the secretary and returned by every
 * getContentView call.
 */
package com.fenvolin.jalbelor.video.center;

import com.fenvolin.lib.butterfork.BaseSecretary;
import com.fenvolin.lib.butterfork.annotation.ContentView;
import com.fenvolin.jalbelor.video.R;

import java.lang.annotation.Annotation;

/**
 * The content view of VMBatchOptionActivity, as butterfork gives it: its layout under the host's app bar, with
 * the page's title.
 */
public class VMBatchOptionActivity_Secretary<T extends VMBatchOptionActivity> extends BaseSecretary<T> {

    private final ContentView contentView = new ContentView() {
        @Override
        public Class<? extends Annotation> annotationType() {
            // Reports ContentView as its type, so code that inspects the object treats it like the
            // declared annotation.
            return ContentView.class;
        }

        @Override
        public int value() {
            return R.layout.video_activity_batch_option;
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
            return false;
        }
    };

    @Override
    public ContentView getContentView() {
        return contentView;
    }
}
