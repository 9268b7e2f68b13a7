/*
 * Turns the accumulated prediction records of one deployment into chunked JSON entries and posts
 * them to the server in batches. aggregateAndSend checks the server API version first.
 * postPredictionsDataRequest then parses each record and checks that features, predictions and
 * association ids agree in row count. It slices them into entries of at most 100 rows through
 * buildFeatures and getFeatureDataRecord. Entries collect in a list that postPredictionsData sends
 * each time it reaches 100 entries, and a final post sends any remainder; records that fail a
 * check are logged and skipped rather than failing the batch.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.client.AgentHttpClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.metrics.Metric;
import com.dorralin.mlops.metrics.PredictionsData;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates {@link com.dorralin.mlops.metrics.PredictionsData} records and posts them as predictions data requests
 * in chunks
 */
public class PredictionsDataAggregator extends Aggregator {
    private static final Logger logger = LoggerFactory.getLogger(PredictionsDataAggregator.class);

    /**
     * Key names written into each posted entry and into the feature objects nested inside it.
     */
    public static final String PREDICTIONS_DATA_KEY_FEATURES = "features";
    public static final String PREDICTIONS_DATA_FEATURE_NAME = "name";
    public static final String PREDICTIONS_DATA_FEATURE_VALUES = "values";
    public static final String PREDICTIONS_DATA_FEATURE_TIMESTAMP = "timestamp";
    public static final String PREDICTIONS_DATA_FEATURE_MODEL_ID = "modelId";
    public static final String PREDICTIONS_DATA_PREDICTIONS = "predictions";
    public static final String PREDICTIONS_DATA_ASSOCIATION_IDS = "associationIds";
    public static final String PREDICTIONS_DATA_CLASS_NAMES = "classNames";
    /**
     * Limits: rows per entry, features kept per entry, and entries per POST request.
     */
    public static final int PREDICTIONS_DATA_MAX_VALUES_LEN = 100;
    public static final int PREDICTIONS_DATA_MAX_FEATURES_LEN = 300;
    public static final int PREDICTIONS_DATA_MAX_ENTRIES = 100;

    /**
     * Passes the limits and client to Aggregator with DataType.PREDICTIONS_DATA fixed as the data
     * type.
     */
    public PredictionsDataAggregator(long maxAccumRecords, Duration timeout,
            AgentHttpClient agentHttpClient) throws DRAgentException {
        super(maxAccumRecords, timeout, agentHttpClient, DataType.PREDICTIONS_DATA);
    }

