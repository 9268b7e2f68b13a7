package com.dorralin.mlops.agent.config;

import com.dorralin.mlops.agent.config.channels.AgentConfigBuilder;
import com.dorralin.mlops.agent.config.channels.ChannelConfig;

import java.util.List;

/**
 * Object representing the configuration used to start the standalone MLOps agent
 */
public class AgentConfig {

    /**
     * URL for the mlops endpoint
     */
    private String mlopsURL;

    /**
     * API token for the user
     */
    private String apiToken;

    /**
     * Only allow a single pass of agent processing
     */
    private boolean runOnce;

    /**
     * Skip sending records to dorralin
     */
    private boolean dryRun;

    /**
     * Time to wait between consecutive checks for new data
     */
    private int fetchNewDataFreq;

    /**
     * Where to store logs
     */
    private String logPath;

    /**
     * Number of http request retry
     */
    private int httpRetry;

    /**
     * Timeout on http requests in millisecond
     */
    private int httpTimeout;

    /**
     * List of configuration objects for channels
     */
    private List<ChannelConfig> channelConfigs;

    /**
     * Number of threads in the thread pool where each thread reads data
     * from a single fs spooler and sends to mlops
     */
    private int agentThreadPoolSize;

    /**
     * Maximum number of records in a task, a single file may contain multiple tasks
     */
    private int agentMaxRecordsTask;

    /**
     * Deployment id
     */
    private String deploymentID;

    /**
     * Model id
     */
    private String modelID;

    /**
     * Path to stats file
     */
    private String statsPath;

    /**
     * Maximum of aggregated records the agent will hold before pushing.
     */
    private int agentMaxAggregatedRecords;

    /**
     * Maximum time since last report before the agent will push the data.
     */
    private int agentPendingRecordsTimeoutMs;

    /**
     * Custom aggregators configured by the user.
     */
    private List<AggregatorOverwrite> aggregatorOverwrites;

    /**
     * @param builder initialized builder
     */
    public AgentConfig(AgentConfigBuilder builder) {
        // Copies each value from the builder. Later builder changes do not reach the scalar
        // fields. channelConfigs and aggregatorOverwrites hold the builder's own list objects, so
        // changes to those lists show through.
        this.mlopsURL = builder.getMlopsURL();
        this.apiToken = builder.getApiToken();
        this.runOnce = builder.getRunOnce();
        this.dryRun = builder.getDryRun();
        this.fetchNewDataFreq = builder.getFetchNewDataFreq();
        this.logPath = builder.getLogPath();
        this.httpRetry = builder.getHttpRetry();
        this.httpTimeout = builder.getHttpTimeout();
        this.channelConfigs = builder.getChannelConfigObjects();
        this.agentThreadPoolSize = builder.getAgentThreadPoolSize();
        this.agentMaxRecordsTask = builder.getAgentMaxRecordsTask();
        this.agentMaxAggregatedRecords = builder.getAgentMaxAggregatedRecords();
        this.agentPendingRecordsTimeoutMs = builder.getAgentPendingRecordsTimeoutMs();
        this.aggregatorOverwrites = builder.getAggregatorOverwrites();
        // Deployment and model ids are never taken from the builder. They stay null until
        // updateRunOnceDeploymentID or updateRunOnceModelID sets them.
        this.deploymentID = null;
        this.modelID = null;
        this.statsPath = builder.getStatsPath();
    }

    public String getMlopsURL() {
        return mlopsURL;
    }

    /**
     * Mutates this config in place and returns it, so the updateRunOnce calls can be chained.
     */
    public AgentConfig updateRunOnceMlopsURL(String newMlopsURL) {
        mlopsURL = newMlopsURL;
        return this;
    }

    public String getApiToken() {
        return apiToken;
    }

    public AgentConfig updateRunOnceApiToken(String newApiToken) {
        apiToken = newApiToken;
        return this;
    }

    public String getDeploymentID() {
        return deploymentID;
    }

    public AgentConfig updateRunOnceDeploymentID(String newDeploymentID) {
        deploymentID = newDeploymentID;
        return this;
    }

    public String getModelID() {
        return modelID;
    }

    public AgentConfig updateRunOnceModelID(String newModelID) {
        modelID = newModelID;
        return this;
    }

    public boolean getRunOnce() {
        return runOnce;
    }

    public boolean getDryRun() {
        return dryRun;
    }

    public int getFetchNewDataFreq() {
        return fetchNewDataFreq;
    }

    public String getLogPath() {
        return logPath;
    }

    /**
     * Only the log path can be changed after construction among the paths. Returns this config.
     */
    public AgentConfig setLogPath(String newlogPath) {
        logPath = newlogPath;
        return this;
    }

    public int getHttpRetry() {
        return httpRetry;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public List<ChannelConfig> getChannelConfigs() {
        return channelConfigs;
    }

    /**
     * Returns the same list as getChannelConfigs, not one filtered to file spool channels.
     */
    public List<ChannelConfig> getRunOnceFsspoolChannelConfig() {
        return channelConfigs;
    }

    /**
     * Replaces the whole channel list, with channels of any type, and returns this config for
     * chaining.
     */
    public AgentConfig updateRunOnceFsspoolChannelConfig(List<ChannelConfig> FsspoolItem) {
        channelConfigs = FsspoolItem;
        return this;
    }

    public int getAgentThreadPoolSize() {
        return agentThreadPoolSize;
    }

    public int getAgentMaxRecordsTask() {
        return agentMaxRecordsTask;
    }

    public String getStatsPath() {
        return statsPath;
    }

    public int getAgentMaxAggregatedRecords() {
        return agentMaxAggregatedRecords;
    }

    /**
     * Value is in milliseconds. The builder default of 2500 gives 2.5 seconds.
     */
    public int getAgentPendingRecordsTimeoutMs() {
        return agentPendingRecordsTimeoutMs;
    }

    public List<AggregatorOverwrite> getAggregatorOverwrites() {
        return aggregatorOverwrites;
    }
}
