/*
 * Wraps a list of rows, each a map from string key to value, as a Metric of type ACTUALS_DATA for
 * one model id. The constructor keeps its own copy of the list, so adding or removing entries in
 * the caller's list later does not change what getActuals returns.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActualsData extends Metric {
    private List<Map<String, Object>> actualsList;

    public ActualsData(String modelId,
                       List<Map<String, Object>> actualsDataList) {
        super(modelId, DataType.ACTUALS_DATA);
        // Only the outer list is copied. The maps inside are still the caller's objects, so
        // changes made to one of them show up here. A null list stays null.
        actualsList = listCopy(actualsDataList);
    }

    private static <T> List<T> listCopy(List<? extends T> src) {
        return (src == null) ? null : new ArrayList<>(src);
    }

    private static Map<String, List<Object>> mapCopy(Map<String, List<Object>> map) {
        if (map == null) {
            return null;
        }
        Map<String, List<Object>> copy = new HashMap<>();
        for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
            copy.put(entry.getKey(), listCopy(entry.getValue()));
        }
        return copy;
    }

    /**
     * Returns the held list itself rather than a new copy, so changes the caller makes to it reach
     * this object.
     */
    public List<Map<String, Object>> getActuals() {
        return actualsList;
    }
}
