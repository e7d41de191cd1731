package com.fenvolin.jalbelor.video.center

/**
 * value is the int sent as the status extra; VMBatchOptionActivity maps it to a tab fragment.
 */
enum class VMTab(val value: Int) {
    TAB_PASS(0),
    TAB_WAIT(1),
    TAB_TRASH(2),
    TAB_FAIL(3)
}
