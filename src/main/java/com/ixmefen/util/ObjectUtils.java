/*
 * Static helpers, in a class that cannot be instantiated, for writing equals and hashCode methods
 * that accept null fields.
 */
package com.ixmefen.util;

import java.util.Arrays;

/**
 * Null-safe equality and hashing.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static int getSafeHashCode(Object... values) {
        // Delegates to Arrays.hashCode, so a null element counts as 0 and the result depends on
        // the order of the arguments.
        return Arrays.hashCode(values);
    }

    /**
     * True when both are non-null instances of exactly the same class.
     */
    public static boolean isSameClassInstance(Object lhs, Object rhs) {
        return lhs != null && rhs != null && lhs.getClass() == rhs.getClass();
    }

    public static boolean safeEquals(Object lhs, Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }
}
