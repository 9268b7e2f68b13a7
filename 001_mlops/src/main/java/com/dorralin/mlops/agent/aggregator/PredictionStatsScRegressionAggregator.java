/*
 * Adapts regression prediction-statistics records to the shared timestamp-grouping aggregator,
 * where each record contributes a single predicted value and its feature data. Each record's
 * metric JSON is parsed into one field, and the getters read it until the next record replaces it.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.metrics.Metric;
import com.dorralin.mlops.metrics.PredictionsStatsScRegression;
import com.google.gson.JsonSyntaxException;

import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionStatsScRegressionAggregator extends PredictionStatsScAggregatorBase<Double> {

  private static final Logger logger = LoggerFactory.getLogger(PredictionStatsScRegressionAggregator.class);

  /**
   * Holds only the most recently parsed record, which every getter reads.
   */
  private PredictionsStatsScRegression predictionsStatsScRegression;


  public PredictionStatsScRegressionAggregator(
          long maxAggregatedRecords,
          Duration recordsPendingTimeout,
          MLOpsHttpClient MLOpsHttpClient,
          AgentChannel channel
  ) throws DRAgentException {

    super(maxAggregatedRecords, recordsPendingTimeout, MLOpsHttpClient, DataType.PREDICTIONS_STATS_SC_REGRESSION, channel);
  }

  @Override
  void processSingleRecord(Record record) throws DRCommonException {
      try {
        // A JSON syntax error is logged and rethrown as DRCommonException, so the base class skips
        // this record.
        predictionsStatsScRegression = Metric.fromJson(record.getMetricString(), PredictionsStatsScRegression.class);
      } catch (JsonSyntaxException e) {
        String error = "Failed to de-serialize regression sc stats: " + e;
        logger.error(error);
        throw new DRCommonException(error);
      }
  }

  @Override
  String getMetricTimestamp() {
    return predictionsStatsScRegression.getTimestamp();
  }

  @Override
  String getModelId() {
    return predictionsStatsScRegression.getModelId();
  }

  @Override
  Double getPredictionElement() {
    return predictionsStatsScRegression.getPrediction();
  }

  @Override
  Map<String, ?> getFeatureData() {
    return predictionsStatsScRegression.getFeatureData();
  }

  @Override
  public void updateAggregatedPredictionsDataElement(Map<String, Object> aggregatedPredictionsDataElement) {}

  @Override
  void cleanup() {
    // Drops the last parsed record once the batch has been sent.
    predictionsStatsScRegression = null;
  }
}
