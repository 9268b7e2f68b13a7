/*
 * Carries the aggregation settings for reportAggregatedStats on top of the shared prediction
 * request fields. A null Integer setting means the MLOps client keeps its own value, since those
 * settings are applied only when non-null.
 */
package com.dorralin.mlops_spark_utils;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.util.FeatureTypeUtils;
import com.dorralin.mlops.stats.FeatureDescriptor;

import java.util.List;

public class MLOpsSparkAggregatePredictionsData
    extends MLOpsSparkPredictionsDataBase<MLOpsSparkAggregatePredictionsData> {

    /**
     * Can be set once from JSON or from a file, or any number of times through setFeatureTypes.
     */
    private List<FeatureDescriptor> featureTypes;
    private Integer distinctCategoryCount = null;
    private Integer histogramBinCount = null;
    private Integer aggregationMaxRecords = null;

    public List<FeatureDescriptor> getFeatureTypes() {
        return featureTypes;
    }

    public MLOpsSparkAggregatePredictionsData setFeatureTypes(List<FeatureDescriptor> featureTypes) {
        this.featureTypes = featureTypes;
        return this;
    }

    /**
     * Parses the JSON with FeatureTypeUtils. It refuses with DRApiException when feature types
     * were already set by any setter, so it cannot replace them.
     */
    public MLOpsSparkAggregatePredictionsData setFeatureTypesJson(String featureTypesJson) throws DRApiException {
        if (this.featureTypes != null) {
            throw new DRApiException("Features types is already set");
        }
        this.featureTypes = FeatureTypeUtils.getFeatureTypesFromJson(featureTypesJson);
        return this;
    }

    /**
     * Follows the same one-time rule as the JSON setter, but reads the descriptors from the named
     * file.
     */
    public MLOpsSparkAggregatePredictionsData setFeatureTypesFilename(String featureTypesFilename)
        throws DRApiException {
        if (this.featureTypes != null) {
            throw new DRApiException("Features types is already set");
        }
        this.featureTypes = FeatureTypeUtils.getFeatureTypesFromFile(featureTypesFilename);
        return this;
    }

    public Integer getDistinctCategoryCount() {
        return distinctCategoryCount;
    }

    public MLOpsSparkAggregatePredictionsData setDistinctCategoryCount(Integer distinctCategoryCount) {
        this.distinctCategoryCount = distinctCategoryCount;
        return this;
    }

    public Integer getHistogramBinCount() {
        return histogramBinCount;
    }

    public MLOpsSparkAggregatePredictionsData setHistogramBinCount(Integer histogramBinCount) {
        this.histogramBinCount = histogramBinCount;
        return this;
    }

    public Integer getAggregationMaxRecords() {
        return aggregationMaxRecords;
    }

    public MLOpsSparkAggregatePredictionsData setAggregationMaxRecords(Integer aggregationMaxRecords) {
        this.aggregationMaxRecords = aggregationMaxRecords;
        return this;
    }
}
