/*
 * Holds one batch of model predictions with its input features, class names and association IDs,
 * keeping features column-wise as a map from feature name to a list of values in which position i
 * across all lists is row i. Setters chain by returning this, and a list of per-row maps can be
 * pivoted into the column form. validate checks row counts, normalizes predictions through
 * ValidationUtils, records the indexes of NaN predictions, and may fill association IDs from a
 * feature column. removeNaNsIfAny then drops those rows from features, predictions and association
 * IDs, so it does nothing unless validate ran first.
 */
package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.util.CopyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MLOpsPredictionsData {

    private String deploymentId;
    private String modelId;
    private String batchId;
    private String timestamp;
    private Map<String, List<Object>> features;
    private List<?> predictions;
    private List<String> classNames;
    private List<String> associationIds;
    private boolean skipDriftTracking;
    private boolean skipAccuracyTracking;
    /**
     * Filled only from ValidationUtils results during validate; removeNaNsIfAny treats each entry
     * as a row position.
     */
    protected List<Integer> nanPredictionIndexes;
    private String associationIdColumnName;

    public MLOpsPredictionsData setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public MLOpsPredictionsData setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public MLOpsPredictionsData setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public MLOpsPredictionsData setFeatures(Map<String, List<Object>> features) {
        this.features = CopyData.mapCopy(features);
        return this;
    }

    /**
     * Rows are pivoted into one value list per key; a null list leaves features null.
     */
    public MLOpsPredictionsData setFeatures(List<Map<String, Object>> featuresList) {
        HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featuresList);
        this.features = compressedFeatures;
        return this;
    }

    public MLOpsPredictionsData setPredictions(List<?> predictions) {
        this.predictions = CopyData.listCopy(predictions);
        return this;
    }

    public MLOpsPredictionsData setClassNames(List<String> classNames) {
        this.classNames = CopyData.listCopy(classNames);
        return this;
    }

    public MLOpsPredictionsData setAssociationIds(List<String> associationIds) {
        this.associationIds = CopyData.listCopy(associationIds);
        return this;
    }

    public MLOpsPredictionsData setSkipDriftTracking(boolean skipDriftTracking) {
        this.skipDriftTracking = skipDriftTracking;
        return this;
    }

    public MLOpsPredictionsData setSkipAccuracyTracking(boolean skipAccuracyTracking) {
        this.skipAccuracyTracking = skipAccuracyTracking;
        return this;
    }

    public MLOpsPredictionsData setBatchId(String batchId) {
        this.batchId = batchId;
        return this;
    }

    public MLOpsPredictionsData setAssociationIdColumnName(String associationIdColumnName) {
        this.associationIdColumnName = associationIdColumnName;
        return this;
    }

    protected MLOpsPredictionsData setNanPredictionIndexes(List<Integer> nanPredictionIndexes) {
        this.nanPredictionIndexes = nanPredictionIndexes;
        return this;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Map<String, List<Object>> getFeatures() {
        return features;
    }

    public List<?> getPredictions() {
        return predictions;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public List<String> getAssociationIds() {
        return associationIds;
    }

    public boolean getSkipDriftTracking() {
        return skipDriftTracking;
    }

    public boolean getSkipAccuracyTracking() {
        return skipAccuracyTracking;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getAssociationIdColumnName() {
        return associationIdColumnName;
    }

    /**
     * Null and empty collections both count as absent, so empty features together with empty
     * predictions fail the first check.
     */
    public void validate() throws DRCommonException {

        if (!featuresPresent() && !predictionsPresent()) {
            throw new DRApiException("One of `featuresData` or `predictions` argument is required");
        }

        if (featuresPresent() && predictionsPresent() && getNumFeatureRecords() != getNumPredictions()) {
            throw new DRApiException("Number of features (" + getNumFeatureRecords() + ") differ from number of "
                                     + "predictions (" + getNumPredictions() + ")");
        }

        if (predictionsPresent()) {
            ValidationUtils.ValidatedInput validatedInput =
                    ValidationUtils.validatePredictions(predictions, classNames);
            this.setPredictions(validatedInput.getPredictions());
            this.setClassNames(validatedInput.getClassNames());
            this.setNanPredictionIndexes(validatedInput.getNanPredictionIndexes());

            // Explicit association IDs take precedence; the feature column is read only when none
            // were set and the column name is non-empty and present in features.
            if (associationIdsPresent()) {
                ValidationUtils.validateAssociationIds(associationIds, getNumPredictions());
            } else if (featuresPresent() && associationIdColumnName != null
                    && !associationIdColumnName.isEmpty()
                    && features.containsKey(associationIdColumnName)) {
                // Nulls are rejected here because the toString call below would throw on them.
                if (features.get(associationIdColumnName).contains(null)) {
                    throw new DRApiException("Association ID column `" + associationIdColumnName
                                             + "` contains null values");
                }
                // Each value becomes text through toString; for example, the integer 42 becomes
                // "42".
                this.associationIds = features.get(associationIdColumnName).stream().map(Object::toString)
                        .collect(Collectors.toList());
                // The derived IDs must still match the prediction count, just as explicit IDs do.
                ValidationUtils.validateAssociationIds(this.associationIds, getNumPredictions());
            }
        }

    }

    protected boolean featuresPresent() {
        return features != null && features.isEmpty() == false;
    }

    protected boolean predictionsPresent() {
        return predictions != null && predictions.isEmpty() == false;
    }

    protected boolean associationIdsPresent() {
        return associationIds != null && associationIds.isEmpty() == false;
    }

    protected int getNumFeatureRecords() {
        // Only the first column the map yields is measured; the lengths of the other columns are
        // not checked here.
        return featuresPresent() ? features.entrySet().iterator().next().getValue().size() : 0;
    }

    protected int getNumPredictions() {
        return predictionsPresent() ? predictions.size() : 0;
    }

    /**
     * Values are appended only for keys a row has, so a key missing from some rows gives a shorter
     * column; for example, rows {a:1, b:2} and {a:3} give a=[1, 3] and b=[2].
     */
    private HashMap<String, List<Object>> compressListOfFeatureDicts(List<Map<String, Object>> listOfFeatureDicts) {
        if (listOfFeatureDicts == null) {
            return null;
        }

        HashMap<String, List<Object>> featureData = new HashMap<>();
        for (Map<String, Object> sample : listOfFeatureDicts) {
            for (Map.Entry<String, Object> entry : sample.entrySet()) {
                List<Object> featureValues = featureData.get(entry.getKey());
                if (featureValues == null) {
                    featureValues = new ArrayList<>();
                    featureData.put(entry.getKey(), featureValues);
                }
                featureValues.add(entry.getValue());
            }
        }

        return featureData;
    }

    public void removeNaNsIfAny() {
        if (nanPredictionsPresent() == false) {
            return;
        }

        // Walking from last to first keeps earlier positions valid while rows are removed; for
        // example, with indexes [1, 3] row 3 goes first, and row 1 is still at position 1.
        for (int index = nanPredictionIndexes.size() - 1; index >= 0; index--) {
            // Unboxing to int matters: List.remove(int) removes by position, whereas passing the
            // Integer would call remove(Object) and remove by value.
            int invalidIndex = nanPredictionIndexes.get(index);
            if (featuresPresent()) {
                for (Map.Entry<String, List<Object>> entry : features.entrySet()) {
                    List<Object> featureValues = entry.getValue();
                    // Every feature column loses the same row, which keeps position i aligned
                    // across columns.
                    featureValues.remove(invalidIndex);
                }
            }

            if (predictionsPresent()) {
                predictions.remove(invalidIndex);
            }

            if (associationIdsPresent()) {
                associationIds.remove(invalidIndex);
            }
        }
    }

    public boolean nanPredictionsPresent() {
        return nanPredictionIndexes != null && nanPredictionIndexes.size() > 0;
    }

    public List<Integer> getNanPredictionIndexes() {
        return nanPredictionIndexes;
    }
}
