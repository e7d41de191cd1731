/*
 * Builds one ContentView instance in code when the secretary is created, and getContentView
 * returns that same instance on every call.
 */
package com.fenvolin.jalbelor.video.preview.fragment;

import com.fenvolin.lib.butterfork.BaseSecretary;
import com.fenvolin.lib.butterfork.annotation.ContentView;
import com.fenvolin.jalbelor.video.R;

import java.lang.annotation.Annotation;

/**
 * The content view of ScanMultiMediaFragment, as butterfork gives it: its page of one video, no app
 * bar.
 */
public class ScanMultiMediaFragment_Secretary<T extends ScanMultiMediaFragment> extends BaseSecretary<T> {

    private final ContentView contentView = new ContentView() {
        @Override
        public Class<? extends Annotation> annotationType() {
            // Every Annotation implementation must report its own interface here.
            return ContentView.class;
        }

        @Override
        public int value() {
            return R.layout.scan_multi_media_layout;
        }

        @Override
        public int title() {
            // 0 is never a valid Android resource id, so no title string is named.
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
