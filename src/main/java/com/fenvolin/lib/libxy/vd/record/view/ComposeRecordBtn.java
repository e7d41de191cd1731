/*
 * Compound record button inflated from a layout holding a ring, a record image and a pause
 * overlay. scaleUp and scaleDown switch it between two looks: both shrink or restore the ring and
 * record images together in one 80 ms linear animation, then show or hide the pause image and swap
 * the ring drawable between light and gray. Each call only sets end values, so they can be called
 * in any order.
 */
package com.fenvolin.lib.libxy.vd.record.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvolin.lib.libxy.R;

/**
 * 复合录制动画按钮
 */
public class ComposeRecordBtn extends RelativeLayout {

    private ImageView recordView;
    private ImageView ringView;
    private ImageView pauseView;
    private Context context;

    public ComposeRecordBtn(Context context) {
        super(context);
        init(context);
    }

    public ComposeRecordBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ComposeRecordBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Inflates into this layout itself, so the three ids below must exist in that layout or
        // the fields stay null.
        LayoutInflater.from(context).inflate(R.layout.xy_compose_record_btn, this);
        ringView = findViewById(R.id.iv_record_ring);
        recordView = findViewById(R.id.iv_record);
        pauseView = findViewById(R.id.iv_record_pause);
    }

    public void scaleUp() {
        // With a single target value each animator starts from the view's current scale, so
        // scaleDown called before this finishes starts from the partly shrunk size, for example
        // 0.9.
        ObjectAnimator ringScaleX = ObjectAnimator.ofFloat(ringView, "scaleX", 0.8f);
        ObjectAnimator ringScaleY = ObjectAnimator.ofFloat(ringView, "scaleY", 0.8f);
        // The pivot is the centre of the measured size, using integer division: a 101 px wide ring
        // pivots at 50. Before the first measure both sizes are 0, which puts the pivot at the
        // top-left corner.
        ringView.setPivotX(ringView.getMeasuredWidth() / 2);
        ringView.setPivotY(ringView.getMeasuredHeight() / 2);
        ringView.invalidate();

        ObjectAnimator recordScaleX = ObjectAnimator.ofFloat(recordView, "scaleX", 0.8f);
        ObjectAnimator recordScaleY = ObjectAnimator.ofFloat(recordView, "scaleY", 0.8f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(80);
        set.setInterpolator(new LinearInterpolator());
        // All four animators start together and share the set's duration and interpolator.
        set.play(ringScaleX).with(ringScaleY).with(recordScaleX).with(recordScaleY);
        set.start();

        // Visibility and drawable change at once, not when the animation ends.
        pauseView.setVisibility(View.VISIBLE);
        ringView.setImageResource(R.drawable.xy_ugc_record_ring_light);
    }

    public void scaleDown() {

        ObjectAnimator ringScaleX = ObjectAnimator.ofFloat(ringView, "scaleX", 1f);
        ObjectAnimator ringScaleY = ObjectAnimator.ofFloat(ringView, "scaleY", 1f);
        ringView.setPivotX(ringView.getMeasuredWidth() / 2);
        ringView.setPivotY(ringView.getMeasuredHeight() / 2);
        ringView.invalidate();

        ObjectAnimator recordScaleX = ObjectAnimator.ofFloat(recordView, "scaleX", 1f);
        ObjectAnimator recordScaleY = ObjectAnimator.ofFloat(recordView, "scaleY", 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(80);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(ringScaleX).with(ringScaleY).with(recordScaleX).with(recordScaleY);
        animatorSet.start();

        pauseView.setVisibility(View.GONE);
        ringView.setImageResource(R.drawable.xy_ugc_record_ring_gray);
    }
}
