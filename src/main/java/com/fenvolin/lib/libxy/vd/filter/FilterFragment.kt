/*
 * Level picker over the FILTER entries, with NONE first, that passes each selection to callback.
 */
package com.fenvolin.lib.libxy.vd.filter

class FilterFragment(private val callback: (FilterModel) -> Unit = {}) : BaseFilterFragment() {

    override fun loadFilters() = FilterLists.getFilters()

    override fun onFilterSelected(model: FilterModel) {
        callback(model)
    }
}
