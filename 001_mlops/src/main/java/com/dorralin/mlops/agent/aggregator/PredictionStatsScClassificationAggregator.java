/*
 * Adapts classification prediction-statistics records to the shared timestamp-grouping aggregator.
 * Each record is parsed from its metric JSON, its class probabilities become one list per
 * prediction, and the class names are attached to every block. The class-name set taken from the
 * first accepted record of a batch fixes the column order for all later records until cleanup
 * clears it.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.metrics.Metric;
import com.dorralin.mlops.metrics.PredictionsStatsScClassification;
import com.google.gson.JsonSyntaxException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionStatsScClassificationAggregator extends PredictionStatsScAggregatorBase<List<Double>> {

  private static final Logger logger = LoggerFactory.getLogger(PredictionStatsScClassificationAggregator.class);

  private PredictionsStatsScClassification predictionsStatsScClassification;

  /**
   * This is null between batches; processSingleRecord fills it once per batch so that every
   * probability list uses the same class order.
   */
  Set<String> classNames = null;

  public PredictionStatsScClassificationAggregator(
          long maxAggregatedRecords,
          Duration recordsPendingTimeout,
          MLOpsHttpClient MLOpsHttpClient,
          AgentChannel channel
  ) throws DRAgentException {

    super(maxAggregatedRecords, recordsPendingTimeout, MLOpsHttpClient, DataType.PREDICTIONS_STATS_SC_CLASSIFICATION, channel);
  }

  @Override
  void processSingleRecord(Record record) throws DRCommonException {
    final String dataAsStr = record.getMetricString();
    try {
      predictionsStatsScClassification = Metric.fromJson(dataAsStr, PredictionsStatsScClassification.class);
    } catch (JsonSyntaxException e) {
      String error = "Failed to de-serialize classification sc stats: " + e;
      logger.error(error);
      throw new DRCommonException(error);
    }

    if (classNames == null) {
      // Later records in the batch leave this set unchanged, even if their class keys differ.
      classNames = predictionsStatsScClassification.getPredictions().keySet();
    }
  }

  @Override
  public String getMetricTimestamp() {
    return predictionsStatsScClassification.getTimestamp();
  }

  @Override
  public String getModelId() {
    return predictionsStatsScClassification.getModelId();
  }

  @Override
  public List<Double> getPredictionElement() {

    Map<String, Double> scPredictions = predictionsStatsScClassification.getPredictions();

    List<Double> probabilities = new ArrayList<>();
    // Probabilities are looked up in the batch's class order, e.g. order [yes, no] with record
    // {no: 0.3, yes: 0.7} gives [0.7, 0.3]; a class missing from the record yields a null entry.
    for (String className : classNames) {
      probabilities.add(scPredictions.get(className));
    }
    return probabilities;
  }

  @Override
  public Map<String, ?> getFeatureData() {
    return predictionsStatsScClassification.getFeatureData();
  }

  @Override
  public void updateAggregatedPredictionsDataElement(Map<String, Object> aggregatedPredictionsDataElement) {

    // The names are copied into a list in the same iteration order used for the probability lists,
    // so labels line up with columns.
    aggregatedPredictionsDataElement.put("classNames", Arrays.asList(classNames.toArray()));
  }

  @Override
  void cleanup() {
    classNames = null;
    predictionsStatsScClassification = null;
  }
}
