/*
 * Sends one deployment's buffered deployment-statistics records in a single post. The records are
 * serialized to JSON with an optional model id override from AggregatorConfig, then wrapped as a
 * DEPLOYMENT_STATS payload. The payload is posted to a URL built from the configured base URL and
 * the deployment id.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.client.AgentHttpClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.metrics.DeploymentStatsAggregatedSerializer;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentStatsAggregator extends Aggregator {
    private static final Logger logger = LoggerFactory.getLogger(DeploymentStatsAggregator.class);

    public DeploymentStatsAggregator(long maxAccumRecords, Duration recordsPendingTimeout, AgentHttpClient agentHttpClient) throws DRAgentException {
        super(maxAccumRecords, recordsPendingTimeout, agentHttpClient, DataType.DEPLOYMENT_STATS);
    }

    @Override
    void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        // Stays null unless the user override is enabled, so in that case the serializer receives
        // null in place of a model id.
        String overrideModelId = null;
        if (AggregatorConfig.doesUserOverride()) {
            overrideModelId = AggregatorConfig.getModelId();
        }
        String dataJsonContent = DeploymentStatsAggregatedSerializer.serialize(deploymentAccumRecords.records, overrideModelId);
        String deploymentId = deploymentAccumRecords.deploymentId;
        String url = DataType.DEPLOYMENT_STATS.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
        String payload = DataType.DEPLOYMENT_STATS.buildPayload(dataJsonContent);

        post(url, payload);
    }
}
