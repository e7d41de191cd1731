/*
 * Gives Animator.AnimatorListener empty default bodies for all four callbacks, so an abstract
 * subclass overrides only the events it needs.
 */
package com.fenvolin.lib.libxy

import android.animation.Animator

/**
 * 瘦身的动画监听，不需要实现所有方法
 */
abstract class ThinAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {

    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationStart(animation: Animator) {

    }

}
