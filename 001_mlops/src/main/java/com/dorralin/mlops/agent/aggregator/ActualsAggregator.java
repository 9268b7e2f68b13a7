/*
 * Forwards actuals records to the server's actuals endpoint, one POST per record, whenever the
 * base class flushes a deployment batch. aggregateAndSend is the hook the base class calls with
 * the batch lock held. It first checks the server API version held in the base class's static
 * fields. postActualsRequest then decodes each record into ActualsData, and postActuals builds the
 * URL and payload and passes them to the base post, which sends the request and acknowledges or
 * queues the record id.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.ActualsData;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActualsAggregator extends Aggregator {
  private static final Logger logger = LoggerFactory.getLogger(ActualsAggregator.class);

  private static final int MINIMUM_MAJOR_VERSION = 2;
  private static final int MINIMUM_MINOR_VERSION = 17;

  public ActualsAggregator(
      long maxAccumRecords,
      Duration timeout,
      MLOpsHttpClient MLOpsHttpClient,
      MLOpsHttpAsyncClient asyncHttpClient,
      boolean useAsyncPostToDR,
      AgentChannel channel)
      throws DRAgentException {
    super(
        maxAccumRecords,
        timeout,
        MLOpsHttpClient,
        asyncHttpClient,
        useAsyncPostToDR,
        DataType.ACTUALS_DATA,
        channel);
  }

  @Override
  void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
    // Check the version from the remote client
    if (!AggregatorConfig.isDryRun() && isApiVersionOlderThan(2, 17)) {
      // With the default version 2.18 this check passes; a server reporting 2.16 makes
      // isApiVersionOlderThan(2, 17) true, so the batch returns unposted and the base wrapper then
      // clears it, dropping those records. In dry run the check is skipped and posting continues
      // into post, which sends nothing.
      logger.error(
          "Posting remote actuals is available from DR Server API Version '2.17', Current DR Server API Version: '"
              + majorVersion
              + "."
              + minorVersion
              + "',  Skipping the records");
      return;
    }
    postActualsRequest(deploymentAccumRecords);
  }

  /** Posts actuals remotely using the remote actuals endpoint in DR. */
  private void postActuals(String deploymentId, ActualsData actualsData, String recordId)
      throws DRCommonException {
    String url = DataType.ACTUALS_DATA.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
    // Only the actuals list inside ActualsData is serialized, not the whole object, and the data
    // type then wraps it into the request body.
    String payload = DataType.ACTUALS_DATA.buildPayload(new Gson().toJson(actualsData.getActuals()));
    // Each POST carries exactly one record id, so each record is acknowledged or queued on its
    // own.
    post(url, payload, deploymentId, Collections.singletonList(recordId));
  }

  /** Posts actuals to the remote deployment */
  private void postActualsRequest(DeploymentAccumRecords actuals) throws DRCommonException {
    String deploymentId = actuals.deploymentId;
    // If parsing or posting one record throws, that record is logged and skipped so the later
    // records in the batch are still posted.
    for (Record record : actuals.records) {
      // Because each record is a separate POST, earlier records may already be sent when a later
      // one fails; the base wrapper sees a normal return and clears the whole batch either way.
      try {
        String metricJson = record.getMetricString();
        ActualsData actualsData = Metric.fromJson(gson, metricJson, ActualsData.class);
        postActuals(deploymentId, actualsData, record.getId());
      } catch (DRCommonException | RuntimeException e) {
        logger.error("Failed to post actuals record '" + record.getId() + "', skipping it", e);
      }
    }
  }
}
