/*
 * Holds the agent's runtime settings, copied once from an AgentConfigBuilder in the constructor.
 * During that copy, verifySSL and httpConcurrentRequest may be replaced by values that
 * MappedConfig returns under environment variable names. After construction, a few settings can
 * still change through setters and the updateRunOnce* methods, which return this so calls can be
 * chained. toJson and print render the settings, and updateFsSpoolerDirectory rewrites the
 * directory entry of a lone filesystem channel. The API token, channel configs and legacy URL
 * field are transient, so both Java serialization and Gson's default output skip them.
 */
package com.dorralin.mlops.agent.config;

import com.dorralin.mlops.agent.config.channels.AgentConfigBuilder;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConfig implements Serializable {
  private static final Logger logger = LoggerFactory.getLogger(AgentConfig.class);

  /**
   * Read only by getMlopsUrl, as the fallback when mlopsUrl is null.
   */
  private transient String mlopsURL; // deprecated

  private String mlopsUrl = null;
  /**
   * Transient, so the token never appears in toJson output.
   */
  private transient String apiToken;

  private boolean serverMode;

  private boolean enableAckDequeue;

  private int serverPort;

  private boolean runOnce;

  private boolean dryRun;

  private boolean verifySSL;

  private int httpRetry;

  private int httpTimeout;

  private int httpConcurrentRequest;

  private int numMLOpsConnections;

  /**
   * Per-channel settings keyed by MLOPS_* names; updateFsSpoolerDirectory edits the first entry in
   * place.
   */
  private transient List<MappedConfig> channelConfigs;

  private int agentThreadPoolSize;

  private int agentMaxRecordsTask;

  /**
   * Left null by the constructor; only updateRunOnceDeploymentID sets it, and modelID below works
   * the same way.
   */
  private String deploymentID;

  private String modelID;

  private String statsPath;

  private String predictionEnvironmentId;

  private int agentMaxAggregatedRecords; // max grouping aggregated size for stats
  private int agentPendingRecordsTimeoutMs; // max time to collect records for aggregation

  /**
   * The builder defaults this to an empty list, which print iterates without a null check.
   */
  private List<AggregatorOverwrite> aggregatorOverwrites;

  public AgentConfig(AgentConfigBuilder builder) {
    // Used only for the two environment overrides below; the builder's value is passed as the
    // default each time.
    MappedConfig envConfig = new MappedConfig();

    this.mlopsUrl = builder.getMlopsUrl();
    this.apiToken = builder.getApiToken();
    this.runOnce = builder.getRunOnce();
    this.dryRun = builder.getDryRun();
    this.serverMode = builder.getServerMode();
    this.enableAckDequeue = builder.getEnableAckDequeue();
    this.serverPort = builder.getServerPort();

    // check the environment variable override the configuration value for verifySSL
    boolean configuredSSL = builder.getVerifySSL();
    // Example: the builder says true, but the lookup under MLOPS_AGENT_VERIFY_SSL yields false, so
    // verifySSL becomes false and the info line is logged. A lookup that matches the configured
    // value logs nothing.
    this.verifySSL = envConfig.getValueWithDefault("MLOPS_AGENT_VERIFY_SSL", configuredSSL);
    if (configuredSSL != this.verifySSL) {
      logger.info("Overriding configured verifySSL with value from environment variable.");
    }

    this.httpRetry = builder.getHttpRetry();
    this.httpTimeout = builder.getHttpTimeout();

    int httpConcurrentRequest = builder.getHttpConcurrentRequest();
    // Same pattern for concurrency: a configured 1 and an environment value of 4 leave 4 stored
    // and log the override.
    this.httpConcurrentRequest = envConfig.getValueWithDefault("MLOPS_AGENT_HTTP_CONCURRENT_REQUESTS", httpConcurrentRequest);
    if (httpConcurrentRequest != this.httpConcurrentRequest) {
      logger.info("Overriding configured httpConcurrentRequest with value from environment variable.");
    }

    this.numMLOpsConnections = builder.getNumMLOpsConnections();
    this.channelConfigs = builder.getChannelConfigObjects();
    this.agentThreadPoolSize = builder.getAgentThreadPoolSize();
    this.agentMaxRecordsTask = builder.getAgentMaxRecordsTask();
    this.agentMaxAggregatedRecords = builder.getAgentMaxAggregatedRecords();
    this.agentPendingRecordsTimeoutMs = builder.getAgentPendingRecordsTimeoutMs();
    this.aggregatorOverwrites = builder.getAggregatorOverwrites();
    // Deployment and model IDs are not taken from the builder; callers supply them later through
    // the updateRunOnce* methods.
    this.deploymentID = null;
    this.modelID = null;
    this.statsPath = builder.getStatsPath();
  this.predictionEnvironmentId = builder.getPredictionEnvironmentId();

}

  public String toJson() {
    // A new pretty-printing Gson is built on each call; Gson skips transient fields by default, so
    // apiToken, channelConfigs and mlopsURL are absent from the JSON.
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    return gson.toJson(this);
  }

  /**
   * Prefers mlopsUrl and falls back to the legacy field only when mlopsUrl is null.
   */
  public String getMlopsUrl() {
    if (mlopsUrl != null) {
      return mlopsUrl;
    }
    return mlopsURL;
  }

  /**
   * Mutates this instance and returns it, so calls chain as
   * config.updateRunOnceMlopsURL(u).updateRunOnceApiToken(t).
   */
  public AgentConfig updateRunOnceMlopsURL(String newMlopsURL) {
    this.mlopsUrl = newMlopsURL;
    return this;
  }

  public String getApiToken() {
    return apiToken;
  }

  public AgentConfig updateRunOnceApiToken(String newApiToken) {
    this.apiToken = newApiToken;
    return this;
  }

  public String getDeploymentID() {
    return deploymentID;
  }

  public AgentConfig updateRunOnceDeploymentID(String newDeploymentID) {
    this.deploymentID = newDeploymentID;
    return this;
  }

  public String getModelID() {
    return modelID;
  }

  public AgentConfig updateRunOnceModelID(String newModelID) {
    this.modelID = newModelID;
    return this;
  }

  public boolean getRunOnce() {
    return runOnce;
  }

  public boolean getVerifySSL() {
    return verifySSL;
  }

  public boolean getServerMode() {
    return serverMode;
  }

  public void setServerMode(boolean mode) {
    this.serverMode = mode;
  }

  public void setEnableAckDequeue(boolean enableAckDequeue) {
    this.enableAckDequeue = enableAckDequeue;
  }

  public boolean getEnableAckDequeue() {
    return this.enableAckDequeue;
  }

  public int getServerPort() {
    return serverPort;
  }

  public void setServerPort(int port) {
    this.serverPort = port;
  }

  public boolean getDryRun() {
    return dryRun;
  }

  public void setDryRun(boolean dryRun) {
    this.dryRun = dryRun;
  }

  public int getHttpRetry() {
    return httpRetry;
  }

  public int getHttpTimeout() {
    return httpTimeout;
  }

  public int getHttpConcurrentRequest() {
    return this.httpConcurrentRequest;
  }

  public int getNumMLOpsConnections() {
    return this.numMLOpsConnections;
  }

  public List<MappedConfig> getChannelConfigs() {
    return channelConfigs;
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
  public String getPredictionEnvironmentId() { return predictionEnvironmentId; }

  public int getAgentMaxAggregatedRecords() {
    return agentMaxAggregatedRecords;
  }

  public int getAgentPendingRecordsTimeoutMs() {
    return agentPendingRecordsTimeoutMs;
  }

  public List<AggregatorOverwrite> getAggregatorOverwrites() {
    return aggregatorOverwrites;
  }

  public void setChannelConfigs(List<MappedConfig> channelConfigs) {
    this.channelConfigs = channelConfigs;
  }

  public void setAgentMaxAggregatedRecords(int maxAggregatedRecords) {
    this.agentMaxAggregatedRecords = maxAggregatedRecords;
  }

  /**
   * The method only works with exactly one channel whose spooler type is FILESYSTEM. With two or
   * more channels it throws before anything is read or changed.
   */
  public void updateFsSpoolerDirectory(String fsSpoolDirectory) throws DRAgentException {
    if (channelConfigs.size() > 1) {
      throw new DRAgentException(
          "Updating directory is only valid when there is only a single channel, current configuration has "
              + channelConfigs.size()
              + " channels");
    }

    try {
      // An empty list fails here with IndexOutOfBoundsException, which the DRCommonException
      // handler below does not catch.
      MappedConfig channel = channelConfigs.get(0);
      SpoolerType spoolerType = channel.getSpoolerType();
      if (spoolerType != SpoolerType.FILESYSTEM) {
        throw new DRAgentException(
            "Updating directory is only valid when spooler type is '"
                + SpoolerType.FILESYSTEM.toString()
                + "', current spooler type '"
                + spoolerType
                + "'");
      }

      // Uses the same key that AgentConfigHelper maps the user-facing spoolDirectoryPath to, so
      // later readers of the channel config see the new directory.
      channel.setValue("MLOPS_FILESYSTEM_DIRECTORY", fsSpoolDirectory);
    } catch (DRCommonException e) {
      // Wraps a DRCommonException from getSpoolerType or setValue into a DRAgentException that
      // carries only the original message.
      throw new DRAgentException("Failed to set directory to file system spooler - " + e.getMessage());
    }
  }

  /**
   * Logs one info line per setting. The server port is logged only in server mode, the API token
   * is never logged, and each aggregator overwrite adds three lines.
   */
  public void print() {
    logger.info("MLOps URL:                          " + this.mlopsUrl);
    logger.info("Run Once:                           " + this.runOnce);
    logger.info("Dry Run:                            " + this.dryRun);
    logger.info("Server Mode:                        " + this.serverMode);
    if (this.serverMode) {
      logger.info("Server Port:                        " + this.serverPort);
    }
    logger.info("Verify SSL:                         " + this.verifySSL);
    logger.info("Prediction Environment ID:          " + this.predictionEnvironmentId);
    logger.info("HTTP Retry attempts:                " + this.httpRetry);
    logger.info("HTTP Timeout:                       " + this.httpTimeout + " ms");
    logger.info("HTTP Concurrent Requests:           " + this.httpConcurrentRequest);
    logger.info("Number of MLOps Connections:        " + this.numMLOpsConnections);
    logger.info("Thread pool size:                   " + this.agentThreadPoolSize);
    logger.info("Max Records to process per poll:    " + this.agentMaxRecordsTask);
    logger.info("Max Aggregated Records:             " + this.agentMaxAggregatedRecords);
    logger.info("Pending record timeout:             " + this.agentPendingRecordsTimeoutMs + " ms");
    logger.info("Enable ack dequeue:                 " + this.enableAckDequeue);
    // Requires aggregatorOverwrites to be non-null; passing null to the builder's setter would
    // fail here.
    if (this.aggregatorOverwrites.size() > 0) {
      for (AggregatorOverwrite overwrite : aggregatorOverwrites) {
        logger.info("Aggregator Overwrite for data type: " + overwrite.getType().toString());
        logger.info("\tMax Aggregated Records: " + overwrite.getAgentMaxAggregatedRecords());
        logger.info("\tPending record timeout: " + overwrite.getAgentPendingRecordsTimeoutMs() + " ms");
      }
    }
  }
}
