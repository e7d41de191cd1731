/*
 * Ties the player to the lifecycle of its own context. It subscribes while attached to a window,
 * unsubscribes on detach, and reacts to ON_STOP alone by pausing.
 */
package com.fenvolin.jalbelor.video.player;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

/**
 * A VDPlayerView that pauses when the page it stands on stops.
 */
public class AutoStopVDPlayerView extends VDPlayerView implements LifecycleEventObserver {

    public AutoStopVDPlayerView(Context context) {
        super(context);
    }

    public AutoStopVDPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a context that is itself a LifecycleOwner is watched; with any other context the
        // view never pauses on its own.
        if (getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The observer is removed first, so lifecycle events stop before the player's own detach
        // work runs.
        if (getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Every other event is ignored, including the ones replayed when the observer subscribes.
        if (event == Lifecycle.Event.ON_STOP) {
            pause();
        }
    }
}
