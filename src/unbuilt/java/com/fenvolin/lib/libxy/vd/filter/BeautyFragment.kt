/*
 * Beauty panel that lists BEAUTIES and passes each update to the callback, which does nothing by
 * default.
 */
package com.fenvolin.lib.libxy.vd.filter

class BeautyFragment(private val callback: (FilterModel) -> Unit = {}) : BasePanelFragment() {
    override fun getFilters() = BEAUTIES

    override fun onFilterUpdate(model: FilterModel) {
        callback.invoke(model)
    }
}
