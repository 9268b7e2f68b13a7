/*
 * Collects agent settings through setters, starting from the defaults set by the field
 * initializers, and lets a subclass turn them into an AgentConfig through its own build(). The
 * AgentConfig constructor reads every value back out through the getters. Lists pass over as the
 * same references, so a list changed after build() also changes inside the built config.
 * validate() gathers every missing or malformed required setting by name rather than stopping at
 * the first.
 */
package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.agent.config.AggregatorOverwrite;
import com.dorralin.mlops.agent.exceptions.DRAgentException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AgentConfigBuilder {

    static final String COMMA = ",";

    /**
     * Setting names as they appear in validation errors; for example, a missing token and log path
     * put "apiToken" and "logPath" in the message.
     */
    static final String API_TOKEN = "apiToken";
    static final String MLOPS_URL = "mlopsURL";
    static final String RUN_ONCE = "runOnce";
    static final String DRY_RUN = "dryRun";
    static final String FETCH_NEW_DATA_FREQ = "fetchNewDataFreq";
    static final String LOG_PATH = "logPath";
    static final String HTTP_RETRY = "httpRetry";
    static final String HTTP_TIMEOUT = "httpTimeout";
    static final String CHANNEL_CONFIGS = "channelConfigs";
    static final String AGENT_POOL_SIZE = "agentThreadPoolSize";
    static final String AGENT_MAX_RECORDS_TASK = "agentMaxRecordsTask";
    static final String AGENT_MAX_AGGREGATED_RECORDS = "agentMaxAggregatedRecords";
    static final String AGENT_PENDING_RECORDS_TIMEOUT_MS = "agentPendingRecordsTimeoutMs";
    /**
     * Defaults used when a setting is never set; the 1000 HTTP timeout and the 2500
     * pending-records timeout are both in milliseconds.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 10;
    private static final int DEFAULT_HTTP_RETRY = 0;
    private static final int DEFAULT_HTTP_TIMEOUT = 1000;
    private static final int DEFAULT_AGENT_MAX_TASK_RECORD = 10;
    private static final int DEFAULT_FETCH_NEW_DATA_FREQ = 10;
    private static final boolean DEFAULT_DRY_RUN = false;
    private static final boolean DEFAULT_RUN_ONCE = false;
    private static final int DEFAULT_MAX_AGGREGATED_RECORDS = 500;
    private static final int DEFAULT_PENDING_RECORDS_TIMEOUT_MS = 2500;
    // Required fields
    private String mlopsURL;
    /**
     * mlopsURL and apiToken have no defaults; validate() rejects a null or empty token and a URL
     * that does not parse.
     */
    private String apiToken;

    // Optional fields with defaults
    private boolean runOnce = DEFAULT_RUN_ONCE;
    private boolean dryRun = DEFAULT_DRY_RUN;
    private int fetchNewDataFreq = DEFAULT_FETCH_NEW_DATA_FREQ;
    /**
     * No default here: validate() rejects a null or empty log path, so it must be set even though
     * it sits among the optional fields.
     */
    private String logPath;
    private int httpRetry = DEFAULT_HTTP_RETRY;
    private int httpTimeout = DEFAULT_HTTP_TIMEOUT;

    // Every type of builder must have its own way of specifying buildChannels
    private List<ChannelConfig> channelConfigObjects;

    // Agent Config
    private int agentThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;
    private int agentMaxRecordsTask = DEFAULT_AGENT_MAX_TASK_RECORD;
    private String statsPath = null;

    private int agentMaxAggregatedRecords = DEFAULT_MAX_AGGREGATED_RECORDS;
    private int agentPendingRecordsTimeoutMs = DEFAULT_PENDING_RECORDS_TIMEOUT_MS;
    /**
     * Starts as an empty list rather than null, so a builder that never sets overwrites still
     * hands AgentConfig a list; passing null to the setter replaces it with null.
     */
    private List<AggregatorOverwrite> aggregatorOverwrites = new ArrayList<>();

    // Abstract methods
    public abstract AgentConfigurationType getConfigType();
    /**
     * BasicBuilder and YamlBuilder throw DRAgentException naming every invalid setting instead of
     * returning a config.
     */
    public abstract AgentConfig build() throws DRAgentException;

    // Setters
    public void setMlopsURL(String url) {
        this.mlopsURL = url;
    }

    public void setApiToken(String token) {
        this.apiToken = token;
    }

    public void setRunOnce(boolean runOnce) {
        this.runOnce = runOnce;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setFetchNewDataFreq(int freq) {
        this.fetchNewDataFreq = freq;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setHttpRetry(int httpRetry) {
        this.httpRetry = httpRetry;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    /**
     * The channel list has no default and stays null until set; validate() does not look at it, so
     * YamlBuilder checks for channels itself.
     */
    public void setChannelConfigObjects(List<ChannelConfig> channelConfigObjects) {
        this.channelConfigObjects = channelConfigObjects;
    }

    public void setAgentThreadPoolSize(int threadPoolSize) {
        this.agentThreadPoolSize = threadPoolSize;
    }

    public void setAgentMaxRecordsTask(int maxRecordsTask) {
        this.agentMaxRecordsTask = maxRecordsTask;
    }

    public void setStatsPath(String statsPath) {
        this.statsPath = statsPath;
    }

    public void setAgentMaxAggregatedRecords(int agentMaxAggregatedRecords) {
        this.agentMaxAggregatedRecords = agentMaxAggregatedRecords;
    }

    public void setAgentPendingRecordsTimeoutMs(int agentPendingRecordsTimeoutMs) {
        this.agentPendingRecordsTimeoutMs = agentPendingRecordsTimeoutMs;
    }

    public void setAggregatorOverwrites(List<AggregatorOverwrite> aggregatorOverwrites) {
        this.aggregatorOverwrites = aggregatorOverwrites;
    }

    // Getters
    public String getMlopsURL() {
        return mlopsURL;
    }

    public String getApiToken() {
        return apiToken;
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

    public int getHttpRetry() {
        return httpRetry;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    /**
     * AgentConfig stores this list reference directly, so later changes to the list are visible in
     * the built config.
     */
    public List<ChannelConfig> getChannelConfigObjects() {
        return channelConfigObjects;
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

    public int getAgentPendingRecordsTimeoutMs() {
        return agentPendingRecordsTimeoutMs;
    }

    public List<AggregatorOverwrite> getAggregatorOverwrites() {
        return aggregatorOverwrites;
    }

    /**
     * Returns the names of invalid required settings, or an empty set when all pass; being a
     * HashSet, each name appears once and their order in the joined message is not fixed.
     */
    Set<String> validate() {
        Set<String> invalidConfigs = new HashSet<>();
        // An empty token counts the same as a missing one.
        if (apiToken == null || apiToken.isEmpty()) {
            invalidConfigs.add(API_TOKEN);
        }
        if (logPath == null || logPath.isEmpty()) {
            invalidConfigs.add(LOG_PATH);
        }

        try {
            new URL(mlopsURL).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            invalidConfigs.add(MLOPS_URL);
        }

        return invalidConfigs;
    }
}
