/*
 * Splits FilterModel entries by type in declaration order. Each list is built on its first request
 * and then returned as the same list every time.
 */
package com.fenvolin.lib.libxy.vd.filter

object FilterLists {

    private val filterLazy = lazy {
        FilterModel.values().filter { it.type == BeautyFilterType.FILTER }
    }

    private val beautyLazy = lazy {
        FilterModel.values().filter { it.type == BeautyFilterType.BEAUTY }
    }

    fun getFilters() = filterLazy.value
    fun getBeautyFilters() = beautyLazy.value
}
