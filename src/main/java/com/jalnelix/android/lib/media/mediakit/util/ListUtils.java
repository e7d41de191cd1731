/*
 * Wraps the basic Collection calls so callers can skip null checks. The mutators return false on
 * null input instead of throwing, and the queries treat a null collection as empty.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Null-tolerant list helpers for the listener and render lists: a null list or item is a no-op.
 */
public class ListUtils {

    public static <T> boolean add(Collection<T> list, T item) {
        // A null item is refused as well, so it never enters a list, even one that would accept
        // nulls. A false result here looks the same as a duplicate rejected by a Set.
        if (list == null || item == null) {
            return false;
        }
        return list.add(item);
    }

    public static <T> boolean addAll(Collection<T> list, Collection<? extends T> items) {
        if (list == null || items == null) {
            return false;
        }
        return list.addAll(items);
    }

    public static <T> boolean remove(Collection<T> list, T item) {
        if (list == null || item == null) {
            return false;
        }
        return list.remove(item);
    }

    public static <T> boolean contains(Collection<T> list, T item) {
        // A null item always answers false, which matches add, since add never stores one.
        return list != null && item != null && list.contains(item);
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static int size(Collection<?> list) {
        return list == null ? 0 : list.size();
    }

    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        // An empty or one-element list returns before Collections.sort, so the comparator is never
        // consulted for it.
        if (list == null || list.size() < 2) {
            return;
        }
        Collections.sort(list, comparator);
    }
}
