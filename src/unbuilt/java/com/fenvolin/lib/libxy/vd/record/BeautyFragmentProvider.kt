/*
 * Builds a BeautyFragment whose level changes reach this activity's camera through
 * BeautyLevelListener.
 */
package com.fenvolin.lib.libxy.vd.record

import com.fenvolin.lib.libxy.vd.filter.BeautyFragment

class BeautyFragmentProvider(val activity: VideoRecordActivity) : () -> BeautyFragment {
    override fun invoke(): BeautyFragment = BeautyFragment(BeautyLevelListener(this))
}
