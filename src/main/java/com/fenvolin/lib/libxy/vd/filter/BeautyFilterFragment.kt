/*
 * Level picker over the BEAUTY entries that passes each selection to callback.
 */
package com.fenvolin.lib.libxy.vd.filter

class BeautyFilterFragment(private val callback: (FilterModel) -> Unit = {}) : BaseFilterFragment() {

    override fun loadFilters() = FilterLists.getBeautyFilters()

    override fun onFilterSelected(model: FilterModel) {
        callback(model)
    }
}
