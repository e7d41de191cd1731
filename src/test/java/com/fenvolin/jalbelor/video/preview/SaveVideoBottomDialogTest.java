/*
 * Shows SaveVideoBottomDialog over a bare activity, with a listener that counts save taps. The
 * test checks the save row's text against the save_video string and writes a screenshot. It then
 * checks that a save tap calls the listener once without closing the sheet, and that cancel closes
 * it without another call.
 */
package com.fenvolin.jalbelor.video.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.fenvolin.jalbelor.video.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveVideoBottomDialogTest {

    @Test
    public void saveTapReachesListenerAndCancelDismisses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SaveVideoBottomDialog dialog = new SaveVideoBottomDialog(activity);
        // A one-element array lets the lambda increment a count held in an effectively final
        // variable.
        int[] saves = {0};
        dialog.show(() -> saves[0]++);
        // Idling lets the show complete before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        View decor = dialog.getWindow().getDecorView();
        TextView save = decor.findViewById(R.id.crm_save_pic);
        assertEquals(activity.getString(R.string.save_video), save.getText().toString());
        screenshot(decor, "save_video_dialog.png");

        save.performClick();
        assertEquals(1, saves[0]);
        assertTrue("a save tap leaves the dialog open", dialog.isShowing());

        decor.findViewById(R.id.crm_save_pic_cancel).performClick();
        // Dismissal is checked only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Still 1, because cancel must not reach the save listener.
        assertEquals(1, saves[0]);
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap, which native graphics mode fills with real
     * pixels, and writes it as a PNG at quality 100 under target/screenshots; a view of zero width
     * or height would make createBitmap throw.
     */
    private static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
