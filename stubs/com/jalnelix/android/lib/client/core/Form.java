/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.core, not served): the
 * fields of a form body, in the order they were added; HttpClient.createRequestBody turns them
 * into an OkHttp FormBody.
 */
package com.jalnelix.android.lib.client.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Form {

    final Map<String, String> fields = new LinkedHashMap<>();

    private Form() {
    }

    public static Form newForm() {
        return new Form();
    }

    public Form add(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public Form addAll(Map<String, String> map) {
        fields.putAll(map);
        return this;
    }
}
