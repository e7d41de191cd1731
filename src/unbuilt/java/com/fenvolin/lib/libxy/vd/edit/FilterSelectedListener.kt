package com.fenvolin.lib.libxy.vd.edit

import com.fenvolin.lib.libxy.vd.VideoEditor
import com.fenvolin.lib.libxy.vd.filter.FilterModel

internal class FilterSelectedListener(
    private val factory: FilterFragmentFactory
) : (FilterModel) -> Unit {
    /**
     * Applies the chosen model's file path and level; a model with no file changes nothing.
     */
    override fun invoke(it: FilterModel) {
        VideoEditor.setFilter(it.asFile(factory.activity)?.path, it.level)
    }
}
