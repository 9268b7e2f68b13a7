/*
 * Reads configuration text as a boolean, with null false and surrounding whitespace ignored.
 */
package com.dorralin.mlops.common.util;

/**
 * Conversions of configuration text.
 */
public class StringUtil {
    private StringUtil() {
    }

    public static boolean toBoolean(String value) {
        return value != null && Boolean.parseBoolean(value.trim());
    }
}
