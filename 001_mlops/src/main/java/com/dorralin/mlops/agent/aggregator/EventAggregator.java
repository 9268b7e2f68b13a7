/*
 * Forwards event records to the server's events endpoint, one POST per record, whenever the base
 * class flushes a deployment batch. aggregateAndSend is the hook the base class calls with the
 * batch lock held. It refuses to send when the shared server API version is below 2.21, which
 * includes the default 2.18 until setApiVersion reports a newer version. postRemoteEventRequest
 * decodes each record into an Event, and postEvent builds the URL and payload and passes them to
 * the base post for sending and acknowledgement.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Event;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventAggregator extends Aggregator {
    private static final Logger logger = LoggerFactory.getLogger(EventAggregator.class);

    private static final int MINIMUM_MAJOR_VERSION = 2;
    private static final int MINIMUM_MINOR_VERSION = 21;

    public EventAggregator(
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
                DataType.EVENT,
                channel);
    }

    @Override
    void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        // At the default version 2.18, isApiVersionOlderThan(2, 21) is true, so the batch is
        // logged and returned unposted, and the base wrapper then clears it, dropping those
        // events. A server at 3.0 gives false and the events are posted. In dry run the check is
        // skipped.
        if (!AggregatorConfig.isDryRun() && isApiVersionOlderThan(2, 21)) {
            logger.error(
                    "Posting remote events is available from DR Server API Version '2.21', Current DR Server API Version: '"
                            + majorVersion
                            + "."
                            + minorVersion
                            + "',  Skipping the records");
            return;
        }
        postRemoteEventRequest(deploymentAccumRecords);
    }

    /** Posts an event remotely using the remote events endpoint in DR. */
    private void postEvent(String deploymentId, Event event, String recordId) throws DRCommonException {
        String url = DataType.EVENT.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
        // The whole Event object is serialized, unlike actuals, where only the inner list is.
        String payload = DataType.EVENT.buildPayload(new Gson().toJson(event));
        // Each POST carries exactly one record id, so each event is acknowledged or queued
        // separately.
        post(url, payload, deploymentId, Collections.singletonList(recordId));
    }

    /** Posts events to the remote deployment */
    private void postRemoteEventRequest(DeploymentAccumRecords events) throws DRCommonException {
        String deploymentId = events.deploymentId;
        // If parsing or posting one record throws, that record is logged and skipped so the later
        // events in the batch are still posted.
        for (Record record : events.records) {
            // Because each event is its own POST, earlier events may already be sent when a later
            // one fails; the base wrapper sees a normal return and clears the whole batch either
            // way.
            try {
                String metricJson = record.getMetricString();
                Event event = Metric.fromJson(gson, metricJson, Event.class);
                postEvent(deploymentId, event, record.getId());
            } catch (DRCommonException | RuntimeException e) {
                logger.error("Failed to post event record '" + record.getId() + "', skipping it", e);
            }
        }
    }
}
