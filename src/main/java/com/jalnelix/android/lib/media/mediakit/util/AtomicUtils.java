/*
 * Provides compare-and-set loops for AtomicInteger and AtomicBoolean that apply an update
 * function, and conditional setters built on them. Each setter reports whether the swap it asked
 * for took place.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AtomicUtils {
    public interface IntSetOperator{
        int applyAsInt(int oldValue);
    }

    /**
     * Reads the value, computes the new one and retries if another thread changed the value in
     * between. The function may therefore run several times and should have no side effects.
     * Returns the value that was replaced.
     */
    public static final int getAndSet(final AtomicInteger atomicInteger, final IntSetOperator updateFunction) {
        while (true) {
            int old = atomicInteger.get();
            int newV = updateFunction.applyAsInt(old);
            if (atomicInteger.compareAndSet(old, newV))
                return old;
        }
    }

    /**
     * Sets setUpdate only when the current value equals expect. Example: value 3, expect 3, set 5
     * returns true. Value 4 stays 4 and returns false. The final get() is a separate read, so a
     * concurrent change right after the swap also yields false.
     */
    public static final boolean expectAndSet(final AtomicInteger atomicInteger, final int expect, final int setUpdate) {
        final int old = getAndSet(atomicInteger, v -> v == expect ? setUpdate : v);
        return old == expect && atomicInteger.get() == setUpdate;
    }

    /**
     * Sets setUpdate whenever the value differs from noExcept. Example: value 2, noExcept 0, set 7
     * gives 7 and true. Value 0 is left unchanged and returns false.
     */
    public static final boolean expectNotAndSet(final AtomicInteger atomicInteger, final int noExcept, final int setUpdate) {
        final int old = getAndSet(atomicInteger, v -> v != noExcept ? setUpdate : v);
        return old != noExcept && atomicInteger.get() == setUpdate;
    }

    public interface BooleanSetOperator{
        boolean applyAsBoolean(boolean oldValue);
    }

    /**
     * Same retry loop as the int version; it returns the previous boolean.
     */
    public static final boolean getAndSet(final AtomicBoolean atomicBoolean, final BooleanSetOperator updateFunction) {
        while (true) {
            final boolean old = atomicBoolean.get();
            final boolean newV = updateFunction.applyAsBoolean(old);
            if (atomicBoolean.compareAndSet(old, newV))
                return old;
        }
    }

    /**
     * Returns true only if the flag held expect and reads setUpdate afterward.
     */
    public static final boolean expectAndSet(final AtomicBoolean atomicBoolean, final boolean expect, final boolean setUpdate) {
        final boolean old = getAndSet(atomicBoolean, v -> v == expect ? setUpdate : v);
        return old == expect && atomicBoolean.get() == setUpdate;
    }

    /**
     * Flips to setUpdate unless the flag equals noExcept.
     */
    public static final boolean expectNotAndSet(final AtomicBoolean atomicBoolean, final boolean noExcept, final boolean setUpdate) {
        final boolean old = getAndSet(atomicBoolean, v -> v != noExcept ? setUpdate : v);
        return old != noExcept && atomicBoolean.get() == setUpdate;
    }
}
