/*
 * Holds one value column per feature and per prediction label, and hands these columns to a
 * StatsAggregator. Subclasses control what is kept by overriding two hooks: initialize picks the
 * list type for a new column, and preprocess runs on a column right after each append. push drives
 * both hooks, and get passes the columns on.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BaseHistogram {

    protected final int histogramBinCount;
    protected final int distinctCategoryCount;
    protected final FeatureList featureList;
    /**
     * Columns are keyed by feature name and created the first time a row contains that feature, so
     * columns can differ in length when rows leave out keys.
     */
    protected final Map<String, List<Object>> data;
    /**
     * Columns are keyed by prediction label, and labels are not checked against the feature list.
     */
    protected final Map<String, List<Double>> predictions;

    /**
     * Counts single-row pushes, not the length of any column.
     */
    protected int size;

    BaseHistogram(List<FeatureDescriptor> featureList, int histogramBinCount, int distinctCategoryCount)  {
        this.histogramBinCount = histogramBinCount;
        this.distinctCategoryCount = distinctCategoryCount;
        this.featureList = new FeatureList(featureList);
        this.data = new HashMap<>();
        this.predictions = new HashMap<>();
    }

    /**
     * Keys that are not in the feature list are skipped. Each kept value is appended, and its
     * column is then passed to preprocess, so trimming happens column by column. Example: with
     * only a tracked, a row {a:1, z:2} adds one entry to column a.
     */
    protected void push(Map<String, ?> inputRow, Map<String, Double> prediction) {
        for (String feature : inputRow.keySet()) {
            if (!featureList.contains(feature)) {
                continue;
            }
            if (!data.containsKey(feature)) {
                data.put(feature, initialize());
            }

            List<Object> columnData = data.get(feature);
            columnData.add(inputRow.get(feature));
            preprocess(columnData);
        }
        for (String label : prediction.keySet()) {
            if (!predictions.containsKey(label)) {
                predictions.put(label, initialize());
            }
            List<Double> predictionColumn = predictions.get(label);
            predictionColumn.add(prediction.get(label));
            preprocess(predictionColumn);
        }
        size++;
    }

    /**
     * Rows and predictions are paired by index, so predictions needs at least as many entries as
     * inputRows.
     */
    protected void push(List<Map<String, ?>> inputRows, List<Map<String, Double>> predictions) {
        for (int i = 0; i < inputRows.size(); i++) {
            push(inputRows.get(i), predictions.get(i));
        }
    }

    protected <T> List<T> initialize() {
        return new ArrayList<>();
    }

    protected <T> void preprocess(List<T> data) {}

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    protected StatsAggregator get() {
        StatsAggregator aggregator = new StatsAggregator();
        return get(aggregator);
    }

    /**
     * Only features that have received a value are reported. All columns then go to aggregate on
     * the given aggregator, which is returned so that batches can add up in one instance.
     */
    StatsAggregator get(StatsAggregator current) {
        List<FeatureDescriptor> featureTypes = new ArrayList<>();
        for (FeatureDescriptor descriptor: featureList.toList()) {
            if (data.containsKey(descriptor.getName())) {
                featureTypes.add(descriptor);
            }
        }
        current.aggregate(
                data,
                featureTypes,
                predictions,
                histogramBinCount,
                distinctCategoryCount
        );
        return current;
    }
}
