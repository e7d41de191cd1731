// The view properties that kotlinx.android.synthetic gave for this layout (the compiler plugin is gone): each looks its view up by id.
package kotlinx.android.synthetic.main.xy_item_gallery_item_video.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenvolin.lib.libxy.R

val View.text_duration: TextView get() = findViewById(R.id.text_duration)
val View.image: ImageView get() = findViewById(R.id.image)
