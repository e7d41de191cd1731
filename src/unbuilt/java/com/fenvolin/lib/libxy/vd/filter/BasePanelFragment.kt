/*
 * Base panel with a horizontal list of FilterModel items and a level seek bar. Subclasses supply
 * the list and receive every change. Tapping an item makes it the current model, shows or hides
 * the level controls and moves the seek bar to its level. Seek bar changes write progress / 10
 * into that same model object and forward it. This is shared state: both paths mutate and report
 * the one currentModel.
 */
package com.fenvolin.lib.libxy.vd.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.vd.edit.common.widget.BaseRecyclerAdapter
import kotlin.math.roundToInt

abstract class BasePanelFragment : Fragment(), BaseRecyclerAdapter.OnItemClickListener {

    abstract fun getFilters(): List<FilterModel>

    abstract fun onFilterUpdate(model: FilterModel)

    private var currentModel = FilterModel.NONE

    /**
     * getFilters runs once, on first access. Click positions from the adapter index this same
     * list.
     */
    private val items by lazy { getFilters() }

    private val mAdapter: FilterAdapter by lazy { FilterAdapter(items) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.xy_fragment_static_filter_vd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mAdapter.setOnItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mAdapter
        requireView().findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    requireView().findViewById<TextView>(R.id.text_value).text =
                        progress.toString()
                    // The level is stored on the model object itself, so it is still there when
                    // the item is selected again. For example, progress 35 becomes level 3.5.
                    currentModel.level = progress / 10f
                    onFilterUpdate(currentModel)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}

            }
        )
    }

    override fun onItemClick(view: View, position: Int) {
        mAdapter.setCurrentSelectedPos(position)
        currentModel = items[position]
        if (currentModel == FilterModel.NONE){
            // INVISIBLE hides the level controls but keeps their layout space.
            requireView().findViewById<LinearLayout>(R.id.layout_level).visibility = View.INVISIBLE
        }else{
            requireView().findViewById<LinearLayout>(R.id.layout_level).visibility = View.VISIBLE
        }
        // Assigning progress fires onProgressChanged when the value changes, which rewrites the
        // level and notifies again. Example: level 0.75 becomes progress 8 and then level 0.8.
        requireView().findViewById<SeekBar>(R.id.seekbar).progress =
            (currentModel.level * 10).roundToInt()
        onFilterUpdate(currentModel)
    }

}
