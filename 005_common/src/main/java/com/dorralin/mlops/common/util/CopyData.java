package com.dorralin.mlops.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable copies of the lists and maps that callers hand to the API, so that later changes on either
 * side (callers remove rows by index) do not reach the other.
 */
public class CopyData {
    private CopyData() {
    }

    public static <T> List<T> listCopy(List<T> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    public static <K, V> Map<K, List<V>> mapCopy(Map<K, List<V>> map) {
        if (map == null) {
            return null;
        }
        Map<K, List<V>> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(key, listCopy(value)));
        return copy;
    }
}
