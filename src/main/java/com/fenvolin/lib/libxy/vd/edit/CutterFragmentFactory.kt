/*
 * Provides a no-argument function that returns a new CutterFragment on each call.
 */
package com.fenvolin.lib.libxy.vd.edit

import com.fenvolin.lib.libxy.vd.edit.cutter.CutterFragment

internal object CutterFragmentFactory : () -> CutterFragment {
    override fun invoke() = CutterFragment()

}
