/*
 * Builds a FilterFragment whose selections reach this activity's camera through
 * FilterSelectionListener.
 */
package com.fenvolin.lib.libxy.vd.record

import com.fenvolin.lib.libxy.vd.filter.FilterFragment

class FilterFragmentProvider(val activity: VideoRecordActivity) : () -> FilterFragment {
    override fun invoke(): FilterFragment = FilterFragment(FilterSelectionListener(this))
}
