/*
 * Provides a no-argument function that returns a new EffectFragment.
 */
package com.fenvolin.lib.libxy.vd.edit

import com.fenvolin.lib.libxy.vd.edit.effect.EffectFragment

internal object EffectFragmentFactory : () -> EffectFragment {
    override fun invoke() = EffectFragment()
}
