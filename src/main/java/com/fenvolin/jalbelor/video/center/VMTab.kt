package com.fenvolin.jalbelor.video.center

/**
 * value is the int sent as the status extra; VMBatchOptionActivity maps it to a tab fragment.
 * index is the tab's page in the manager; whichTab the server's tab (its value).
 */
enum class VMTab(val value: Int, val index: Int) {
    TAB_PASS(0, 0),
    TAB_WAIT(1, 1),
    TAB_TRASH(2, 3),
    TAB_FAIL(3, 2);

    val whichTab get() = value
}
