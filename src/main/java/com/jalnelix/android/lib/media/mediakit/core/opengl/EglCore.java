package com.jalnelix.android.lib.media.mediakit.core.opengl;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A GLContext that keeps what the GlResources made on it share: named properties (texture pools,
 * the render framebuffer, the bitmap uploader) and one compiled GlShader per source, whether
 * given as code, a file path or an asset name.
 */
public class EglCore extends GLContext {

    private final Map<String, Object> properties = new HashMap<>();
    private final Map<String, GlShader> shaders = new HashMap<>();

    public EglCore(EglCore sharedContext, boolean recordable) {
        super(sharedContext, recordable);
    }

    /**
     * The EglCore current on the calling thread; throws IllegalStateException when none is.
     */
    public static EglCore getCurrent() {
        GLContext context = getCurrentGLContext();
        if (!(context instanceof EglCore)) {
            throw new IllegalStateException("the current GLContext is not an EglCore");
        }
        return (EglCore) context;
    }

    public static void checkGlError() {
        checkOpenGLError();
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * The shader compiled from this source code.
     */
    public GlShader loadShader(String code) {
        return obtainShader("code:" + code, code);
    }

    /**
     * The shader compiled from the file at path; null when the file cannot be read.
     */
    public GlShader loadShaderFromFile(String path) {
        String key = "file:" + path;
        GlShader shader = shaders.get(key);
        if (shader != null && !shader.isReleased()) {
            return shader;
        }
        return obtainShader(key, FileUtils.readFile(path));
    }

    /**
     * The shader compiled from the app's asset of this name; null when it cannot be read.
     */
    public GlShader loadShaderFromAsset(String assetName) {
        String key = "asset:" + assetName;
        GlShader shader = shaders.get(key);
        if (shader != null && !shader.isReleased()) {
            return shader;
        }
        return obtainShader(key, FileUtils.readAssetFile(MediaKit.getAppContext(), assetName));
    }

    private GlShader obtainShader(String key, String source) {
        GlShader shader = shaders.get(key);
        if (shader != null && !shader.isReleased()) {
            return shader;
        }
        if (source == null) {
            return null;
        }
        shader = new GlShader(source);
        shader.create();
        shaders.put(key, shader);
        return shader;
    }

    /**
     * The shaders and other resources made on this context are destroyed with it.
     */
    @Override
    public void release() {
        super.release();
        shaders.clear();
        properties.clear();
    }
}
