/*
 * Collects rows in a SimpleDataHistogram. Each time it holds batchSize rows, that histogram is
 * folded into a running StatsAggregator and a fresh one is started. get folds any partial batch
 * first, so the result covers every row pushed.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.List;
import java.util.Map;

class BatchDataHistogram extends BaseHistogram implements DataHistogram {

    private final int batchSize;
    private StatsAggregator stats;
    /**
     * Holds only the rows pushed since the last merge; after each merge it is replaced rather than
     * cleared.
     */
    private SimpleDataHistogram currentHistogram;

    BatchDataHistogram(List<FeatureDescriptor> featureList, int batchSize, int historyBinCount, int distinctCategoryCount) {
        super(featureList, historyBinCount, distinctCategoryCount);
        this.currentHistogram = new SimpleDataHistogram(featureList, historyBinCount, distinctCategoryCount);
        this.stats = new StatsAggregator();
        this.batchSize = batchSize;
    }

    @Override
    public void push(Map<String, ?> inputRow, Map<String, Double> prediction) {
        this.currentHistogram.push(inputRow, prediction);
        if (this.currentHistogram.size() == this.batchSize) {
            merge();
        }
        // Counts every row pushed, across all batches.
        this.size++;
    }

    @Override
    public void push(List<Map<String, ?>> inputRows, List<Map<String, Double>> predictions) {
        for (int i = 0; i < inputRows.size(); i++) {
            push(inputRows.get(i), predictions.get(i));
        }
    }

    @Override
    public StatsAggregator get() {
        merge();
        return stats;
    }

    /**
     * Skipping an empty current batch lets get be called repeatedly without aggregating an empty
     * batch.
     */
    private void merge() {
        if (this.currentHistogram.isEmpty()) {
            return;
        }
        this.stats = this.currentHistogram.get(this.stats);
        this.currentHistogram = new SimpleDataHistogram(featureList.toList(), histogramBinCount, distinctCategoryCount);
    }
}