    @Override
    void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        // Records are posted only when the server reports API version 2.20 or later. Otherwise the
        // whole batch for this deployment is logged and dropped, not retried.
        if (majorVersion > 2 || (majorVersion == 2 && minorVersion >= 20)) {
            postPredictionsDataRequest(deploymentAccumRecords);
        } else {
            logger.error("Posting predictions data is available from " +
                    "DR Server API Version '2.20', Current DR Server API Version: '"
                    + majorVersion + "." + minorVersion + "',  Skipping the records");
        }
    }

    /**
     * Serialises one batch of entries with Gson, wraps it in the predictions data payload and
     * posts it to the deployment's predictions data URL; rowCount is used only in the log lines.
     */
    private void postPredictionsData(String deploymentId, List<Map<String, Object>> predictionData, int rowCount)
            throws DRCommonException {
        String url = DataType.PREDICTIONS_DATA.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
        String payload = DataType.PREDICTIONS_DATA.buildPayload(new Gson().toJson(predictionData));
        logger.debug("Posting '" + rowCount + "' prediction data rows to the server");
        // A DRCommonException thrown by post leaves the caller's loop, so later batches for the
        // same deployment are not sent.
        post(url, payload);
        logger.debug("Finished Processing " + rowCount  + " prediction data rows");
    }

    /**
     * Builds one entry: timestamp and modelId are always put (possibly null), while each list key
     * is added only when its list is non-null and non-empty, so absent data yields no key rather
     * than an empty array.
     */
    private Map<String, Object> getFeatureDataRecord(String modelId, String timestamp,
                                                     List<Map<String, Object>> featureList,
                                                     List<?> predictions,
                                                     List<String> associationIds,
                                                     List<String> classNames) {

        Map<String, Object> dataRecord = new HashMap<>();
        dataRecord.put(PREDICTIONS_DATA_FEATURE_TIMESTAMP, timestamp);
        dataRecord.put(PREDICTIONS_DATA_FEATURE_MODEL_ID , modelId);
        if (featureList != null && ! featureList.isEmpty()) {
            dataRecord.put(PREDICTIONS_DATA_KEY_FEATURES, featureList);
        }
        if (predictions != null && ! predictions.isEmpty()) {
            dataRecord.put(PREDICTIONS_DATA_PREDICTIONS, predictions);
        }
        if (associationIds != null && ! associationIds.isEmpty()) {
            dataRecord.put(PREDICTIONS_DATA_ASSOCIATION_IDS, associationIds);
        }
        if (classNames != null && ! classNames.isEmpty()) {
            dataRecord.put(PREDICTIONS_DATA_CLASS_NAMES, classNames);
        }
        return dataRecord;
    }

    /**
     * Returns one name/values object per feature, each holding the slice [startIndex, endIndex) of
     * that feature's values; subList gives a view backed by the parsed list, not a copy. Stops
     * after 300 features, and the map's iteration order decides which ones are kept in every
     * chunk.
     */
    private List<Map<String, Object>> buildFeatures(Map<String, List<Object>> features,
                                                                int startIndex, int endIndex) {
        List<Map<String, Object>> featureList = new ArrayList<>();
        /* We currently support 300 features  */
        int featureIndex = 0;
        for (Map.Entry<String, List<Object>> feature : features.entrySet()) {
            Map<String, Object> featureEntry = new HashMap<>();
            featureEntry.put(PREDICTIONS_DATA_FEATURE_NAME, feature.getKey());
            // Assumes each feature list has at least endIndex values; the caller sizes rows from
            // the first feature's list only.
            List<Object> valueList = feature.getValue().subList(startIndex, endIndex);
            featureEntry.put(PREDICTIONS_DATA_FEATURE_VALUES, valueList);
            featureList.add(featureEntry);
            featureIndex++;
            if (featureIndex == PREDICTIONS_DATA_MAX_FEATURES_LEN) {
                logger.error("Predictions data record with more than " + PREDICTIONS_DATA_MAX_FEATURES_LEN +
                        " features, Ignoring rest of them");
                break;
            }
        }
        return featureList;
    }

    /**
     * Accumulate relevant message into aggregated predictions data message and POST to MLOC
     * @param predictionDataRecords
     * @throws DRCommonException
     */
    @SuppressWarnings("unchecked")
    private void postPredictionsDataRequest(DeploymentAccumRecords predictionDataRecords) throws DRCommonException {

        // Pending entries and the number of rows they hold; both carry across records of the
        // deployment and reset after each full batch is posted.
        List<Map<String, Object>> predictionsDataItems = new ArrayList<>();
        String deploymentId = predictionDataRecords.deploymentId;
        int rowCount = 0, numFeatureRecords;
        for (Record record : predictionDataRecords.records) {
            // Each record's raw bytes are parsed as JSON into PredictionsData.
            PredictionsData predictionsData =
                    Metric.fromJson(new String(record.getData()), PredictionsData.class);
            Map<String, List<Object>> features = predictionsData.getFeatures();
            List<?> predictions = predictionsData.getPredictions();
            if ((features == null || features.isEmpty()) &&
                    (predictions == null || predictions.isEmpty())) {
                logger.error("Couldn't find `features` or `predictions` in the record, skipping it");
                continue;
            }
            List<String> associationIds = predictionsData.getAssociationIds();
            List<String> classNames = predictionsData.getClassNames();
            String timestamp = predictionsData.getTimestamp();
            String modelId = predictionsData.getModelId();
            int numPredictions = 0, numAssociationIds = 0;
            numFeatureRecords = 0;
            boolean featuresPresent = features != null && !features.isEmpty();
            boolean predictionsPresent = predictions != null && !predictions.isEmpty();
            boolean associationIdsPresent = associationIds != null && !associationIds.isEmpty();

            if (featuresPresent) {
                // Get the size of first list to extract number of records
                numFeatureRecords = features.entrySet().iterator().next().getValue().size();
            }
            if (predictionsPresent) {
                numPredictions = predictions.size();
            }
            if (associationIdsPresent) {
                numAssociationIds = associationIds.size();
            }
            // Features and predictions describe the same rows, so a mismatch such as 50 feature
            // rows against 49 predictions drops the whole record.
            if (featuresPresent && predictionsPresent && (numFeatureRecords != numPredictions)) {
                logger.error("Number of features (" + numFeatureRecords + ") differ from number of " +
                        "predictions (" + numPredictions + ").  Skipping record");
                continue;
            }
            // Records without features are sized by their predictions
            int numRecords = featuresPresent ? numFeatureRecords : numPredictions;
            // Association ids must match the row count as well; for example, 120 rows with 119 ids
            // skips the record.
            if (associationIdsPresent && (numRecords != numAssociationIds)) {
                logger.error("Number of rows (" + numRecords + ") differ from number " +
                        "of association ids (" + numAssociationIds + "). Skipping record");
                continue;
            }
            // Slices rows into chunks of up to 100. For 250 rows the bounds are [0,100), [100,200)
            // and [200,250), giving three entries of 100, 100 and 50 rows.
            int startIndex = 0, endIndex;
            while (startIndex < numRecords) {
                endIndex = Math.min(startIndex + PREDICTIONS_DATA_MAX_VALUES_LEN, numRecords);
                List<Map<String, Object>> chunkedFeatures = null;
                List<?> chunkedPredictions = null;
                List<String> chunkedAssociationIds = null;
                if (featuresPresent) {
                    chunkedFeatures = buildFeatures(features, startIndex, endIndex);
                }
                if (predictionsPresent) {
                    chunkedPredictions = predictions.subList(startIndex, endIndex);
                }
                if (associationIdsPresent) {
                    chunkedAssociationIds = associationIds.subList(startIndex, endIndex);
                }
                // classNames is not sliced; the full list is repeated in the entry of every chunk.
                Map<String, Object> dataRecord = getFeatureDataRecord(modelId, timestamp, chunkedFeatures,
                                        chunkedPredictions, chunkedAssociationIds, classNames);
                predictionsDataItems.add(dataRecord);
                // rowCount counts rows, not entries, and it feeds the log lines in
                // postPredictionsData.
                rowCount += endIndex - startIndex;
                // A batch is posted as soon as it holds 100 entries, so the chunks of one record
                // can be split across two requests.
                if (predictionsDataItems.size() == PREDICTIONS_DATA_MAX_ENTRIES) {
                    postPredictionsData(deploymentId, predictionsDataItems, rowCount);
                    rowCount = 0;
                    predictionsDataItems = new ArrayList<>();
                }
                startIndex = endIndex;
            }
        }
        /* Send the remaining records */
        if (rowCount > 0) {
            // Every added entry holds at least one row, so rowCount is above zero exactly when
            // entries remain unsent; a batch in which every record was skipped posts nothing.
            postPredictionsData(deploymentId, predictionsDataItems, rowCount);
        }
    }
}
