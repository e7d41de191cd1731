/*
 * Two-value enum separating the BEAUTY kind from the FILTER kind.
 */
package com.fenvolin.lib.libxy.vd.filter

enum class BeautyFilterType {
    BEAUTY, FILTER
}
