/*
 * Adapts fastjson to the JSONConverter interface: objects are written as indented or compact JSON,
 * text is parsed into a given Type or a TypeToken's type, and two top-level values can be read
 * from a JSON object. Null input returns null without calling the library.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalnelix.android.lib.adaptee.JSONConverter;
import com.jalnelix.android.lib.adaptee.TypeToken;

import java.lang.reflect.Type;

public final class FastjsonConverter implements JSONConverter {
    public FastjsonConverter() {
        // Touching the JSON class literal resolves fastjson here, so a missing dependency fails at
        // construction with a message naming the artifact to add.
        try {
            // noinspection UnusedDeclaration
            final Class<JSON> clazz = com.alibaba.fastjson.JSON.class;
        } catch (NoClassDefFoundError err) {
            throw new NoClassDefFoundError("please compile('com.alibaba:fastjson:${latest_version}')");
        }
    }

    @Override
    public <T> String toFormatJSONString(T object) {
        if (object == null) {
            return null;
        }
        // With circular-reference detection off, an object reached twice is written out in full
        // each time rather than as a reference marker.
        return JSON.toJSONString(
            object, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public <T> String toUglyJSONString(T object) {
        if (object == null) {
            return null;
        }
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public Pair<Object, Object> getString(String source, String keyX, String keyY)
        throws UnsupportedOperationException {
        if (source == null) {
            return null;
        }
        // The pair holds fastjson's raw values, such as String, Integer or JSONObject; an absent
        // key gives null in its slot.
        JSONObject jsonObject = JSON.parseObject(source, Feature.DisableCircularReferenceDetect);
        Object objX = jsonObject.get(keyX);
        Object objY = jsonObject.get(keyY);
        return Pair.create(objX, objY);
    }

    @Override
    public <T> T parseToObject(Type clazz, String source) {
        if (source == null) {
            return null;
        }
        return JSON.parseObject(source, clazz, Feature.DisableCircularReferenceDetect);
    }

    @Override
    public <T> T parseToObject(TypeToken typeToken, String source) {
        if (source == null) {
            return null;
        }
        return parseToObject(typeToken.getType(), source);
    }
}
