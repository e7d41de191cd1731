/*
 * Builds FilterFragments whose selection callback can reach this activity.
 */
package com.fenvolin.lib.libxy.vd.edit

import com.fenvolin.lib.libxy.vd.filter.FilterFragment

internal class FilterFragmentFactory(val activity: VideoEditorActivity) : () -> FilterFragment {
    override fun invoke() = FilterFragment(
        FilterSelectedListener(this)
    )
}
