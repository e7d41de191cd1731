/*
 * Gives video activities a main-thread coroutine scope that is cancelled in onDestroy unless a
 * subclass sets scopeCancelAuto to false.
 */
package com.fenvolin.jalbelor.video

import com.fenvolin.jalbelor.base.ui.activity.BaseCompatActivity
import com.fenvolin.jalbelor.wdkot.scope.MainScoped
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class VideoScopedActivity : BaseCompatActivity(), MainScoped, CoroutineScope by MainScope() {

  protected var scopeCancelAuto = true

  override fun onDestroy() {
    super.onDestroy()
    if (scopeCancelAuto) {
      cancel()
    }
  }
}
