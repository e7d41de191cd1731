/*
 * Assigns the six view fields of MeipaiVideoPlayActivity from a root view and sets them back to
 * null on unbind. mTopView and the timer are not bound here, since the activity sets them itself.
 */
package com.fenvolin.jalbelor.video.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenvolin.jalbelor.video.R;

/**
 * MeipaiVideoPlayActivity 的view bind类
 */
public class MeipaiVideoPlayActivity_ViewBinding implements Unbinder {

  private MeipaiVideoPlayActivity target;

  public MeipaiVideoPlayActivity_ViewBinding(MeipaiVideoPlayActivity target) {
    // With only the activity given, lookups start from its window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public MeipaiVideoPlayActivity_ViewBinding(MeipaiVideoPlayActivity target, View source) {
    this.target = target;

    // Butterknife's required lookups throw if a view id is missing from the layout or has the
    // wrong type, so every bound field is non-null after construction.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.play_video, "field 'mVideoView'", FullScreenVideoView.class);
    target.mPlay = Utils.findRequiredViewAsType(source, R.id.play_btn, "field 'mPlay'", ImageView.class);
    target.mBottomView = Utils.findRequiredView(source, R.id.bottom_layout, "field 'mBottomView'");
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'mSeekBar'", SeekBar.class);
    target.mPlayTime = Utils.findRequiredViewAsType(source, R.id.play_time, "field 'mPlayTime'", TextView.class);
    target.mDurationTime = Utils.findRequiredViewAsType(source, R.id.total_time, "field 'mDurationTime'", TextView.class);
  }

  @Override
  public void unbind() {
    MeipaiVideoPlayActivity target = this.target;
    // The target is cleared on the first call, so a second unbind throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.mPlay = null;
    target.mBottomView = null;
    target.mSeekBar = null;
    target.mPlayTime = null;
    target.mDurationTime = null;
  }
}
