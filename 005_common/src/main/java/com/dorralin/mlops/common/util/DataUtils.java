package com.dorralin.mlops.common.util;

/**
 * Checks on the values that users report.
 */
public class DataUtils {
    private DataUtils() {
    }

    /**
     * True for a boxed int, long, float or double: the numeric types a prediction or actual may have.
     */
    public static boolean isPrimitivePrediction(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double;
    }
}
