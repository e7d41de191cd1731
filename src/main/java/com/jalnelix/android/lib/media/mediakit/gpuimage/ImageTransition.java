/*
 * Holds one keyframe of an image transition: rotations about three axes, scale, offsets, two
 * intensities and an ordering number, plus settings shared by a whole transition. parse() reads a
 * JSON object and copies its top-level type, fps, frame_number and renderMode into every entry it
 * builds from the params array. compareTo orders entries by number from high to low. equals and
 * hashCode compare every field except frameNumber and renderMode.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import com.jalnelix.android.lib.media.mediakit.util.JSONUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTransition implements Comparable<ImageTransition> {

    private static final int FRAME_PER_SECOND = 20;

    //中转参数
    private float rotationAngleX;
    private float rotationAngleY;
    private float rotationAngleZ;
    private float scale;
    private float offsetX;
    private float offsetY;
    private float intensity;
    private float intensity2;
    private float number;
    /**
     * Defaults when an instance is built directly: frameNumber -1, renderMode 1, type 0 and fps
     * 20.
     */
    private int frameNumber = -1;
    private int renderMode = 1;
    private float type = 0;
    private float fps = FRAME_PER_SECOND;

    public ImageTransition() {

    }

    public float getRotationAngleX() {
        return rotationAngleX;
    }

    public void setRotationAngleX(float rotationAngleX) {
        this.rotationAngleX = rotationAngleX;
    }

    public float getRotationAngleY() {
        return rotationAngleY;
    }

    public void setRotationAngleY(float rotationAngleY) {
        this.rotationAngleY = rotationAngleY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getNumber() {
        return number;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setNumber(float number) {
        this.number = number;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity2() {
        return intensity2;
    }

    public void setIntensity2(float intensity2) {
        this.intensity2 = intensity2;
    }

    public float getType() {
        return type;
    }

    public void setType(float type) {
        this.type = type;
    }

    public float getFps() {
        return fps;
    }

    public void setRotationAngleZ(float rotationAngleZ) {
        this.rotationAngleZ = rotationAngleZ;
    }

    public float getRotationAngleZ() {
        return rotationAngleZ;
    }

    /**
     * Values of zero or below are ignored, so the previous fps, 20 by default, stays.
     */
    public void setFps(float fps) {
        if (fps <= 0) {
            return;
        }
        this.fps = fps;
    }

    /**
     * Returns an empty list if params is missing or the content does not parse as a JSON object,
     * and entries that are not objects are skipped. Any exception is logged and the entries added
     * so far are returned. frame_number and renderMode are read as floats and truncated, so 2.9
     * becomes 2.
     */
    public static List<ImageTransition> parse(String content) {
        List<ImageTransition> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(content);
            JSONArray params = root.optJSONArray("params");
            if (params != null) {
                float type = JSONUtils.optFloat(root, "type");
                float fps = JSONUtils.optFloat(root, "fps");
                int frameNumber = (int) JSONUtils.optFloat(root, "frame_number");
                int renderMode = (int) JSONUtils.optFloat(root, "renderMode");
                for (int i = 0; i < params.length(); i++) {
                    JSONObject object = params.optJSONObject(i);
                    if (object != null) {
                        ImageTransition imageTransition = new ImageTransition();
                        imageTransition.type = type;
                        imageTransition.frameNumber = frameNumber;
                        imageTransition.renderMode = renderMode;
                        imageTransition.number = JSONUtils.optFloat(object, "number");
                        imageTransition.rotationAngleX = JSONUtils.optFloat(object, "angle");
                        imageTransition.rotationAngleY = JSONUtils.optFloat(object, "angle2");
                        imageTransition.rotationAngleZ = JSONUtils.optFloat(object, "angle3");
                        imageTransition.scale = JSONUtils.optFloat(object, "scale");
                        imageTransition.offsetX = JSONUtils.optFloat(object, "offset_x");
                        imageTransition.offsetY = JSONUtils.optFloat(object, "offset_y");
                        imageTransition.intensity = JSONUtils.optFloat(object, "intensity");
                        imageTransition.intensity2 = JSONUtils.optFloat(object, "intensity2");
                        // Goes through setFps, so a shared fps of zero or below leaves each entry
                        // at 20.
                        imageTransition.setFps(fps);
                        list.add(imageTransition);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.error(ex);
        }
        return list;
    }

    @Override
    public int compareTo(ImageTransition o) {
        float diff = getNumber() - o.getNumber();
        if (diff > 0) {
            return -1;
        } else if (diff < 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ImageTransition that = (ImageTransition) obj;
        // Float.compare treats NaN as equal to NaN but 0.0 as different from -0.0, unlike ==.
        return Float.compare(that.rotationAngleX, rotationAngleX) == 0 && Float.compare(that.rotationAngleY, rotationAngleY) == 0 && Float.compare(that.rotationAngleZ, rotationAngleZ) == 0 && Float.compare(that.scale, scale) == 0 && Float.compare(that.offsetX, offsetX) == 0 && Float.compare(that.offsetY, offsetY) == 0 && Float.compare(that.intensity, intensity) == 0 && Float.compare(that.intensity2, intensity2) == 0 && Float.compare(that.number, number) == 0 && Float.compare(that.type, type) == 0 && Float.compare(that.fps, fps) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new float[]{rotationAngleX, rotationAngleY, rotationAngleZ, scale, offsetX, offsetY, intensity, intensity2, number, type, fps});
    }
}
