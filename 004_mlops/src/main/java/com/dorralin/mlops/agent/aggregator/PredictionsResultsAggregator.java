/*
 * Serialises all accumulated records of one deployment into a single aggregated statistics
 * document and posts it once to that deployment's TARGET_DRIFT URL.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.metrics.PredictionsStatsAggregatedSerializer;

import java.time.Duration;
import java.util.stream.Collectors;

public class PredictionsResultsAggregator extends Aggregator {

    public PredictionsResultsAggregator(long maxAccumRecords, Duration recordsPendingTimeout,
                                        MLOpsHttpClient agentHttpClient, AgentChannel channel) throws DRAgentException {
        // Uses the longer base constructor, which also receives the channel the records come from,
        // with TARGET_DRIFT as the data type.
        super(maxAccumRecords, recordsPendingTimeout, agentHttpClient, null, false, DataType.TARGET_DRIFT, channel);
    }

    @Override
    void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        /* Aggregated PredictionStats Data */
        String dataJsonContent = PredictionsStatsAggregatedSerializer.serialize(deploymentAccumRecords.records);
        String deploymentId = deploymentAccumRecords.deploymentId;
        String url = DataType.TARGET_DRIFT.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
        String payload = DataType.TARGET_DRIFT.buildPayload(dataJsonContent);
        // Along with the payload, post receives the deployment id and the ids of every record in
        // the batch, in batch order.
        post(url, payload, deploymentId,
            deploymentAccumRecords.records.stream().map(r -> r.getId()).collect(Collectors.toList()));
    }
}
