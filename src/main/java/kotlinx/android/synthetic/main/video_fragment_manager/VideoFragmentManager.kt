// The view properties that kotlinx.android.synthetic gave for this layout (the compiler plugin is gone): each looks its view up by id.
package kotlinx.android.synthetic.main.video_fragment_manager

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.view.BottomOptsView

val Fragment.recycler: RecyclerView get() = view!!.findViewById(R.id.recycler)
val Fragment.layout_error: View get() = view!!.findViewById(R.id.layout_error)
val Fragment.layout_empty: View get() = view!!.findViewById(R.id.layout_empty)
// null once the view is gone, of a platform type as the plug-in gave it (callers test it, then use it)
val Fragment.opts get() = java.util.Optional.ofNullable(view).map { it.findViewById<BottomOptsView>(R.id.opts) }.orElse(null)
