/*
 * Converts one deployment's accumulated predictions-data records into JSON items and posts them in
 * batches. aggregateAndSend checks the server API version (skipped in dry run) and hands the
 * records to postPredictionsDataRequest. That method deserializes each record, validates it with
 * PredictionsDataValidator, and cuts features and predictions into ranges of at most
 * PREDICTIONS_DATA_MAX_VALUES_LEN values. Each range becomes one map built by
 * getFeatureDataRecord, plus a time-series report when the record is raw time series. Every
 * PREDICTIONS_DATA_MAX_ENTRIES items, and once more for any leftovers, postPredictionsData sends
 * the batch with the ids of the records whose final range it holds.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.metrics.PredictionsData;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.JsonSyntaxException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionsDataAggregator extends Aggregator {
  private final static Logger logger = LoggerFactory.getLogger(PredictionsDataAggregator.class);
  /**
   * JSON keys used in the maps built below; the maps are serialized with gson, so these strings
   * are the field names in the posted payload.
   */
  public static final String PREDICTIONS_DATA_KEY_FEATURES = "features";
  public static final String PREDICTIONS_DATA_FEATURE_NAME = "name";
  public static final String PREDICTIONS_DATA_FEATURE_VALUES = "values";
  public static final String PREDICTIONS_DATA_FEATURE_TIMESTAMP = "timestamp";
  public static final String PREDICTIONS_DATA_FEATURE_MODEL_ID = "modelId";
  public static final String PREDICTIONS_DATA_PREDICTIONS = "predictions";
  public static final String PREDICTIONS_DATA_ASSOCIATION_IDS = "associationIds";
  public static final String PREDICTIONS_DATA_CLASS_NAMES = "classNames";
  public static final String PREDICTIONS_DATA_REQUEST_PARAMETERS = "requestParameters";
  public static final String PREDICTIONS_DATA_TIME_SERIES_PREDICTIONS_REPORT = "timeSeriesPredictionsReport";
  public static final String PREDICTIONS_DATA_TIME_SERIES_ROW_INDEX = "rowIndex";
  public static final String PREDICTIONS_DATA_TIME_SERIES_PARTITION = "partition";
  public static final String PREDICTIONS_DATA_TIME_SERIES_FORECAST_DISTANCE = "forecastDistance";
  public static final String PREDICTIONS_DATA_TIME_SERIES_SERIES_ID = "seriesId";

  // The upper limit of values for a given feature row for predictions
  public static final int PREDICTIONS_DATA_MAX_VALUES_LEN = 100;

  // The upper limit of features(i.e, number of records)
  public static final int PREDICTIONS_DATA_MAX_FEATURES_LEN = 300;

  // The maximum limit of predictions data records in a POST request
  public static final int PREDICTIONS_DATA_MAX_ENTRIES = 100;

  /**
   * Full constructor; the data type is fixed to PREDICTIONS_DATA, and the clients, async flag and
   * channel are passed through to Aggregator unchanged.
   */
  public PredictionsDataAggregator(
      long maxAccumRecords,
      Duration timeout,
      MLOpsHttpClient MLOpsHttpClient,
      MLOpsHttpAsyncClient asyncHttpClient,
      boolean useAsyncPostToDR,
      AgentChannel channel) throws DRAgentException {
    super(
        maxAccumRecords,
        timeout,
        MLOpsHttpClient,
        asyncHttpClient,
        useAsyncPostToDR,
        DataType.PREDICTIONS_DATA,
        channel);
  }

  /**
   * Synchronous-only constructor: passes a null async client, async posting off and a null
   * channel, so only mlOpsHttpClient is available to the base class.
   */
  public PredictionsDataAggregator(
      long maxAccumRecords,
      Duration timeout,
      MLOpsHttpClient mlOpsHttpClient) throws DRAgentException {
    super(
        maxAccumRecords,
        timeout,
        mlOpsHttpClient,
        null /** no use of async http client */,
        false /** no use of async post mode */,
        DataType.PREDICTIONS_DATA,
        null /** no use of channel */);
  }

  /**
   * The version gate applies only outside dry run; against a server older than 2.20 the method
   * logs and returns without posting any of the given records.
   */
  @Override
  void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords)
      throws DRCommonException {
    if(!AggregatorConfig.isDryRun()) {
      if(isApiVersionOlderThan(2, 20)) {
        logger.error("Posting predictions data is available from DR Server API Version '2.20', " +
                "Current DR Server API Version: '" + majorVersion + "." + minorVersion + "', " +
                " Skipping the records");
        return;
      }
    }
    postPredictionsDataRequest(deploymentAccumRecords);
  }

  /**
   * Builds the URL and payload and times the call to post. featureRowCount and predictionCount are
   * the value counts summed over all items in the batch; comparing them only picks the log
   * wording.
   */
  private void postPredictionsData(
      String deploymentId,
      List<Map<String, Object>> predictionData,
      int featureRowCount,
      int predictionCount,
      Set<String> recordIdSet)
      throws DRCommonException {
    String url = DataType.PREDICTIONS_DATA.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);   
    String payload = DataType.PREDICTIONS_DATA.buildPayload(gson.toJson(predictionData));
    if(featureRowCount == predictionCount) {
      logger.info("Posting '" + featureRowCount+ "' prediction data rows, payload size: "+ payload.length() + " bytes");
    }
    else {
      logger.info("Posting '" + featureRowCount+ "' feature rows and " + predictionCount +
              " predictions, payload size: "+ payload.length() + " bytes");
    }
    // Math.min keeps substring in range when the payload is shorter than 40 characters.
    logger.debug("payload: [" + payload.substring(0, Math.min(payload.length(), 40)) + " ...]");
    long startTime = System.nanoTime();
    post(url, payload, deploymentId, featureRowCount, predictionCount, recordIdSet);
    long endTime = System.nanoTime();
    // Integer division truncates, e.g. 2,500,000 ns logs as 2 msec.
    long timeElapsedMsec = (endTime - startTime) / 1000000; /** nanoseconds to milliseconds */
    if(featureRowCount == predictionCount) {
      logger.info(
              "Finished posting " + featureRowCount + " prediction data rows, time: " + timeElapsedMsec + " msec");
    }
    else {
      logger.info(
              "Finished posting '" + featureRowCount + "' feature rows and " + predictionCount  +
              " predictions, time: " + timeElapsedMsec + " msec");

    }
  }

  /**
   * Timestamp and modelId are always put, even when null; the other five keys are added only for
   * non-null, non-empty values, so an item with no predictions has no predictions key at all
   * rather than an empty list.
   */
  private Map<String, Object> getFeatureDataRecord(String modelId,
                                                   String timestamp,
                                                   List<Map<String, Object>> featureList,
                                                   List<?> predictions,
                                                   List<String> associationIds,
                                                   List<String> classNames,
                                                   Map<String, Object> requestParameters) {
    Map<String, Object> dataRecord = new HashMap<>();
    dataRecord.put(PREDICTIONS_DATA_FEATURE_TIMESTAMP, timestamp);
    dataRecord.put(PREDICTIONS_DATA_FEATURE_MODEL_ID, modelId);
    if(featureList != null && !featureList.isEmpty()) {
      dataRecord.put(PREDICTIONS_DATA_KEY_FEATURES, featureList);
    }
    if(predictions != null && !predictions.isEmpty()) {
      dataRecord.put(PREDICTIONS_DATA_PREDICTIONS, predictions);
    }
    if(associationIds != null && !associationIds.isEmpty()) {
      dataRecord.put(PREDICTIONS_DATA_ASSOCIATION_IDS, associationIds);
    }
    if(classNames != null && !classNames.isEmpty()) {
      dataRecord.put(PREDICTIONS_DATA_CLASS_NAMES, classNames);
    }
    if(requestParameters != null && !requestParameters.isEmpty()) {
      dataRecord.put(PREDICTIONS_DATA_REQUEST_PARAMETERS, requestParameters);
    }
    return dataRecord;
  }

  /* Extract the values of each feature for the given range [startIndex, endIndex).
   * At most PREDICTIONS_DATA_MAX_FEATURES_LEN features are taken, the rest are ignored.
   */
  private List<Map<String, Object>> buildFeatures(
      Map<String, List<Object>> features,
      int startIndex,
      int endIndex) {
    // Each entry is a {name, values} map whose values are a subList view of that feature's list,
    // not a copy.
    List<Map<String, Object>> featureList = new ArrayList<>();
    int featureIndex = 0;
    for (Map.Entry<String, List<Object>> feature: features.entrySet()) {
      Map<String, Object> featureEntry = new HashMap<>();
      featureEntry.put(PREDICTIONS_DATA_FEATURE_NAME, feature.getKey());
      // endIndex is bounded by numFeatureRecords, which the validator took from the size of the
      // first feature's list, so each feature's list must be at least that long for subList to
      // succeed.
      List<Object> valueList = (feature.getValue()).subList(startIndex, endIndex);
      featureEntry.put(PREDICTIONS_DATA_FEATURE_VALUES, valueList);
      featureList.add(featureEntry);
      featureIndex += 1;
      // The count is checked after adding, so exactly 300 features are kept; which ones depends on
      // the iteration order of the map passed in.
      if(featureIndex == PREDICTIONS_DATA_MAX_FEATURES_LEN) {
        logger.error("Predictions data record with more than " +
                PREDICTIONS_DATA_MAX_FEATURES_LEN + " features, Ignoring rest of them");
        break;
      }
    }
    return featureList;
  }

  /**
   * Walks the records in order, appending items to a batch that is posted whenever it reaches
   * PREDICTIONS_DATA_MAX_ENTRIES; one large record can span several batches.
   */
  private void postPredictionsDataRequest(DeploymentAccumRecords predictionDataRecords)
      throws DRCommonException {
    List<Map<String, Object>> predictionsDataItems = new ArrayList<>();
    Set<String> recordIdSet = new HashSet<>();
    String deploymentId = predictionDataRecords.deploymentId;
    int featureRowCount = 0;
    int predictionCount = 0;
    for(Record record : predictionDataRecords.records) {
      String metricJson = record.getMetricString();
      PredictionsData predictionsData;
      try {
        // Only JsonSyntaxException is caught; such a record is logged and skipped, and its id
        // never reaches recordIdSet.
        predictionsData = Metric.fromJson(gson, metricJson, PredictionsData.class);
      } catch(JsonSyntaxException e) {
        logger.error("Failed to de-serialize predictions data record: " + e);
        continue;
      }
      String modelId;
      // When the user overrides the model id, the configured value replaces whatever the record
      // carries.
      if(AggregatorConfig.doesUserOverride()) {
        modelId = AggregatorConfig.getModelId();
      }
      else {
        modelId = predictionsData.getModelId();
      }

      // An invalid record is skipped with continue, so, as with malformed JSON, its id is not
      // added to any set.
      PredictionsDataValidator validator = new PredictionsDataValidator(predictionsData);
      if(!validator.isValid()) {
        logger.error(validator.getValidationError());
        continue;
      }

      // Read directly from the validator's private fields, which the enclosing class may access.
      boolean isRawTimeSeriesRecord = validator.isRawTimeSeriesPredictionDataRecord;

      List<String> classNames = predictionsData.getClassNames();
      String timestamp = predictionsData.getTimestamp();
      int numFeatureRecords = validator.numFeatureRecords;
      int numPredictions = validator.numPredictions;

      /* Features and predictions are chunked independently, each into ranges of at most
       * PREDICTIONS_DATA_MAX_VALUES_LEN values; the loop runs until both have been consumed.
       */
      int currentFeatureIndex = 0;
      int currentPredictionIndex = 0;
      // Example: 250 feature rows and 250 predictions give ranges [0,100), [100,200), [200,250),
      // so three items. With no features and 150 predictions, two items [0,100), [100,150) carry
      // predictions only. The loop ends once both indexes reach their counts.
      while ((currentFeatureIndex < numFeatureRecords) ||
              (currentPredictionIndex < numPredictions)) {
        int predictionEndIndex;

        // svFeatureEndIndex is the unclamped end; ivFeatureEndIndex clamps it to the row count,
        // e.g. current 200 and 250 rows give 300 and 250.
        int svFeatureEndIndex = currentFeatureIndex + PREDICTIONS_DATA_MAX_VALUES_LEN;
        int ivFeatureEndIndex = Math.min(svFeatureEndIndex, numFeatureRecords);
        predictionEndIndex =
            Math.min((currentPredictionIndex +
                PREDICTIONS_DATA_MAX_VALUES_LEN), numPredictions);
        List<Map<String, Object>> chunkedFeatures = null;
        // Once features are used up, currentFeatureIndex equals ivFeatureEndIndex, so later items
        // get no features key while predictions continue.
        if(validator.featuresPresent && currentFeatureIndex < ivFeatureEndIndex) {
          chunkedFeatures =
              buildFeatures(predictionsData.getFeatures(), currentFeatureIndex, ivFeatureEndIndex);
        }
        List<?> chunkedPredictions = null;
        // The same range check stops predictions once they are consumed, so items past that point
        // carry only features.
        if(validator.predictionsPresent && currentPredictionIndex < predictionEndIndex) {
          chunkedPredictions = predictionsData.getPredictions().subList(
                  currentPredictionIndex, predictionEndIndex);
        }
        List<String> chunkedAssociationIds = null;
        // Association ids share the prediction range; the validator ensures that, when present
        // alongside predictions, they are at least as many (time series) or exactly as many
        // (otherwise).
        if(validator.associationIdsPresent && currentPredictionIndex < predictionEndIndex) {
          chunkedAssociationIds = predictionsData.getAssociationIds()
              .subList(currentPredictionIndex, predictionEndIndex);
        }
        // classNames and requestParameters are not chunked; each item of a split record repeats
        // them in full.
        Map<String, Object> dataRecord = getFeatureDataRecord(modelId,
                                                              timestamp,
                                                              chunkedFeatures,
                                                              chunkedPredictions,
                                                              chunkedAssociationIds,
                                                              classNames,
                                                              predictionsData.getRequestParameters());

        // A time-series report is attached only to items that carry predictions, using the same
        // prediction range.
        if(isRawTimeSeriesRecord && currentPredictionIndex < predictionEndIndex) {
          // Add the timeSeriesPredictionsReport field holding the forecastDistance,
          // partition, rowIndex and (optional) seriesId values for this range of predictions
          updateDataRecordWithTimeSeriesInfo(
              dataRecord,
              predictionsData,
              currentPredictionIndex,
              predictionEndIndex
          );
        }

        // True only for the record's last range, so its id joins the set posted with that final
        // item even when that item fills the batch and triggers the post below; earlier batches
        // holding parts of the record do not carry its id.
        if(ivFeatureEndIndex == numFeatureRecords && predictionEndIndex == numPredictions) {
          recordIdSet.add(record.getId());
        }

        predictionsDataItems.add(dataRecord);
        featureRowCount += ivFeatureEndIndex - currentFeatureIndex;
        predictionCount += predictionEndIndex - currentPredictionIndex;
        // After posting, fresh list and set objects are created instead of clearing, so the ones
        // handed to postPredictionsData are not changed afterwards.
        if(predictionsDataItems.size() == PREDICTIONS_DATA_MAX_ENTRIES) {
          postPredictionsData(deploymentId, predictionsDataItems, featureRowCount, predictionCount,
              recordIdSet);
          featureRowCount = 0;
          predictionCount = 0;
          recordIdSet = new HashSet<>();
          predictionsDataItems = new ArrayList<>();
        }
        currentFeatureIndex = ivFeatureEndIndex;
        currentPredictionIndex = predictionEndIndex;
      }
      // Adds the id to whichever set is current after the loop; when no post happened during the
      // last range the id is already there and the HashSet ignores the duplicate.
      recordIdSet.add(record.getId());
    }
    // Posts the remainder; nothing is sent when all records were skipped or when the last item
    // exactly filled a batch that was already posted.
    if(featureRowCount > 0 || predictionCount > 0) {
      postPredictionsData(deploymentId, predictionsDataItems, featureRowCount, predictionCount,
          recordIdSet);
    }
  }

  /**
   * Slices forecastDistance, partition and rowIndex (and seriesId when present) with the
   * prediction range; the validator has checked that these lists match the prediction count for
   * raw time-series records.
   */
  private void updateDataRecordWithTimeSeriesInfo(
      Map<String, Object> dataRecord,
      PredictionsData predictionsData,
      int startIndex,
      int endIndex) {
    Map<String, List<?>> timeSeriesPredictionsReport = new HashMap<>();
    timeSeriesPredictionsReport.put(PREDICTIONS_DATA_TIME_SERIES_FORECAST_DISTANCE,
        predictionsData.getForecastDistance().subList(startIndex, endIndex));
    timeSeriesPredictionsReport.put(PREDICTIONS_DATA_TIME_SERIES_PARTITION,
        predictionsData.getPartition().subList(startIndex, endIndex));
    timeSeriesPredictionsReport.put(PREDICTIONS_DATA_TIME_SERIES_ROW_INDEX,
        predictionsData.getRowIndex().subList(startIndex, endIndex));
    if (predictionsData.getSeriesId() != null && !predictionsData.getSeriesId().isEmpty()) {
      timeSeriesPredictionsReport.put(PREDICTIONS_DATA_TIME_SERIES_SERIES_ID,
          predictionsData.getSeriesId().subList(startIndex, endIndex));
    }

    dataRecord.put(PREDICTIONS_DATA_TIME_SERIES_PREDICTIONS_REPORT, timeSeriesPredictionsReport);
  }

  /**
   * Computes presence flags and counts once in the constructor; isValid applies the rules to them.
   * validationErrorString is set only when a check fails.
   */
  public static class PredictionsDataValidator {

    private boolean featuresPresent;
    private boolean predictionsPresent;
    private boolean associationIdsPresent;
    private boolean forecastDistancePresent;
    private boolean rowIndexPresent;
    private boolean partitionPresent;
    private boolean seriesIdPresent;
    private boolean isRawTimeSeriesPredictionDataRecord;

    private String validationErrorString;

    private int numFeatureRecords = 0;
    private int numPredictions = 0;
    private int numAssociationIds = 0;
    private int numRecords;
    private int numForecastDistances = 0;
    private int numRowIndexes = 0;
    private int numPartitions = 0;
    private int numSeriesIds = 0;

    public PredictionsDataValidator(PredictionsData predictionsData) {
      Map<String, List<Object>> features = predictionsData.getFeatures();
      featuresPresent = features != null && !features.isEmpty();
      if(featuresPresent) {
        // The row count is taken from the first feature in iteration order only; the other
        // features' lengths are not measured.
        numFeatureRecords = features.entrySet().iterator().next().getValue().size();
      }

      List<?> predictions = predictionsData.getPredictions();
      predictionsPresent = predictions != null && !predictions.isEmpty();
      if(predictionsPresent) {
        numPredictions = predictions.size();
      }

      List<String> associationIds = predictionsData.getAssociationIds();
      associationIdsPresent = associationIds != null && !associationIds.isEmpty();
      if(associationIdsPresent) {
        numAssociationIds = associationIds.size();
      }

      List<Integer> forecastDistance = predictionsData.getForecastDistance();
      forecastDistancePresent = (forecastDistance != null && !forecastDistance.isEmpty());
      if (forecastDistancePresent) {
        numForecastDistances = forecastDistance.size();
      }

      List<Integer> rowIndex = predictionsData.getRowIndex();
      rowIndexPresent = (rowIndex != null && !rowIndex.isEmpty());
      if (rowIndexPresent) {
        numRowIndexes = rowIndex.size();
      }

      List<String> partition = predictionsData.getPartition();
      partitionPresent = (partition != null && !partition.isEmpty());
      if (partitionPresent) {
        numPartitions = partition.size();
      }

      List<String> seriesId = predictionsData.getSeriesId();
      seriesIdPresent = (seriesId != null && !seriesId.isEmpty());
      if (seriesIdPresent) {
        numSeriesIds = seriesId.size();
      }

      // All five of features, predictions, forecastDistance, rowIndex and partition must be
      // non-empty; seriesId is optional and does not affect the classification.
      isRawTimeSeriesPredictionDataRecord = featuresPresent && predictionsPresent &&
          forecastDistancePresent && rowIndexPresent && partitionPresent;
    }

    public boolean isValid() {
      // A record needs features or predictions; with neither there is nothing to post.
      if(!featuresPresent && !predictionsPresent) {
        validationErrorString = "Couldn't find `" + PREDICTIONS_DATA_KEY_FEATURES + "` or `" +
                PREDICTIONS_DATA_PREDICTIONS + "` in the record, " +
                "skipping it";
        return false;
      }

      // Each time-series list must have exactly one value per prediction, because they are sliced
      // with the same index range.
      if (isRawTimeSeriesPredictionDataRecord) {
        // Time Series external prediction data handling
        if (numPredictions != numForecastDistances) {
          validationErrorString =
              "Number of predictions (" + numPredictions + ") differ from number of forecast distances " +
              "(" + numForecastDistances + "). Skipping record";
          return false;
        }
        if (numPredictions != numPartitions) {
          validationErrorString =
              "Number of predictions (" + numPredictions + ") differ from number of partition values " +
              "(" + numPartitions + "). Skipping record";
          return false;
        }
        if (numPredictions != numRowIndexes) {
          validationErrorString =
              "Number of predictions (" + numPredictions + ") differ from number of row indexes " +
              "(" + numRowIndexes + "). Skipping record";
          return false;
        }
        if (seriesIdPresent) {
          if (numPredictions != numSeriesIds) {
            validationErrorString =
                "Number of predictions (" + numPredictions + ") differ from number of series id values " +
                "(" + numSeriesIds + "). Skipping record";
            return false;
          }
        }

        // More association ids than predictions are accepted here; only the first numPredictions
        // of them are ever sliced.
        if (associationIdsPresent && numAssociationIds < numPredictions) {
          validationErrorString = "Number of predictions (" + numPredictions + ") exceeds " +
              "number of association ids (" + numAssociationIds + "). Skipping record";
          return false;
        }

        // This row limit applies only to raw time-series records, not to the request-response
        // branch.
        int maxRecordCount = 10000;
        if(numPredictions > maxRecordCount || numFeatureRecords > maxRecordCount) {
          validationErrorString = "Monitoring Agent can process " + maxRecordCount +
              " number of rows for raw external time series data";
          return false;
        }

      } else {
        // Request Response API data handling
        if(featuresPresent && predictionsPresent && numFeatureRecords != numPredictions) {
          validationErrorString =
              "Number of features (" + numFeatureRecords + ") differ from number of predictions " +
                  "(" + numPredictions + ").  Skipping record";
          return false;
        }

        if(predictionsPresent && associationIdsPresent && (numPredictions != numAssociationIds)) {
          validationErrorString = "Number of predictions (" + numPredictions + ") differ from " +
              "number of association ids (" + numAssociationIds + "). Skipping record";
          return false;
        }

        // A record reaches this branch when any of the five required fields is missing, so one
        // holding only some time-series fields, such as forecastDistance without partition, is
        // rejected here.
        if (forecastDistancePresent || rowIndexPresent || partitionPresent || seriesIdPresent) {
          validationErrorString = "Time Series predictions report information on a non time series prediction data record";
          return false;
        }
      }

      return true;
    }

    /**
     * Returns null when isValid has not yet failed.
     */
    public String getValidationError() {
      return validationErrorString;
    }
  }
}
