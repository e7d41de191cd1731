// The view properties that kotlinx.android.synthetic gave for this layout (the compiler plugin is gone): each looks its view up by id.
package kotlinx.android.synthetic.main.xy_activity_video_gallery

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.lib.libxy.R

val Activity.recycler: RecyclerView get() = findViewById(R.id.recycler)
val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.gallery_empty_view: TextView get() = findViewById(R.id.gallery_empty_view)
