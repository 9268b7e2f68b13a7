/*
 * Groups a batch of prediction-statistics records for one deployment into blocks keyed by metric
 * timestamp, then posts those blocks and a deployment-statistics summary. aggregateAndSend drives
 * the flow, and for each record it calls processSingleRecord before the subclass getters. Those
 * getters read the record just parsed, so that order must hold for every record. The batch fields
 * (blocks, first and last timestamps, model ID) are reset at the start of each batch and read by
 * the two send steps. Subclasses supply the prediction element type, any extra block fields, and
 * cleanup of their own per-batch state.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.util.DateUtil;
import com.dorralin.mlops.metrics.DeploymentStats;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class PredictionStatsScAggregatorBase<PredictionElement> extends Aggregator {

  private static final Logger logger = LoggerFactory.getLogger(PredictionStatsScAggregatorBase.class);

  List<Map<String, Object>> aggregatedPredictionsData;
  /**
   * These are rebuilt by prepareSamplesAndPrediction and read by the send methods;
   * firstRecordTimestamp stays null when no record both processed and had a parseable timestamp.
   */
  Date firstRecordTimestamp = null;
  Date lastRecordTimestamp = null;
  String modelId = null;


  PredictionStatsScAggregatorBase(
      long maxAggregatedRecords,
      Duration recordsPendingTimeout,
      MLOpsHttpClient MLOpsHttpClient,
      DataType dataType,
      AgentChannel channel
  ) throws DRAgentException {

    super(maxAggregatedRecords, recordsPendingTimeout, MLOpsHttpClient, null, false, dataType, channel);
  }

  @Override
  void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
    prepareSamplesAndPrediction(deploymentAccumRecords);
    if (firstRecordTimestamp == null) {
      // Reaching here means no record passed both processing and timestamp parsing, so neither
      // post is made.
      throw new DRAgentException("No record of the batch could be processed");
    }
    sendAggregatedData(deploymentAccumRecords);
    cleanup();
  }

  private void prepareSamplesAndPrediction(DeploymentAccumRecords deploymentAccumRecords) throws DRAgentException {

    aggregatedPredictionsData = new ArrayList<>();
    firstRecordTimestamp = null;
    lastRecordTimestamp = null;
    modelId = null;

    String cachedTimestamp = null;
    List<PredictionElement> predictionsForGivenTimestamp = new LinkedList<>();
    Map<String, List<Object>> features = new HashMap<>();

    Iterator<Record> iterator = deploymentAccumRecords.records.iterator();
    while (iterator.hasNext()) {
      try {
        // A failed record is logged and skipped; the getters below read the record parsed here, so
        // they must run after this call.
        processSingleRecord(iterator.next());
      } catch (DRCommonException e) {
        logger.error("Failed to process record: " + e);
        continue;
      }
      PredictionElement scPrediction = getPredictionElement();
      Map<String, ?> scFeatureData = getFeatureData();
      String metricTimestamp= getMetricTimestamp();

      try {
        if (firstRecordTimestamp == null) {
          modelId = getModelId();
          firstRecordTimestamp = DateUtil.parseDate(metricTimestamp);
          cachedTimestamp = metricTimestamp;
        } else {
          // A mismatch thrown here is caught by the catch below, so the record is logged and
          // skipped, the same as a bad timestamp.
          if (!modelId.equals(getModelId())) {
            throw new DRAgentException(String.format("Unexpected different model ID for same deployment! "
                    + "deploymentId: %s, ondeModelId: %s, anotherModelId: %s",
                deploymentAccumRecords.deploymentId, modelId, getModelId()));
          }
        }

        // This is updated for every record that parses, so it ends on the last record processed.
        lastRecordTimestamp = DateUtil.parseDate(metricTimestamp);
      } catch (Exception e) {
        logger.error("Failed to parse timestamp: " + e);
        continue;
      }

      // A new timestamp closes the current group, and only consecutive records are joined:
      // timestamps A, A, B, A give three blocks, A with two predictions, B with one, then A with
      // one.
      if(!cachedTimestamp.equals(metricTimestamp)) {
        Map<String, Object> predictionsDataElement = getPredictionsData(cachedTimestamp, predictionsForGivenTimestamp,
                features);
        aggregatedPredictionsData.add(predictionsDataElement);
        cachedTimestamp = metricTimestamp;
        predictionsForGivenTimestamp = new LinkedList<>();
        features = new HashMap<>();
      }

      predictionsForGivenTimestamp.add(scPrediction);

      // Values are appended per feature name in record order; a name absent from some records ends
      // up with fewer values than the block has predictions.
      for (Map.Entry<String, ?> entry : scFeatureData.entrySet()) {
        if (!features.containsKey(entry.getKey())) {
          features.put(entry.getKey(), new ArrayList<>());
        }
        List<Object> valueList = features.get(entry.getKey());
        valueList.add(entry.getValue());
      }
    }

    // Flushes the last open group, which is left unflushed by the loop because no later timestamp
    // closed it.
    if(!predictionsForGivenTimestamp.isEmpty()) {
      Map<String, Object> predictionsDataElement = getPredictionsData(cachedTimestamp, predictionsForGivenTimestamp,
              features);
      aggregatedPredictionsData.add(predictionsDataElement);
    }

  }

  /**
   * Builds one block from the group's timestamp, its predictions and its features as name/values
   * entries, then lets the subclass add its own fields.
   */
  private Map<String, Object> getPredictionsData(String timestamp, List<PredictionElement> predictionsForGivenTimestamp,
                                                 Map<String, List<Object>> features) {
    Map<String, Object> predictionsDataBlock = new HashMap<>();

    predictionsDataBlock.put("timestamp", timestamp);
    predictionsDataBlock.put("predictions", predictionsForGivenTimestamp);

    List<Map<String, Object>> featureList = new ArrayList<>();

    for(Map.Entry<String, List<Object>> entry: features.entrySet()) {
      Map<String, Object> featureEntry = new HashMap<>();
      featureEntry.put("name", entry.getKey());
      featureEntry.put("values", entry.getValue());
      featureList.add(featureEntry);
    }

    predictionsDataBlock.put("features", featureList);

    updateAggregatedPredictionsDataElement(predictionsDataBlock);

    return predictionsDataBlock;

  }

  private void sendAggregatedData(DeploymentAccumRecords deploymentAccumRecords)
      throws DRCommonException {
    sendAggregatedDataToMMM(deploymentAccumRecords.deploymentId);
    sendDeploymentStatistics(deploymentAccumRecords);
  }

  private void sendAggregatedDataToMMM(String deploymentId) throws DRCommonException {
    // Gson serializes the list of block maps, including the subclass-typed prediction elements,
    // into one JSON array.
    String dataJsonContent = new Gson().toJson(aggregatedPredictionsData);
    String url = DataType.PREDICTIONS_DATA.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
    String payload = DataType.PREDICTIONS_DATA.buildPayload(dataJsonContent);
    // No record IDs are passed with this post; the IDs go with the statistics post.
    post(url, payload, deploymentId, Collections.emptyList());
  }

  private void sendDeploymentStatistics(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
    // This is the span between the first and last accepted timestamps, e.g. 10:00:00 to 10:00:05
    // gives 5000 ms.
    long processTimeMs = lastRecordTimestamp.getTime() - firstRecordTimestamp.getTime();

    DeploymentStats
        deploymentStats =
        new DeploymentStats(modelId, deploymentAccumRecords.records.size(), processTimeMs);

    String deploymentId = deploymentAccumRecords.deploymentId;
    String url = DataType.DEPLOYMENT_STATS.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
    // The single stats object is wrapped in brackets to send a one-element JSON array.
    String payload = DataType.DEPLOYMENT_STATS.buildPayload("[" + deploymentStats.toJson() + "]");

    // The batch is acked once both posts went out.
    post(url, payload, deploymentId,
        deploymentAccumRecords.records.stream().map(Record::getId).collect(Collectors.toList()));
  }


  /**
   * Parses the record into subclass state; throwing DRCommonException here makes the base skip the
   * record.
   */
  abstract void processSingleRecord(Record record) throws DRCommonException;

  abstract String getMetricTimestamp();

  abstract String getModelId();

  abstract PredictionElement getPredictionElement();

  abstract Map<String, ?> getFeatureData();

  /**
   * Called once per block, after the timestamp, predictions and features are set.
   */
  abstract void updateAggregatedPredictionsDataElement(Map<String, Object> aggregatedPredictionsDataElement);

  /**
   * Runs only after sendAggregatedData returns normally, to clear subclass per-batch state.
   */
  abstract void cleanup();


}
