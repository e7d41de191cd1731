/*
 * Shows a horizontal list of filters above a level slider and reports every choice to the
 * subclass. Subclasses supply the list through loadFilters and receive picks through
 * onFilterSelected. onViewCreated builds the adapter, which forces the list to load and sets
 * selectedModel to its first entry. After that, item clicks replace selectedModel and sync the
 * slider to its level, and slider moves write the level back into that same model before reporting
 * it.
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
import com.fenvolin.lib.libxy.vd.edit.common.adapter.ItemClickAdapter
import kotlin.math.roundToInt

abstract class BaseFilterFragment : Fragment(), ItemClickAdapter.OnItemClickListener {

    /**
     * Loaded once per fragment, first when the adapter is built in onViewCreated; loading also
     * moves the selection to the first entry, or to NONE for an empty list.
     */
    private val filters by lazy {
        loadFilters().also { selectedModel = it.firstOrNull() ?: FilterModel.NONE }
    }

    private val adapter by lazy {
        FilterAdapter(filters)
    }

    /**
     * Defaults to NONE, then to the first filter once the filters are loaded.
     */
    private var selectedModel: FilterModel = FilterModel.NONE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.xy_fragment_static_filter_vd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        adapter.setClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = adapter

        requireView().findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val textView = requireView().findViewById<TextView>(R.id.text_value)
                textView.text = "$progress"
                // Progress maps to level in tenths, so progress 7 gives 0.7. This runs for
                // programmatic changes too, since fromUser is ignored.
                selectedModel.level = progress.toFloat() / 10
                onFilterSelected(selectedModel)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    override fun onItemClick(view: View, position: Int) {
        adapter.setSelectedPosition(position)
        selectedModel = filters[position]
        if (selectedModel == FilterModel.NONE) {
            requireView().findViewById<LinearLayout>(R.id.layout_level).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_level).visibility = View.VISIBLE
        }

        // This is the inverse of the slider mapping, so level 0.5 becomes progress 5. When the
        // value changes, onProgressChanged also runs and refreshes the text.
        requireView().findViewById<SeekBar>(R.id.seekbar).progress = (selectedModel.level * 10).roundToInt()
        onFilterSelected(selectedModel)
    }


    abstract fun loadFilters(): List<FilterModel>
    abstract fun onFilterSelected(model: FilterModel)


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
