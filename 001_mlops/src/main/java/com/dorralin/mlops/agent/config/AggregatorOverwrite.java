package com.dorralin.mlops.agent.config;

import com.dorralin.mlops.common.enums.DataType;

import java.io.Serializable;

/**
 * Per data type aggregation limits that replace the agent-wide agentMaxAggregatedRecords and
 * agentPendingRecordsTimeoutMs. Filled from the "aggregatorOverwrites" entries of the agent
 * configuration.
 */
public class AggregatorOverwrite implements Serializable {
    private DataType type;
    private int agentMaxAggregatedRecords;
    private int agentPendingRecordsTimeoutMs;

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public int getAgentMaxAggregatedRecords() {
        return agentMaxAggregatedRecords;
    }

    public void setAgentMaxAggregatedRecords(int agentMaxAggregatedRecords) {
        this.agentMaxAggregatedRecords = agentMaxAggregatedRecords;
    }

    public int getAgentPendingRecordsTimeoutMs() {
        return agentPendingRecordsTimeoutMs;
    }

    public void setAgentPendingRecordsTimeoutMs(int agentPendingRecordsTimeoutMs) {
        this.agentPendingRecordsTimeoutMs = agentPendingRecordsTimeoutMs;
    }
}
