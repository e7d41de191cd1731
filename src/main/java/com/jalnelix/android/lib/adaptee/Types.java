/*
 * Builds a ParameterizedType at run time from a Class, for example arrayList(Foo.class) describes
 * ArrayList<Foo>. Unlike TypeToken, it needs no compile-time subclass, so the element class can be
 * a variable.
 */
package com.jalnelix.android.lib.adaptee;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public final class Types {
    private Types() {
    }

    /**
     * @return the type {@code ArrayList<elementType>}
     */
    public static Type arrayList(final Class<?> elementType) {
        // The owner type is null because ArrayList is a top-level class.
        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[]{elementType};
            }

            @Override
            public Type getRawType() {
                return ArrayList.class;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }
}
