/*
 * Sends a deployment batch of statistics records to the server as one POST. aggregateAndSend
 * decodes each record into DeploymentStats and skips any that fail to parse. When the user
 * override is on, it replaces each model id with the configured one. It then posts the whole list
 * together with the ids of the records that were included. The second constructor builds a
 * synchronous-only aggregator with no async client.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.DeploymentStats;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.JsonSyntaxException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentStatsAggregator extends Aggregator {
  private static final Logger logger = LoggerFactory.getLogger(DeploymentStatsAggregator.class);

  public DeploymentStatsAggregator(
      long maxAccumRecords,
      Duration recordsPendingTimeout,
      MLOpsHttpClient MLOpsHttpClient,
      MLOpsHttpAsyncClient asyncHttpClient,
      boolean useAsyncPostToDR,
      AgentChannel channel)
      throws DRAgentException {
    super(
        maxAccumRecords,
        recordsPendingTimeout,
        MLOpsHttpClient,
        asyncHttpClient,
        useAsyncPostToDR,
        DataType.DEPLOYMENT_STATS,
        channel);
  }

  /**
   * Passes a null async client with useAsyncPostToDR false, so post always takes the synchronous
   * path and acknowledges records itself.
   */
  public DeploymentStatsAggregator(
      long maxAccumRecords, Duration timeout, MLOpsHttpClient mlOpsHttpClient, AgentChannel channel)
      throws DRAgentException {
    super(maxAccumRecords, timeout, mlOpsHttpClient, null, false, DataType.DEPLOYMENT_STATS, channel);
  }

  @Override
  void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
    String overrideModelId = null;
    // The override model id is read once per batch, so every stat in the batch gets the same
    // value.
    if (AggregatorConfig.doesUserOverride()) {
      overrideModelId = AggregatorConfig.getModelId();
    }
    List<DeploymentStats> statsList = new ArrayList<>();
    List<String> recordIdList = new ArrayList<>();
    for (Record record : deploymentAccumRecords.records) {
      String metricJson = record.getMetricString();
      DeploymentStats deploymentStats;
      try {
        deploymentStats = Metric.fromJson(gson, metricJson, DeploymentStats.class);
      } catch (JsonSyntaxException | NumberFormatException e) {
        logger.error("Failed to de-serialize deployment stats: " + e);
        continue;
      }
      if (overrideModelId != null) {
        deploymentStats.setModelId(overrideModelId);
      }
      statsList.add(deploymentStats);
      recordIdList.add(record.getId());
    }
    final String deploymentId = deploymentAccumRecords.deploymentId;
    String url = DataType.DEPLOYMENT_STATS.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
    // All stats go into one JSON array; if every record failed to parse, an empty array is still
    // posted.
    String payload = DataType.DEPLOYMENT_STATS.buildPayload(gson.toJson(statsList));
    post(url, payload, deploymentId, recordIdList);
    logger.info("successfully posted!");
  }
}
