package com.fenvolin.jalbelor.video.center

// Matches items whose view type is 2.
object VideoItemFilter : (TypedItem) -> Boolean {
    /**
     * As a function object, it can be passed directly where a predicate is expected.
     */
    override operator fun invoke(item: TypedItem): Boolean {
        return item.viewType == 2
    }
}
