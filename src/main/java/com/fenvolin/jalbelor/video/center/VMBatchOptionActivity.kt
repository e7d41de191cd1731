/*
 * Opens a batch-operation screen for one video tab: the status extra picks a tab fragment, which
 * receives the maxLimit extra and checkable = true as arguments and is placed into R.id.content.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.VideoScopedActivity

class VMBatchOptionActivity : VideoScopedActivity() {
    private val maxLimit by lazy { intent.getIntExtra("maxLimit", 100) }
    private val status by lazy { intent.getIntExtra("status", 0) }
    private val fragment by lazy {
        // Status 1 gives the wait tab, 3 the fail tab and 2 the trash tab; 0, a missing extra or
        // any other value falls through to the pass tab.
        when (status) {
            VMTab.TAB_WAIT.value -> {
                WaitTabFragment()
            }
            VMTab.TAB_FAIL.value -> {
                FailTabFragment()
            }
            VMTab.TAB_TRASH.value -> {
                TrashTabFragment()
            }
            else -> {
                PassTabFragment()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "批量操作"
        supportFragmentManager.beginTransaction().run {
            fragment.arguments = Bundle().let { bundle ->
                bundle.putInt("maxLimit", maxLimit)
                bundle.putBoolean("checkable", true)
                bundle
            }
            replace(R.id.content, fragment)
            commitNowAllowingStateLoss()
        }
    }
}
