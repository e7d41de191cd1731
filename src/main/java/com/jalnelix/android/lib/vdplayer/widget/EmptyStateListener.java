/*
 * Implements VDVideoView.OnStateListener with an empty body for every callback, so a subclass can
 * override only the callbacks it needs, or an instance can be passed where a listener is required
 * but no reaction is wanted.
 */
package com.jalnelix.android.lib.vdplayer.widget;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

public class EmptyStateListener implements VDVideoView.OnStateListener {
    @Override
    public void beforeStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {

    }

    @Override
    public void onStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {

    }

    @Override
    public void onError(int what, int extra) {

    }

    @Override
    public void onBufferingStart() {

    }

    @Override
    public void onBufferingEnd() {

    }
}
