/*
 * Declares typed configuration keys with default values, each checked when the enum is
 * initialised. The constructor rejects null arguments, and it rejects any default whose runtime
 * class does not match the declared value type among boolean, float, int, long and String. A
 * failed check throws IllegalArgumentException during class initialisation, so the error appears
 * the first time the enum is used.
 */
package com.jalnelix.android.lib.protocol.thor;

/**
 * Description: Thor配置信息
 */

public enum ThorConfig {
    HTTP2("HTTP2", Boolean.class, Boolean.TRUE),
    HTTPDNS("HTTPDNS", Boolean.class, Boolean.TRUE);

    private String key;
    private Class<?> valueType;
    private Object defaultValue;

    ThorConfig(final String key, final Class<?> valueType, final Object defaultValue) {
        // check
        if (key == null) {
            throw new IllegalArgumentException("key == null");
        }
        if (valueType == null) {
            throw new IllegalArgumentException("valueType == null");
        }
        if (defaultValue == null) {
            throw new IllegalArgumentException("defaultValue == null");
        }
        // 只接受 boolean、float、int、long、String 且默认值与类型一致
        if (!(
                (valueType == boolean.class || valueType == Boolean.class)
                        && (defaultValue.getClass() == boolean.class || defaultValue.getClass() == Boolean.class)
        )
                && !(
                (valueType == float.class || valueType == Float.class)
                        && (defaultValue.getClass() == float.class || defaultValue.getClass() == Float.class)
        )
                && !(
                (valueType == int.class || valueType == Integer.class)
                        && (defaultValue.getClass() == int.class || defaultValue.getClass() == Integer.class)
        )
                && !(
                (valueType == long.class || valueType == Long.class)
                        && (defaultValue.getClass() == long.class || defaultValue.getClass() == Long.class)
        )
                && !(
                valueType == String.class
                        && defaultValue.getClass() == String.class
        )
                ) {
            // defaultValue is an Object, so getClass() always returns a wrapper class and never a
            // primitive one; the primitive comparisons only matter on the valueType side. For
            // example, int.class with default 5 passes, while Integer.class with default 5L
            // throws.
            throw new IllegalArgumentException("defaultValue type != valueType");
        }
        // set
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

}
