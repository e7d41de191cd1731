/*
 * Checks GlTexture against an EglCore that setUp makes current and tearDown releases. One test
 * covers bitmap uploads, which resize the texture and keep their uploader on the EglCore under
 * "bitmap_render" so later uploads reuse it. The other covers recycling into separate 2D and OES
 * pools; a released texture is not handed out again, and releasing the EglCore releases the
 * textures it handed out.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EglCore line: textures pooled per EglCore, bitmaps uploaded through its shared uploader. */
@RunWith(RobolectricTestRunner.class)
public class GlTextureTest {
    private EglCore eglCore;

    @Before
    public void setUp() {
        eglCore = new EglCore(null, false);
        eglCore.makeCurrent();
    }

    @After
    public void tearDown() {
        eglCore.release();
    }

    @Test
    public void bitmapUploadSizesTheTexture() {
        GlTexture texture = GlTexture.obtainTexture2D();
        // A new texture reports width 1 before any upload.
        assertEquals(1, texture.getWidth());
        texture.uploadBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        assertEquals(8, texture.getWidth());
        assertEquals(4, texture.getHeight());
        // Aspect ratio is width over height: 8 / 4 = 2.
        assertEquals(2f, texture.getAspectRatio(), 0f);
        // the uploader and its shaders are kept on the EglCore for the next upload
        Object uploader = eglCore.getProperty("bitmap_render");
        texture.uploadBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The second upload reuses the uploader object stored by the first and resizes the texture
        // to 2x2.
        assertSame(uploader, eglCore.getProperty("bitmap_render"));
        assertEquals(2, texture.getWidth());
    }

    @Test
    public void recycledTexturesAreReusedUntilTheirEglCoreGoes() {
        GlTexture texture = GlTexture.obtainTexture2D();
        texture.recycle();
        assertTrue(texture.isRecycled());
        // A recycled texture rejects use such as clear with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> texture.clear(0));
        GlTexture reused = GlTexture.obtainTexture2D();
        // The next 2D request hands back the recycled object and clears its recycled mark.
        assertSame(texture, reused);
        assertFalse(reused.isRecycled());
        // OES textures have a pool of their own
        GlTexture oes = GlTexture.obtainTextureOes();
        assertNotSame(texture, oes);

        // a released texture in the pool is not handed out again
        reused.recycle();
        // Released while sitting in the pool, so the next request yields a different texture.
        reused.release();
        GlTexture fresh = GlTexture.obtainTexture2D();
        assertNotSame(reused, fresh);

        // Releasing the EglCore releases the textures still handed out and leaves no current
        // EglCore on this thread.
        eglCore.release();
        assertTrue(fresh.isReleased());
        assertTrue(oes.isReleased());
        assertThrows(IllegalStateException.class, EglCore::getCurrent);
    }
}
