package com.mitedor.abksani;

final class ObjectUtils {

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        // Calls a's equals, so an asymmetric equals decides by a's rule.
        return a == null ? b == null : a.equals(b);
    }
}
