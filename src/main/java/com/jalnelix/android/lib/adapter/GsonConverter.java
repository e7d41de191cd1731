/*
 * Adapts Gson to the JSONConverter interface with two Gson instances: a compact one for plain
 * output, parsing and key lookup, and a pretty-printing one used only by toFormatJSONString.
 * Either can be replaced through the setters, for example to install custom type adapters, and the
 * change applies to every later call; null input returns null without touching Gson.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalnelix.android.lib.adaptee.JSONConverter;
import com.jalnelix.android.lib.adaptee.TypeToken;

import java.lang.reflect.Type;

public final class GsonConverter implements JSONConverter {

    private Gson gson;
    private Gson formatGson;

    public GsonConverter() {
        // HTML escaping is off so characters such as <, > and = stay literal in the output instead
        // of becoming unicode escapes.
        gson = new GsonBuilder().disableHtmlEscaping().create();
        formatGson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        // Referencing the Gson class literal rethrows a missing-library error with the artifact to
        // add.
        try {
            // noinspection UnusedDeclaration
            final Class<com.google.gson.Gson> clazz = com.google.gson.Gson.class;
        } catch (NoClassDefFoundError err) {
            throw new NoClassDefFoundError("please compile('com.google.code.gson:gson:${latest_version}')");
        }
    }

    public void setFormatGson(Gson formatGson) {
        this.formatGson = formatGson;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public Gson getFormatGson() {
        return formatGson;
    }

    public Gson getGson() {
        return gson;
    }

    @Override
    public <T> String toFormatJSONString(T object) {
        if (object == null) {
            return null;
        }
        return formatGson.toJson(object);
    }

    @Override
    public <T> String toUglyJSONString(T object) {
        if (object == null) {
            return null;
        }
        return gson.toJson(object);
    }

    @Override
    public Pair<Object, Object> getString(String source, String keyX, String keyY)
        throws UnsupportedOperationException {
        if (source == null) {
            return null;
        }
        // The pair holds JsonElement values, not unwrapped Java values; an absent key gives null
        // in its slot.
        JsonObject jsonObject = gson.fromJson(source, JsonObject.class);
        JsonElement objX = jsonObject.get(keyX);
        JsonElement objY = jsonObject.get(keyY);
        return Pair.create(objX, objY);
    }

    @Override
    public <T> T parseToObject(Type typeOfT, String source) {
        if (source == null) {
            return null;
        }
        return gson.fromJson(source, typeOfT);
    }

    @Override
    public <T> T parseToObject(TypeToken typeToken, String source) {
        if (source == null) {
            return null;
        }
        return parseToObject(typeToken.getType(), source);
    }

}
