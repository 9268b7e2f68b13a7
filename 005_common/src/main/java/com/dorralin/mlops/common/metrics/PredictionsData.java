/*
 * Carries a batch of prediction rows for a deployment and model: feature columns keyed by name,
 * predictions, class names, association ids, tracking-skip flags and, for time series, forecast
 * distances, row indexes, partitions, series ids and request parameters. Each constructor fills
 * the fields from its source and passes Metric an estimate from one of three calculateEstimateSize
 * overloads. These count 8 bytes per numeric cell and the string lengths of text values. The
 * slicing constructor takes rows startIndex to endIndex of a larger MLOpsPredictionsData, so one
 * batch can be split into several metrics. After Gson deserialization through Metric.fromJson,
 * convertDoubleToInt turns whole-number feature columns back into Long values.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.api.MLOpsTimeSeriesPredictionsData;
import com.dorralin.mlops.common.enums.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionsData extends Metric{
    /**
     * Each list is one column. Columns are expected to be the same length, because the size
     * estimate reads the row count from only one of them.
     */
    private Map<String, List<Object>> features;
    /**
     * Only the number of predictions counts toward the estimate, whatever their type.
     */
    private List<?> predictions;
    private List<String> classNames;
    private List<String> associationIds;
    private Map<String, Object> requestParameters;
    private List<Integer> forecastDistance;
    private List<Integer> rowIndex;
    private List<String> partition;
    private List<String> seriesId;
    private boolean skipDriftTracking;
    private boolean skipAccuracyTracking;
    private static final Logger logger = LoggerFactory.getLogger(PredictionsData.class);

    public PredictionsData(String deploymentId, String modelId,
                           Map<String, List<Object>> featureData,
                           List<?> predictions, List<String> classNames,
                           List<String> associationIds) {
        // A null timestamp makes Metric use the current date.
        this(deploymentId, modelId, featureData, predictions, classNames, associationIds, null, false, false);
    }

    public PredictionsData(String deploymentId, String modelId,
                           Map<String, List<Object>> featureData,
                           List<?> predictions, List<String> classNames,
                           List<String> associationIds, boolean skipDriftTracking,
                           boolean skipAccuracyTracking) {
        this(deploymentId, modelId, featureData, predictions, classNames, associationIds, null, skipDriftTracking,
                skipAccuracyTracking);
    }

    private PredictionsData(String deploymentId, String modelId,
                            Map<String, List<Object>> featureData,
                            List<?> predictions, List<String> classNames,
                            List<String> associationIds, String timestamp, boolean skipDriftTracking,
                            boolean skipAccuracyTracking) {
        // Only features, predictions, class names and association ids feed this estimate. The time
        // series fields stay null in these constructors.
        super(deploymentId, modelId, DataType.PREDICTIONS_DATA, timestamp,
                calculateEstimateSize(featureData, predictions, classNames, associationIds));
        this.features = featureData;
        this.predictions = predictions;
        this.classNames = classNames;
        this.associationIds = associationIds;
        this.skipDriftTracking = skipDriftTracking;
        this.skipAccuracyTracking = skipAccuracyTracking;
    }
    
    /**
     * Takes every column from the time series input as is, without slicing.
     */
    public PredictionsData(MLOpsTimeSeriesPredictionsData mlopsTimeSeriesPredictionData) {
        super(mlopsTimeSeriesPredictionData.getDeploymentId(), mlopsTimeSeriesPredictionData.getModelId(), DataType.PREDICTIONS_DATA, mlopsTimeSeriesPredictionData.getTimestamp(),
                calculateEstimateSize(mlopsTimeSeriesPredictionData));

        this.features = mlopsTimeSeriesPredictionData.getFeatures();
        this.predictions = mlopsTimeSeriesPredictionData.getPredictions();
        this.classNames = mlopsTimeSeriesPredictionData.getClassNames();
        this.associationIds = mlopsTimeSeriesPredictionData.getAssociationIds();
        // The request parameters are copied into a new HashMap, so later changes to the source map
        // do not reach this object. The lists are stored exactly as the source getters return
        // them.
        this.requestParameters =  new HashMap<>(mlopsTimeSeriesPredictionData.getRequestParameters());;
        this.forecastDistance = mlopsTimeSeriesPredictionData.getForecastDistance();
        this.rowIndex = mlopsTimeSeriesPredictionData.getRowIndex();
        this.partition = mlopsTimeSeriesPredictionData.getPartition();
        this.seriesId = mlopsTimeSeriesPredictionData.getSeriesId();
        this.skipDriftTracking = mlopsTimeSeriesPredictionData.getSkipDriftTracking();
        this.skipAccuracyTracking =  mlopsTimeSeriesPredictionData.getSkipAccuracyTracking();
    }

    public PredictionsData(MLOpsPredictionsData mlOpsPredictionsData, int startIndex, int endIndex) {
        // The batch id is passed through the six-argument Metric constructor.
        super(mlOpsPredictionsData.getDeploymentId(), mlOpsPredictionsData.getModelId(), DataType.PREDICTIONS_DATA,
                mlOpsPredictionsData.getTimestamp(), calculateEstimateSize(mlOpsPredictionsData, startIndex, endIndex), mlOpsPredictionsData.getBatchId());
        if(mlOpsPredictionsData.getFeatures() != null) {
            this.features = new HashMap<>();
            for(Map.Entry<String, List<Object>> entry: mlOpsPredictionsData.getFeatures().entrySet()) {
                // Columns shorter than endIndex are dropped, not cut. With endIndex 150, a column
                // of 120 values is left out entirely.
                if(entry.getValue().size() >= endIndex) {
                    // subList gives a view backed by the source list, so the source list must not
                    // be structurally changed while this object uses it.
                    this.features.put(entry.getKey(), entry.getValue().subList(startIndex, endIndex));
                }
            }
        }
        // The same length test applies. When it fails, predictions stays null.
        if(mlOpsPredictionsData.getPredictions() != null && mlOpsPredictionsData.getPredictions().size() >= endIndex) {
            this.predictions = mlOpsPredictionsData.getPredictions().subList(startIndex, endIndex);
        }
        // Class names are not per row, so every slice carries the full list.
        this.classNames = mlOpsPredictionsData.getClassNames();
        
        if(mlOpsPredictionsData.getAssociationIds() != null && mlOpsPredictionsData.getAssociationIds().size() >= endIndex) {
            this.associationIds = mlOpsPredictionsData.getAssociationIds().subList(startIndex, endIndex);
        }

        // This constructor does not take over the time series fields or the request parameters.
        this.skipDriftTracking = mlOpsPredictionsData.getSkipDriftTracking();
        this.skipAccuracyTracking =  mlOpsPredictionsData.getSkipAccuracyTracking();
    }
    /**
     * Feature, prediction and association id bytes cover only the slice, but class names are
     * counted over the whole source. Example: 4 features over rows 100..150 give 4 * 50 * 8 =
     * 1600.
     */
    private static long calculateEstimateSize(MLOpsPredictionsData mlOpsPredictionsData, int startIndex, int endIndex) {
        long estimateSize = 0;

        // numRecords is the slice length, so startIndex must not be greater than endIndex.
        int numRecords = endIndex - startIndex;
        if(mlOpsPredictionsData.getFeatures() != null) {
            int numFeatures = mlOpsPredictionsData.getFeatures().size();
            // numFeatures is the source's column count, taken without checking each column's
            // length against endIndex.
            estimateSize += ((long)numFeatures) * numRecords * 8;
        }
        // Uses the same test as the constructor, so predictions are counted only when the slice
        // stores them.
        if(mlOpsPredictionsData.getPredictions() != null && mlOpsPredictionsData.getPredictions().size() >= endIndex) {
            estimateSize += numRecords * 8L;
        }
        if(mlOpsPredictionsData.getClassNames() != null) {
            for (String name : mlOpsPredictionsData.getClassNames()) {
                estimateSize += name.length();
            }
        }
        if(mlOpsPredictionsData.getAssociationIds() != null && mlOpsPredictionsData.getAssociationIds().size() >= endIndex) {
            for (String associationId : mlOpsPredictionsData.getAssociationIds().subList(startIndex, endIndex)) {
                estimateSize += associationId.length();
            }
        }

        return estimateSize;
    }

    private static long calculateEstimateSize(Map<String, List<Object>> featureData, List<?> predictions, List<String> classNames,
        List<String> associationIds) {
        // One row is considered to be of size = num_col * 8 bytes
        //
        // For the other fields in the payload, simply sum up all
        // the elements. For example, consider the classNames list, estimateSize is simply the sum of
        // the length of all its elements.

        long estimateSize = 0;
        if(featureData != null && !featureData.isEmpty()) {
            // Takes the row count from whichever column the map iterates first, so all columns
            // need equal length. Example: 3 columns of 10 rows give 3 * 10 * 8 = 240.
            int numRecords = featureData.entrySet().iterator().next().getValue().size();
            int numFeatures = featureData.size();
            estimateSize += ((long) numFeatures) * numRecords * 8;
        }
        if(predictions != null && !predictions.isEmpty()) {
            // Each prediction counts 8 bytes, so 10 predictions add 80.
            estimateSize += predictions.size() * 8;
        }
        if(classNames != null && !classNames.isEmpty()) {
            // Class names add their lengths: yes and no together add 5.
            for (String name : classNames) {
                estimateSize += name.length();
            }
        }
        if(associationIds != null && !associationIds.isEmpty()) {
            for (String associationId : associationIds) {
                estimateSize += associationId.length();
            }
        }
        return estimateSize;
    }

    private static long calculateEstimateSize(MLOpsTimeSeriesPredictionsData predictionData) {
        long estimateSize = 0;

        Map<String, List<Object>> featureData = predictionData.getFeatures();
        if(featureData != null && !featureData.isEmpty()) {
            // As in the other overload, the row count comes from the first column iterated.
            int numRecords = featureData.entrySet().iterator().next().getValue().size();
            int numFeatures = featureData.size();
            estimateSize += ((long) numFeatures) * numRecords * 8;
        }
        if(predictionData.getPredictions() != null && !predictionData.getPredictions().isEmpty()) {
            estimateSize += predictionData.getPredictions().size() * 8L;
        }
        if(predictionData.getClassNames() != null && !predictionData.getClassNames().isEmpty()) {
            for (String name : predictionData.getClassNames()) {
                estimateSize += name.length();
            }
        }
        if(predictionData.getAssociationIds() != null && !predictionData.getAssociationIds().isEmpty()) {
            for (String associationId : predictionData.getAssociationIds()) {
                estimateSize += associationId.length();
            }
        }
        if(predictionData.getSeriesId() != null && !predictionData.getSeriesId().isEmpty()) {
            for (String seriesId : predictionData.getSeriesId()) {
                estimateSize += seriesId.length();
            }
        }
        if(predictionData.getPartition() != null && !predictionData.getPartition().isEmpty()) {
            for (String partition : predictionData.getPartition()) {
                estimateSize += partition.length();
            }
        }
        if(predictionData.getForecastDistance() != null && !predictionData.getForecastDistance().isEmpty()) {
            // Forecast distances and row indexes are integers at 4 bytes each, so 24 forecast
            // distances add 96.
            estimateSize += predictionData.getForecastDistance().size() * 4L;
        }
        if(predictionData.getRowIndex() != null && !predictionData.getRowIndex().isEmpty()) {
            estimateSize += predictionData.getRowIndex().size() * 4L;
        }

        if(predictionData.getRequestParameters() != null && !predictionData.getRequestParameters().isEmpty())
        {
            for(Map.Entry<String, Object> entry: predictionData.getRequestParameters().entrySet()) {
                // A string value counts its length and any other value counts 4. For example, a
                // with value xyz and b with value 7 add 3 + 4 = 7.
                if(entry.getValue() instanceof String) {
                    estimateSize += ((String) entry.getValue()).length();
                } else {
                    // non-string values are counted as 4 bytes
                    estimateSize += 4;
                }
            }
        }

        return estimateSize;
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

    public List<Integer> getForecastDistance() {
        return forecastDistance;
    }

    public List<String> getSeriesId() {
        return seriesId;
    }

    public List<Integer> getRowIndex() {
        return rowIndex;
    }

    public List<String> getPartition() {
        return partition;
    }

    public Map<String, Object> getRequestParameters() {
        return requestParameters;
    }

    public List<String> getAssociationIds() {
        return associationIds;
    }

    /**
     * Returns a new list of Long values when every non-null element is a Double that holds a whole
     * number, with nulls kept in place. Otherwise it returns the input list unchanged. Example:
     * 1.0, 2.0, null becomes 1, 2, null as Longs, while 1.0, 2.5 comes back as is.
     */
    private List<Object> convertToInt(List<Object> input) {
        List<Object> longList = new ArrayList<Object>();
        try {
            for (Object val : input) {
                if (val != null) {
                    // A non-Double element throws ClassCastException here. The catch below handles
                    // it by returning the input, so the column is left as is.
                    Double doubleVal = (Double) val;
                    long longVal = doubleVal.longValue();
                    // Comparing the truncated long with the original double rejects fractions and
                    // NaN, because those do not survive the round trip.
                    if (doubleVal != null && longVal == (double) doubleVal) {
                        longList.add(longVal);
                    } else {
                        // One failing element returns the whole original column, so a column is
                        // converted all or nothing.
                        return input;
                    }
                } else {
                    longList.add(null);
                }
            }
            return longList;
        } catch (ClassCastException e) {
           return input;
        }
    }

    @Override
    public void convertDoubleToInt() {
        // Only feature columns are converted. Predictions and the other lists keep the types Gson
        // gave them.
        if(features != null) {
            for (Map.Entry<String, List<Object>> entry : features.entrySet()) {
                // Only the first element decides whether a column is tried. A null first element
                // skips the column, and an empty column is skipped as well.
                if (!entry.getValue().isEmpty() && entry.getValue().get(0) instanceof Double) {
                    List<Object> valList = convertToInt(entry.getValue());
                    // Putting a key that is already present only replaces its value. For a HashMap
                    // that is not a structural change, so the loop can keep iterating.
                    features.put(entry.getKey(), valList);
                }
            }
        }
    }

    public boolean isDriftTrackingSkipped() {
        return this.skipDriftTracking;
    }

    public boolean isAccuracyTrackingSkipped() {
        return this.skipAccuracyTracking;
    }

}
