/*
 * Null-tolerant emptiness tests: each is-empty check treats null exactly like length or size zero,
 * and each not-empty variant is its negation, so a true not-empty result also guarantees a
 * non-null value that can be dereferenced.
 */
package com.syveno.tooling.fuse.cdc.api.utils;

import java.util.List;

/**
 * Static emptiness checks. Empty means null or of length or size 0.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isStringEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isStringNotEmpty(String value) {
        return !isStringEmpty(value);
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isListNotEmpty(List<?> list) {
        return !isListEmpty(list);
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isArrayNotEmpty(Object[] array) {
        return !isArrayEmpty(array);
    }
}
