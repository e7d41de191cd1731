// The view properties that kotlinx.android.synthetic gave for this layout (the compiler plugin is gone): each looks its view up by id.
package kotlinx.android.synthetic.main.xy_item_gallery_item_folder.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenvolin.lib.libxy.R

val View.image: ImageView get() = findViewById(R.id.image)
val View.text_name: TextView get() = findViewById(R.id.text_name)
val View.text_size: TextView get() = findViewById(R.id.text_size)
