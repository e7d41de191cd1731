/*
 * Provides empty bodies for all four Animator.AnimatorListener callbacks, so a subclass overrides
 * only the events it needs.
 */
package com.fenvolin.lib.libxy

import android.animation.Animator

abstract class AnimatorCallbackAdapter : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
