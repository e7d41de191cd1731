package com.jalnelix.android.lib.adaptee;

import android.util.Pair;

import java.lang.reflect.Type;

public interface JSONConverter {
    <T> String toFormatJSONString(T object);

    <T> String toUglyJSONString(T object);

    /**
     * @return the values under keyX and keyY of the JSON object source, as the library holds them
     */
    Pair<Object, Object> getString(String source, String keyX, String keyY);

    <T> T parseToObject(Type type, String source);

    <T> T parseToObject(TypeToken typeToken, String source);
}
