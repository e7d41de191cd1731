/*
 * Reads float values from org.json objects and arrays, returning a default when the container is
 * null, the key or index is missing, or the value cannot be converted.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    public static float optFloat(JSONObject object, String key){
        return optFloat(object, key, 0f);
    }

    /**
     * Missing or non-numeric keys yield the default through optDouble. A NaN or infinite double
     * makes BigDecimal.valueOf throw, and that is also caught and turned into the default.
     */
    public static float optFloat(JSONObject object, String key, float defaultValue) {
        if (object == null) {
            return defaultValue;
        }
        try {
            return (BigDecimal.valueOf(object.optDouble(key, defaultValue))).floatValue();
        }catch (Exception e){
            return defaultValue;
        }
    }

    public static float optFloat(JSONArray object, int index){
        return optFloat(object, index, 0f);
    }

    /**
     * An index at or past the length returns the default before any lookup is made. Negative
     * indexes reach optDouble, which returns the default for them.
     */
    public static float optFloat(JSONArray object, int index, float defaultValue) {
        if (object == null || index >= object.length()) {
            return defaultValue;
        }
        try {
            return (BigDecimal.valueOf(object.optDouble(index, defaultValue))).floatValue();
        }catch (Exception e){
            return defaultValue;
        }
    }
}
