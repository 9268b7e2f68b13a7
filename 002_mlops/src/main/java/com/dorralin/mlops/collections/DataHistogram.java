/*
 * Common contract for the histograms: push rows with their predictions, one at a time or as paired
 * lists, then read the aggregated statistics with get.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.StatsAggregator;

import java.util.List;
import java.util.Map;

public interface DataHistogram {

    void push(Map<String, ?> inputRow, Map<String, Double> prediction);
    void push(List<Map<String, ?>> inputRows, List<Map<String, Double>> predictions);
    StatsAggregator get();

    int size();
    boolean isEmpty();

}
