package com.garvevik.wildboar;

final class EqualityUtil {
    private EqualityUtil() {
    }

    /** True when both are null or a.equals(b). */
    static boolean areEqual(Object a, Object b) {
        // equals is never called on null; when a is non-null, its own equals decides.
        return a == null ? b == null : a.equals(b);
    }
}
