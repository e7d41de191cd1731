/*
 * Extends the default control panel with a toolbar, using a full-screen layout that must contain
 * the toolbar id. The base constructor's init calls the overridden findViews and setupViews, so
 * the toolbar is found and wired during the super constructor. The toolbar fades together with the
 * controls, and its navigation button closes the hosting Activity.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.jalnelix.android.lib.vdplayer.R;

public class DefaultFullScreenMediaPanel extends DefaultMediaPanel {

    public DefaultFullScreenMediaPanel(Context context) {
        super(context, R.layout.vd_play_layout_default_full_media_panel);
    }

    /**
     * This field has no initializer. An initializer would run after the super constructor and
     * erase the value findViews assigned.
     */
    Toolbar toolbar;

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    void findViews() {
        super.findViews();
        toolbar = (Toolbar) findViewById(R.id.vd_play_tbr);
    }

    @Override
    void onDisplayAnimatorUpdate(float value) {
        super.onDisplayAnimatorUpdate(value);
        // The toolbar's alpha follows the same 0 to 1 fade value as the bottom bar and play
        // button.
        toolbar.setAlpha(value);
    }

    @Override
    void setupViews() {
        super.setupViews();
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the context is not an Activity, the navigation button does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }
}
