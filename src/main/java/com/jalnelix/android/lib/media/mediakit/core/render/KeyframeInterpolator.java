/*
 * Fills an output style for a given time from an animation track's target and previous keyframes.
 * A subclass blends them by an eased fraction, or resets the output when the track holds neither.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.animation.TimeInterpolator;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.MathUtil;

public abstract class KeyframeInterpolator<T extends Style> {

    @SuppressWarnings("unchecked")
    public final void interpolate(int time, AnimationTrack<T> track, T out) {
        T elem = track.getTarget();
        T last = track.getPrevious();

        if (elem == null && last == null) {
            out.setLocalVideo(null);
            out.setLocalImage(null);
            out.setRemoteVideo(null);
            out.setRemoteImage(null);
            reset(out);
        } else {
            // When only one keyframe exists it stands in for both, so blend gets equal ends and
            // the fraction has no effect.
            if (elem == null) {
                elem = last;
            }

            if (last == null) {
                last = elem;
            }

            if (!TextUtils.isEmpty(elem.getRemoteImage())) {
                out.setRemoteImage(elem.getRemoteImage());
            } else {
                out.setLocalImage(elem.getLocalImage());
            }

            if (!TextUtils.isEmpty(elem.getRemoteVideo())) {
                out.setRemoteVideo(elem.getRemoteVideo());
            } else {
                out.setLocalVideo(elem.getLocalVideo());
            }

            int diff = time - track.getFrameOffset();
            int duration = track.getFrameCount();
            TimeInterpolator interpolator = track.getInterpolator();
            // The fraction is (time - frameOffset) / frameCount, clamped to [0, 1] and then eased:
            // offset 100, count 50 and time 125 give 0.5 before the interpolator. It is 0 when
            // there is no interpolator or the frame count is zero.
            float input = duration != 0 && interpolator != null
                    ? interpolator.getInterpolation(
                    MathUtil.clamp(diff * 1.f / duration, 0.f, 1.f))
                    : 0.f;

            // The target goes in as bottom and the previous keyframe as top.
            blend(input, elem, last, out);
        }
    }

    protected abstract void blend(float fraction, T bottom, T top, T out);

    protected abstract void reset(T out);
}
