/*
 * Configures and creates DataHistogram instances that differ in how they keep pushed rows: every
 * row, a fixed number of values per column, a time window, or fixed-size batches merged into one
 * aggregator. Setters change the builder and return it for chaining. Each build call filters the
 * descriptor list and passes the current bin and category counts to the chosen implementation.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.FeatureDescriptor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AggregationBuilder {

    /**
     * These defaults apply until the matching setter is called, and every histogram built receives
     * them unchanged.
     */
    private static final int DEFAULT_BIN_COUNT = 1000;
    private static final int DEFAULT_DISTINCT_CATEGORY_COUNT = 30347;

    private final List<FeatureDescriptor> featureList;
    private int histogramBinCount = DEFAULT_BIN_COUNT;
    private int distinctCategoryCount = DEFAULT_DISTINCT_CATEGORY_COUNT;
    private String targetName;
    /**
     * Stays null until setFeaturesToTrack is called; while it is null, every feature except the
     * target is tracked.
     */
    private List<String> featuresToTrack;

    public AggregationBuilder(List<FeatureDescriptor> featureList, String targetName)  {
        this.featureList = featureList;
        this.targetName = targetName;
    }

    public AggregationBuilder setHistogramBinCount(int histogramBinCount) {
        this.histogramBinCount = histogramBinCount;
        return this;
    }

    public AggregationBuilder setDistinctCategoryCount(int distinctCategoryCount) {
        this.distinctCategoryCount = distinctCategoryCount;
        return this;
    }


    /**
     * Replaces any earlier selection rather than adding to it, and the list is backed by the
     * varargs array.
     */
    public AggregationBuilder setFeaturesToTrack(String... featuresToTrack) {
        this.featuresToTrack = Arrays.asList(featuresToTrack);
        return this;
    }

    public DataHistogram buildSimpleDataHistogram() {
        return new SimpleDataHistogram(getFeatureList(), histogramBinCount, distinctCategoryCount);
    }

    public DataHistogram buildLruDataHistogram(int lruSize) {
        return new LruDataHistogram(getFeatureList(), lruSize, histogramBinCount, distinctCategoryCount);
    }

    public DataHistogram buildDurationDataHistogram(Duration duration) {
        return new DurationDataHistogram(getFeatureList(), duration, histogramBinCount, distinctCategoryCount);
    }

    public DataHistogram buildBatchDataHistogram(int batchSize) {
        return new BatchDataHistogram(getFeatureList(), batchSize, histogramBinCount, distinctCategoryCount);
    }

    /**
     * Explicitly tracked names take priority; otherwise the names come from the descriptors,
     * leaving out the target. targetName must be non-null in that branch because equals is called
     * on it.
     */
    private List<String> getSelected() {
        if (featuresToTrack != null) {
            return featuresToTrack;
        }
        List<String> selected = new ArrayList<>();
        for (FeatureDescriptor descriptor: featureList) {
            if (targetName.equals(descriptor.getName())) {
                continue;
            }
            selected.add(descriptor.getName());
        }
        return selected;
    }

    /**
     * Keeps the order of the constructor's descriptor list and drops any descriptor whose name is
     * not selected, so a tracked name with no descriptor is ignored. Example: descriptors a, b, y
     * with target y yield a and b.
     */
    private List<FeatureDescriptor> getFeatureList() {
        List<String> selected = getSelected();
        List<FeatureDescriptor> result = new ArrayList<>();
        for (FeatureDescriptor descriptor: featureList) {
            if (!selected.contains(descriptor.getName())) {
                continue;
            }
            result.add(descriptor);
        }
        return result;
    }
}
