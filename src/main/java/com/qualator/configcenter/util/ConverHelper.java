/*
 * Converts between JSON text and Java objects through the JSON converter held by the ThorManager
 * singleton's adaptee manager, fetched again on each call. The parsing methods return null for
 * empty input, a null class, or any converter exception, after printing its stack trace.
 */
package com.qualator.configcenter.util;

import android.text.TextUtils;

import com.jalnelix.android.lib.adaptee.JSONConverter;
import com.jalnelix.android.lib.adaptee.Types;
import com.jalnelix.android.lib.protocol.thor.ThorManager;

import java.util.List;

/**
 * Json 和Object之间的相互转化
 */
@Deprecated
public class ConverHelper {

    /**
     * Private, so the helper is only used through its static methods.
     */
    private ConverHelper() {
    }

    /**
     * 将字符串转化为对象
     */
    @Deprecated
    public static final <T> T convertToObject(String json, final Class<T> clazz) {
        // TextUtils.isEmpty is also true for null, so a null or empty string returns null without
        // reaching the converter.
        if (TextUtils.isEmpty(json) || null == clazz) {
            return null;
        }

        try {
            JSONConverter jsonConverter = ThorManager.getInstance().getAdapteeManager().getJsonConverter();
            return jsonConverter.parseToObject(clazz, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 将json字符串填充到List<T>中
     */
    @Deprecated
    public static final <T> List<T> convertToArray(String json, final Class<T> clazz) {
        if (TextUtils.isEmpty(json) || null == clazz) {
            return null;
        }

        try {
            JSONConverter jsonConverter = ThorManager.getInstance().getAdapteeManager().getJsonConverter();
            // Types.arrayList(clazz) describes a list of clazz, so each element is parsed as that
            // class.
            return jsonConverter.parseToObject(Types.arrayList(clazz), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    public static final String objectToJson(final Object object) throws NullPointerException {
        if (null != object) {
            // A String is passed through unchanged, not quoted or re-encoded, so abc comes back as
            // abc.
            if (object instanceof String) {
                return (String) object;
            }
            try {
                JSONConverter jsonConverter = ThorManager.getInstance().getAdapteeManager().getJsonConverter();
                return jsonConverter.toUglyJSONString(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached both for a null object and after a converter exception, so a failed conversion
        // also throws this NullPointerException.
        throw new NullPointerException("object is null");
    }

}
