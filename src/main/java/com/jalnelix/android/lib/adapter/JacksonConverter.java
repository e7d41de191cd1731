/*
 * Adapts a Jackson ObjectMapper to the JSONConverter interface: it writes objects as indented or
 * compact JSON, parses text into a Type or a TypeToken's type, and reads two top-level fields as
 * tree nodes. Null input returns null, and any Jackson processing or I/O error is printed and also
 * returns null, so callers cannot tell a failed call from a null input.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnelix.android.lib.adaptee.JSONConverter;
import com.jalnelix.android.lib.adaptee.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

public final class JacksonConverter implements JSONConverter {

    /**
     * One mapper, configured once in the constructor, serves every call on this instance.
     */
    private final ObjectMapper objectMapper;

    public JacksonConverter() {
        try {
            // noinspection UnusedDeclaration
            final Class<ObjectMapper> clazz = ObjectMapper.class;
        } catch (NoClassDefFoundError err) {
            throw new NoClassDefFoundError(
                "please compile('com.fasterxml.jackson.core:jackson-databind:${latest_version}')");
        }

        objectMapper = new ObjectMapper();
        // Unknown JSON properties are skipped instead of failing, so a payload with extra fields
        // still maps onto a smaller class.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public <T> String toFormatJSONString(T object) throws UnsupportedOperationException {
        if (object == null) {
            return null;
        }
        try {
            // writerWithDefaultPrettyPrinter builds a separate writer for this call, leaving the
            // shared mapper compact for toUglyJSONString.
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public <T> String toUglyJSONString(T object) throws UnsupportedOperationException {
        if (object == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Pair<Object, Object> getString(String source, String keyX, String keyY)
            throws UnsupportedOperationException {
        if (source == null) {
            return null;
        }
        try {
            JsonNode jsonNode = objectMapper.readTree(source);
            // JsonNode.get returns null for a missing key or a non-object root, and that null goes
            // into the pair.
            JsonNode objX = jsonNode.get(keyX);
            JsonNode objY = jsonNode.get(keyY);
            return Pair.create(objX, objY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public <T> T parseToObject(Type clazz, String source) throws UnsupportedOperationException {
        if (source == null) {
            return null;
        }
        try {
            // The reference wraps the Type so Jackson resolves the target from it; the cast to T
            // is unchecked.
            return (T) objectMapper.readValue(source, new JacksonTypeReference(clazz));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public <T> T parseToObject(TypeToken typeToken, String source) throws UnsupportedOperationException {
        if (source == null) {
            return null;
        }
        try {
            return (T) objectMapper.readValue(source, new JacksonTypeReference(typeToken));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    static final class JacksonTypeReference extends TypeReference<Void> {

        Type type;

        JacksonTypeReference(Type type) {
            this.type = type;
        }

        JacksonTypeReference(TypeToken<?> typeToken) {
            this.type = typeToken.getType();
        }

        @Override
        public Type getType() {
            return type;
        }
    }

}
