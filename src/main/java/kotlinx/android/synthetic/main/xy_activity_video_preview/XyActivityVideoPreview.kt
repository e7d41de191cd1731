// The view properties that kotlinx.android.synthetic gave for this layout (the compiler plugin is gone): each looks its view up by id.
package kotlinx.android.synthetic.main.xy_activity_video_preview

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView
import com.fenvolin.lib.libxy.R

val Activity.video_view: VideoView get() = findViewById(R.id.video_view)
val Activity.button_left: Button get() = findViewById(R.id.button_left)
val Activity.button_right: Button get() = findViewById(R.id.button_right)
val Activity.back: ImageView get() = findViewById(R.id.back)
