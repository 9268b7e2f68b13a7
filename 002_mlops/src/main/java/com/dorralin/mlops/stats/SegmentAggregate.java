package com.dorralin.mlops.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Statistics of one segment attribute: one StatsAggregator per segment value, fed with the rows
 * that carry that value. At most segmentValueCount values are kept; when more values turn up, the
 * most frequent ones of the call take the free places and the rest are left out.
 */
public class SegmentAggregate {
    private final Map<String, StatsAggregator> segmentValueAggregateMap = new HashMap<>();

    /**
     * @param segmentValues       the segment attribute's value of each row, "" when missing
     * @param segmentValueCounts  the counts of the segment values of these rows
     */
    public void aggregate(List<String> segmentValues, CategoricalAggregate segmentValueCounts,
                          Map<String, List<Object>> features, List<FeatureDescriptor> featureTypes,
                          Map<String, List<Double>> predictions, int histogramBinCount,
                          int distinctCategoryCount, int segmentValueCount) {
        List<String> values = segmentValueCounts.categoryCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        for (String value : values) {
            if (!segmentValueAggregateMap.containsKey(value) && segmentValueAggregateMap.size() >= segmentValueCount) {
                continue;
            }
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < segmentValues.size(); i++) {
                if (value.equals(segmentValues.get(i))) {
                    rows.add(i);
                }
            }
            StatsAggregator aggregator = segmentValueAggregateMap.computeIfAbsent(value, k -> new StatsAggregator());
            if (predictions != null) {
                aggregator.aggregatePredictions(selectRows(predictions, rows), histogramBinCount);
            }
            aggregator.aggregateFeatures(selectRows(features, rows), featureTypes, histogramBinCount, distinctCategoryCount);
        }
    }

    public Map<String, StatsAggregator> getSegmentValueAggregateMap() {
        return segmentValueAggregateMap;
    }

    private static <T> Map<String, List<T>> selectRows(Map<String, List<T>> columns, List<Integer> rows) {
        if (columns == null) {
            return null;
        }
        Map<String, List<T>> result = new LinkedHashMap<>();
        columns.forEach((name, column) -> {
            List<T> selected = new ArrayList<>(rows.size());
            for (int row : rows) {
                selected.add(column.get(row));
            }
            result.put(name, selected);
        });
        return result;
    }
}
