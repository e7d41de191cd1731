/*
 * Minimal RecyclerView view holder that only wraps the given item view, with no fields or binding
 * logic.
 */
package com.fenvolin.lib.libxy.vd.edit.effect

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class EffectVH(view: View) : RecyclerView.ViewHolder(view)
