/*
 * Holds one linked GLES 2.0 program built from a vertex and a fragment shader, each given as
 * source text or as a Uri whose text is loaded and cached. The setters only stage pending sources.
 * compileProgram consumes them, compiles and links a new program, and swaps it in only on success,
 * so a failure keeps the previous program usable. useProgram binds the current program, and
 * release deletes everything and returns to the unbuilt state. The GL calls need a current GL
 * context on the calling thread.
 */
package com.jalnelix.android.lib.media.mediakit.v2.texture;

import android.net.Uri;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class TextureProgram {
    /**
     * Pending sources staged by the setters and consumed by compileProgram; the committed copies
     * below only serve to ignore setting what is already compiled.
     */
    private String compileVertexShader;
    private String compileFragmentShader;

    private String vertexShader;
    private String fragmentShader;
    private Uri compileVertexShaderUri;
    private Uri compileFragmentShaderUri;

    private Uri vertexShaderUri;
    private Uri fragmentShaderUri;

    /**
     * Text loaded per Uri, kept only when non-empty and cleared by release.
     */
    private Map<Uri, String> shaderMap = new HashMap<>();

    /**
     * GL names of the current program and shaders: -1 until a compile succeeds, and -1 again after
     * release.
     */
    private int vertexShaderId = -1;
    private int fragmentShaderId = -1;
    private int programId = -1;

    public void setFragmentShader(String fragmentShader) {
        // Comparing with the committed source rather than the pending one makes setting the
        // already compiled text a no-op; empty text is ignored too.
        if (TextUtils.isEmpty(fragmentShader) || Objects.equals(this.fragmentShader, fragmentShader)) {
            return;
        }

        this.compileFragmentShader = fragmentShader;
    }

    public void setVertexShader(String vertexShader) {
        if (TextUtils.isEmpty(vertexShader) || Objects.equals(this.vertexShader, vertexShader)) {
            return;
        }

        this.compileVertexShader = vertexShader;
    }

    public void setFragmentShader(Uri uri) {
        if (uri == null || Objects.equals(this.fragmentShaderUri, uri)) {
            return;
        }

        this.compileFragmentShaderUri = uri;
    }

    public void setVertexShader(Uri uri) {
        if (uri == null || Objects.equals(this.vertexShaderUri, uri)) {
            return;
        }

        this.compileVertexShaderUri = uri;
    }

    public boolean compileProgram() {
        String newVertexShader = this.compileVertexShader;
        String newFragmentShader = this.compileFragmentShader;

        Uri newVertexUri = this.compileVertexShaderUri;
        Uri newFragmentUri = this.compileFragmentShaderUri;

        // A pending Uri overrides pending text for the same stage.
        if (this.compileVertexShaderUri != null) {
            newVertexShader = loadShader(this.compileVertexShaderUri);
        }

        if (this.compileFragmentShaderUri != null) {
            newFragmentShader = loadShader(this.compileFragmentShaderUri);
        }

        // Both stages must be pending in the same call: staging only a new fragment shader leaves
        // the vertex source null here, so this returns false and keeps the pending values.
        if (TextUtils.isEmpty(newVertexShader) || TextUtils.isEmpty(newFragmentShader)) {
            return false;
        }

        // Pending values are dropped before any GL work, so after a failed compile or link they
        // must be set again to retry.
        this.compileVertexShader = null;
        this.compileVertexShaderUri = null;
        this.compileFragmentShader = null;
        this.compileFragmentShaderUri = null;

        int newProgramId = GLES20.glCreateProgram();
        int newVertexShaderId = GlUtils.compileShader(GLES20.GL_VERTEX_SHADER, newVertexShader);
        int newFragmentShaderId = GlUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, newFragmentShader);

        // glCreateProgram returns 0 on failure, and a shader id above 0 is taken as a successful
        // compile.
        boolean compileAvailable = newProgramId > 0 && newVertexShaderId > 0 && newFragmentShaderId > 0;
        if (!compileAvailable) {
            GlUtils.deleteProgram(newProgramId);
            GlUtils.deleteShader(newVertexShaderId);
            GlUtils.deleteShader(newFragmentShaderId);
            return false;
        }

        GLES20.glAttachShader(newProgramId, newVertexShaderId);
        GLES20.glAttachShader(newProgramId, newFragmentShaderId);
        GLES20.glLinkProgram(newProgramId);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(newProgramId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            GlUtils.deleteProgram(newProgramId);
            GlUtils.deleteShader(newVertexShaderId);
            GlUtils.deleteShader(newFragmentShaderId);
            return false;
        }

        // Only after a successful link are the old program and shaders deleted and the new ids
        // adopted.
        GlUtils.deleteProgram(this.programId);
        GlUtils.deleteShader(vertexShaderId);
        GlUtils.deleteShader(fragmentShaderId);

        this.vertexShader = newVertexShader;
        this.fragmentShader = newFragmentShader;

        this.vertexShaderUri = newVertexUri;
        this.fragmentShaderUri = newFragmentUri;

        this.programId = newProgramId;
        this.vertexShaderId = newVertexShaderId;
        this.fragmentShaderId = newFragmentShaderId;

        return true;
    }

    public boolean useProgram() {
        if (programId <= 0) {
            return false;
        }

        GLES20.glUseProgram(programId);

        return true;
    }

    public int getProgramId() {
        return programId;
    }

    public void release() {
        GlUtils.deleteProgram(this.programId);
        GlUtils.deleteShader(vertexShaderId);
        GlUtils.deleteShader(fragmentShaderId);

        this.vertexShader = null;
        this.fragmentShader = null;

        this.compileVertexShader = null;
        this.compileFragmentShader = null;

        this.compileVertexShaderUri = null;
        this.compileFragmentShaderUri = null;

        this.vertexShaderUri = null;
        this.fragmentShaderUri = null;

        this.programId = -1;
        this.vertexShaderId = -1;
        this.fragmentShaderId = -1;

        shaderMap.clear();
    }

    /**
     * Returns cached text when present; otherwise it reads the Uri through FileUtils and caches a
     * non-empty result, and an empty read is returned uncached so a later call tries again.
     */
    private String loadShader(Uri uri) {
        String shader = shaderMap.get(uri);
        if (!TextUtils.isEmpty(shader)) {
            return shader;
        }

        shader = FileUtils.loadString(uri);

        if (!TextUtils.isEmpty(shader)) {
            shaderMap.put(uri, shader);
        }

        return shader;
    }
}
