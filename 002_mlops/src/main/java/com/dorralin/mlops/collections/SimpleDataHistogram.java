/*
 * Keeps every pushed value with no trimming, using the base class's ArrayList columns and its
 * empty preprocess. push and get just expose the base methods through DataHistogram.
 * BatchDataHistogram uses it to hold each batch.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.List;
import java.util.Map;

class SimpleDataHistogram extends BaseHistogram implements DataHistogram {

    SimpleDataHistogram(List<FeatureDescriptor> featureList, int histogramBinCount, int distinctCategoryCount) {
        super(featureList, histogramBinCount, distinctCategoryCount);
    }

    @Override
    public void push(Map<String, ?> inputRow, Map<String, Double> prediction) {
        super.push(inputRow, prediction);
    }

    @Override
    public void push(List<Map<String, ?>> inputRows, List<Map<String, Double>> predictions) {
        super.push(inputRows, predictions);
    }

    @Override
    public StatsAggregator get() {
        return super.get();
    }
}
