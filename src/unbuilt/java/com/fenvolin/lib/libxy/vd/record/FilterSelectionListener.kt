/*
 * Applies a selected filter to the activity's camera by setting its bitmap and mixing it in at the
 * filter's level.
 */
package com.fenvolin.lib.libxy.vd.record

import android.content.Context
import com.fenvolin.lib.libxy.vd.filter.FilterModel

class FilterSelectionListener(val provider: FilterFragmentProvider) : (FilterModel) -> Unit {
    /**
     * 设置滤镜
     */
    override fun invoke(filter: FilterModel) {
        // NONE only sets the mix level to zero and sets no bitmap.
        if (filter == FilterModel.NONE) {
            provider.activity.wdCamera.setFilterMixLevel(0f)
            return
        }
        provider.activity.wdCamera.setFilter(filter.asBitmap(provider.activity as Context))
        provider.activity.wdCamera.setFilterMixLevel(filter.level)
    }
}
