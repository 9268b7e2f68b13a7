/*
 * Extends the predictions payload with settings for aggregated statistics: feature descriptors,
 * histogram bin and category counts, segment attributes, a prediction timestamp column with its
 * format, and a sampling percentage. The overridden setters call the parent setters and return
 * this type, so a chain of calls can go on to the aggregate-only setters. validate replaces the
 * parent check rather than calling it: it needs features or predictions, equal row counts when
 * both exist, no association IDs, a timestamp column present in features when both name and format
 * are set, and a sampling percentage from 0 to 100.
 */
package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.util.CopyData;
import com.dorralin.mlops.stats.FeatureDescriptor;

import java.util.List;
import java.util.Map;

public class MLOpsAggregatePredictionsData extends MLOpsPredictionsData {
    private List<FeatureDescriptor> featureTypes;
    /**
     * Starts at 0.0 and is set only through setAutoSamplingPercentage; validate accepts 0 through
     * 100 inclusive.
     */
    private float samplingPercentage = 0.0f;
    private Integer histogramBinCount;
    private Integer distinctCategoryCount;
    private Integer segmentValueCount;
    private List<String> segmentAttributes;
    private String predictionTimestampColumnName;
    private String predictionTimestampColumnFormat;

    /**
     * Overridden only to narrow the return type; each inherited setter below follows the same
     * pattern.
     */
    @Override
    public MLOpsAggregatePredictionsData setDeploymentId(String deploymentId) {
        super.setDeploymentId(deploymentId);
        return this;
    }

    @Override
    public MLOpsAggregatePredictionsData setModelId(String modelId) {
        super.setModelId(modelId);
        return this;
    }

    @Override
    public MLOpsAggregatePredictionsData setBatchId(String batchId) {
        super.setBatchId(batchId);
        return this;
    }

    @Override
    public MLOpsAggregatePredictionsData setFeatures(Map<String, List<Object>> features) {
        super.setFeatures(features);
        return this;
    }

    @Override
    public MLOpsAggregatePredictionsData setPredictions(List<?> predictions) {
        super.setPredictions(predictions);
        return this;
    }

    @Override
    public MLOpsAggregatePredictionsData setClassNames(List<String> classNames) {
        super.setClassNames(classNames);
        return this;
    }

    public MLOpsAggregatePredictionsData setFeatureTypes(List<FeatureDescriptor> featureTypes) {
        this.featureTypes = CopyData.listCopy(featureTypes);
        return this;
    }

    public MLOpsAggregatePredictionsData setHistogramBinCount(Integer histogramBinCount) {
        this.histogramBinCount = histogramBinCount;
        return this;
    }

    public MLOpsAggregatePredictionsData setDistinctCategoryCount(Integer distinctCategoryCount) {
        this.distinctCategoryCount = distinctCategoryCount;
        return this;
    }

    public MLOpsAggregatePredictionsData setSegmentValueCount(Integer segmentValueCount) {
        this.segmentValueCount = segmentValueCount;
        return this;
    }

    public MLOpsAggregatePredictionsData setSegmentAttributes(List<String> segmentAttributes) {
        this.segmentAttributes = segmentAttributes;
        return this;
    }

    public MLOpsAggregatePredictionsData setPredictionTimestampColumnName(String predictionTimestampColumnName) {
        this.predictionTimestampColumnName = predictionTimestampColumnName;
        return this;
    }

    public MLOpsAggregatePredictionsData setPredictionTimestampColumnFormat(String predictionTimestampColumnFormat) {
        this.predictionTimestampColumnFormat = predictionTimestampColumnFormat;
        return this;
    }

    public MLOpsAggregatePredictionsData setAutoSamplingPercentage(float autoSamplingPercentage) {
        this.samplingPercentage = autoSamplingPercentage;
        return this;
    }

    public List<FeatureDescriptor> getFeatureTypes() {
        return featureTypes;
    }

    public Integer getHistogramBinCount() {
        return histogramBinCount;
    }

    public Integer getDistinctCategoryCount() {
        return distinctCategoryCount;
    }

    public Integer getSegmentValueCount() {
        return segmentValueCount;
    }

    public List<String> getSegmentAttributes() {
        return segmentAttributes;
    }

    public String getPredictionTimestampColumnName() {
        return predictionTimestampColumnName;
    }

    public String getPredictionTimestampColumnFormat() {
        return predictionTimestampColumnFormat;
    }

    public float getSamplingPercentage() {
        return samplingPercentage;
    }

    /**
     * super.validate is not called, so the parent's path that fills association IDs from a feature
     * column never runs here, and any explicitly set association IDs are rejected.
     */
    @Override
    public void validate() throws DRCommonException {
        if (!featuresPresent() && !predictionsPresent()) {
            throw new DRApiException("One of `featuresData` or `predictions` argument is required");
        }

        // The feature row count comes from the first column the map yields; for example, 10
        // feature rows against 12 predictions throws.
        if (featuresPresent() && predictionsPresent() && getNumFeatureRecords() != getNumPredictions()) {
            throw new DRApiException("Number of features (" + getNumFeatureRecords() + ") differ from number of "
                    + "predictions (" + getNumPredictions() + ")");
        }

        if (associationIdsPresent()) {
            throw new DRApiException("Associations ID is not valid field for aggregated stats");
        }

        if (predictionsPresent()) {
            ValidationUtils.ValidatedInput validatedInput =
                    ValidationUtils.validatePredictions(getPredictions(), getClassNames());
            // The values returned by ValidationUtils replace the stored predictions and class
            // names, and the NaN indexes let removeNaNsIfAny drop those rows afterwards.
            super.setPredictions(validatedInput.getPredictions());
            super.setClassNames(validatedInput.getClassNames());
            super.setNanPredictionIndexes(validatedInput.getNanPredictionIndexes());
        }

        // The column check runs only when both name and format are non-empty; a name without a
        // format is not checked against features.
        if (predictionTimestampColumnName != null && !predictionTimestampColumnName.isEmpty()
                && predictionTimestampColumnFormat != null && !predictionTimestampColumnFormat.isEmpty()) {
            if (!getFeatures().containsKey(predictionTimestampColumnName)) {
                throw new DRApiException("Prediction timestamp column '" + predictionTimestampColumnName
                        + "' is not present in features");
            }
        }

        // For example, 12.5 passes, while -1 or 100.5 throws.
        if (samplingPercentage < 0 || samplingPercentage > 100) {
            throw new DRApiException("Invalid value for auto sampling percentage " + samplingPercentage
                    + " Value should be between 0.0 and 100.0");
        }
    }
}
