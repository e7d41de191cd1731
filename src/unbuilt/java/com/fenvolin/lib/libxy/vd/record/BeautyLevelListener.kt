/*
 * Applies a chosen beauty, whitening or ruddiness FilterModel to the activity's camera as an
 * integer level.
 */
package com.fenvolin.lib.libxy.vd.record

import com.fenvolin.lib.libxy.vd.filter.FilterModel
import kotlin.math.roundToInt

class BeautyLevelListener(val provider: BeautyFragmentProvider) : (FilterModel) -> Unit {
    /**
     * 设置美颜美白红润的层级
     */
    override fun invoke(filter: FilterModel) {
        // The level is scaled by ten and rounded, e.g. 0.46 gives 4.6 and becomes 5; any other
        // filter is ignored.
        val level = (filter.level * 10).roundToInt()
        when (filter) {
            FilterModel.MEIYAN -> provider.activity.wdCamera.setBeautyLevel(level)
            FilterModel.MEIBAI -> provider.activity.wdCamera.setWhitenessLevel(level)
            FilterModel.HONGRUN -> provider.activity.wdCamera.setRuddyLevel(level)
            else -> {
            }
        }
    }
}
