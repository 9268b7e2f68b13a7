/*
 * Keeps only the most recent maxSize values in each feature and prediction column. New columns are
 * LinkedLists, so the oldest value can be removed cheaply after every append. push and get defer
 * to the base class.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class LruDataHistogram extends BaseHistogram implements DataHistogram {

    private final int maxSize;

    LruDataHistogram(List<FeatureDescriptor> featureList, int maxSize, int histogramBinCount, int distinctCategoryCount) {
        super(featureList, histogramBinCount, distinctCategoryCount);
        this.maxSize = maxSize;
    }

    @Override
    protected <T> List<T> initialize() {
        return new LinkedList<>();
    }

    /**
     * Runs after each append, so normally only one value is removed per call. Example: with
     * maxSize 3, appending a fourth value drops the first.
     */
    @Override
    protected <T> void preprocess(List<T> data) {
        while (data.size() > maxSize) {
            ((LinkedList<T>)data).removeFirst();
        }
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
