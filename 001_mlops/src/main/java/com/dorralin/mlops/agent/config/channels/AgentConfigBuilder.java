/*
 * Collects agent settings with defaults, for concrete subclasses that report a configuration type
 * and turn the collected values into an AgentConfig through build. The AgentConfig constructor
 * reads everything back through the getters here, so an unset value keeps its default below. For
 * example, a builder with nothing set yields 10 pool threads, 0 HTTP retries, a 1000 ms timeout,
 * one connection and port 8080. The string constants name the configuration keys and are visible
 * only within this package.
 */
package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.agent.config.AggregatorOverwrite;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AgentConfigBuilder {
  /**
   * Key names, package-visible so other classes in this package can look values up by the same
   * spelling as the fields.
   */
  static final String COMMA = ",";
  static final String API_TOKEN = "apiToken";
  static final String DEPRECATED_MLOPS_URL = "mlopsURL";
  static final String MLOPS_URL = "mlopsUrl";
  static final String RUN_ONCE = "runOnce";
  static final String DRY_RUN = "dryRun";
  static final String VERIFY_SSL = "verifySSL";
  static final String SERVER_MODE = "serverMode";
  static final String SERVER_PORT = "serverPort";
  static final String LOG_PATH = "logPath";
  static final String HTTP_RETRY = "httpRetry";
  static final String HTTP_TIMEOUT = "httpTimeout";
  static final String HTTP_CONCURRENT_REQUEST = "httpConcurrentRequest";
  static final String NUM_MLOPS_CONNECTIONS = "numMLOpsConnections";
  static final String CHANNEL_CONFIGS = "channelConfigs";
  static final String AGENT_POOL_SIZE = "agentThreadPoolSize";
  static final String AGENT_MAX_RECORDS_TASK = "agentMaxRecordsTask";
  static final String AGENT_MAX_AGGREGATED_RECORDS = "agentMaxAggregatedRecords";
  static final String AGENT_PENDING_RECORDS_TIMEOUT_MS = "agentPendingRecordsTimeoutMs";
  static final String AGENT_PREDICTION_ENVIRONMENT_ID = "predictionEnvironmentId";
  /**
   * Defaults applied through the field initializers below; print labels httpTimeout and the
   * pending timeout in milliseconds.
   */
  private static final int DEFAULT_THREAD_POOL_SIZE = 10;
  private static final int DEFAULT_HTTP_RETRY = 0;
  private static final int DEFAULT_HTTP_TIMEOUT = 1000;
  private static final int DEFAULT_CONCURRENT_REQUEST = 1;
  private static final int DEFAULT_NUM_MLOPS_CONNECTIONS = 1;
  private static final int DEFAULT_AGENT_MAX_TASK_RECORD = 10;
  private static final boolean DEFAULT_DRY_RUN = false;
  private static final boolean DEFAULT_VERIFY_SSL = true;
  private static final boolean DEFAULT_SERVER_MODE = false;
  private static final int DEFAULT_SERVER_PORT = 8080;
  private static final boolean DEFAULT_RUN_ONCE = false;
  /**
   * Aggregation defaults: up to 500 records per group, collected for at most 2500 ms.
   */
  private static final int DEFAULT_MAX_AGGREGATED_RECORDS = 500;
  private static final int DEFAULT_PENDING_RECORDS_TIMEOUT_MS = 2500;
  private static final boolean DEFAULT_ACK_DEQUEUE = false;

  /**
   * The value getMlopsUrl prefers; both URL setters write here.
   */
  private String mlopsUrl;

  /**
   * Returned by getMlopsUrl only when mlopsUrl is null.
   */
  private String mlopsURL; //deprecated field

  private String apiToken;

  private boolean runOnce = DEFAULT_RUN_ONCE;

  private boolean dryRun = DEFAULT_DRY_RUN;

  private boolean verifySSL = DEFAULT_VERIFY_SSL;

  private boolean serverMode = DEFAULT_SERVER_MODE;

  private boolean enableAckDequeue = DEFAULT_ACK_DEQUEUE;

  private int serverPort = DEFAULT_SERVER_PORT;

  private String logPath;

  private int httpRetry = DEFAULT_HTTP_RETRY;

  private int httpTimeout = DEFAULT_HTTP_TIMEOUT;

  private int httpConcurrentRequest = DEFAULT_CONCURRENT_REQUEST;

  private int numMLOpsConnections = DEFAULT_NUM_MLOPS_CONNECTIONS;

  /**
   * Has no default, so it stays null unless set; AgentConfig stores this reference as is.
   */
  private List<MappedConfig> channelConfigObjects;

  private int agentThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;

  private int agentMaxRecordsTask = DEFAULT_AGENT_MAX_TASK_RECORD;

  /**
   * Both stay null unless set, and AgentConfig copies them unchanged.
   */
  private String statsPath = null;

  private String predictionEnvironmentId = null;

  private int agentMaxAggregatedRecords = DEFAULT_MAX_AGGREGATED_RECORDS;

  private int agentPendingRecordsTimeoutMs = DEFAULT_PENDING_RECORDS_TIMEOUT_MS;

  /**
   * Starts as an empty list so AgentConfig.print can iterate it when nothing was configured.
   */
  private List<AggregatorOverwrite> aggregatorOverwrites = new ArrayList<>();

  /**
   * Implemented by each concrete builder to report which kind of configuration source it
   * represents.
   */
  public abstract AgentConfigurationType getConfigType();

  /**
   * Implemented by subclasses to produce the AgentConfig from the values gathered here; may fail
   * with DRCommonException.
   */
  public abstract AgentConfig build() throws DRCommonException;

  public void setMlopsUrl(String url) {
    this.mlopsUrl = url;
  }

  /**
   * Writes mlopsUrl, the same field as setMlopsUrl, so either setter spelling ends in one place.
   */
  public void setMlopsURL(String url) {
    this.mlopsUrl = url;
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

  public void setVerifySSL(boolean verifySSL) {
    this.verifySSL = verifySSL;
  }

  public void setServerMode(boolean serverMode) {
    this.serverMode = serverMode;
  }

  public void setEnableAckDequeue(boolean enableAckDequeue) {
    this.enableAckDequeue = enableAckDequeue;
  }

  public void setServerPort(int serverPort) {
    this.serverPort = serverPort;
  }

  public void setLogPath(String logPath) {}

  public void setHttpRetry(int httpRetry) {
    this.httpRetry = httpRetry;
  }

  public void setHttpTimeout(int httpTimeout) {
    this.httpTimeout = httpTimeout;
  }

  public void setHttpConcurrentRequest(int httpConcurrentRequest) {
    this.httpConcurrentRequest = httpConcurrentRequest;
  }

  public void setNumMLOpsConnections(int numConnections) {
    this.numMLOpsConnections = numConnections;
  }

  /**
   * Stores the caller's list itself, so later changes to it show through here and in any
   * AgentConfig built from it.
   */
  public void setChannelConfigObjects(List<MappedConfig> channelConfigObjects) {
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

  public void setPredictionEnvironmentId(String predictionEnvironmentId) {
    this.predictionEnvironmentId = predictionEnvironmentId;
  }

  public void setAgentMaxAggregatedRecords(int agentMaxAggregatedRecords) {
    this.agentMaxAggregatedRecords = agentMaxAggregatedRecords;
  }

  public void setAgentPendingRecordsTimeoutMs(int agentPendingRecordsTimeoutMs) {
    this.agentPendingRecordsTimeoutMs = agentPendingRecordsTimeoutMs;
  }

  /**
   * Replaces the default empty list; a null stored here reaches AgentConfig.print unchanged.
   */
  public void setAggregatorOverwrites(List<AggregatorOverwrite> aggregatorOverwrites) {
    this.aggregatorOverwrites = aggregatorOverwrites;
  }

  /**
   * Same preference order as AgentConfig.getMlopsUrl: mlopsUrl first, the legacy field only when
   * it is null.
   */
  public String getMlopsUrl() {
    if (mlopsUrl != null) {
      return mlopsUrl;
    }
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

  public boolean getVerifySSL() {
    return verifySSL;
  }

  public boolean getServerMode() {
    return serverMode;
  }

  public boolean getEnableAckDequeue() {
    return this.enableAckDequeue;
  }

  public int getServerPort() {
    return serverPort;
  }

  public String getLogPath() {
    return null;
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

  public List<MappedConfig> getChannelConfigObjects() {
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

  /**
   * Returns a new empty set on every call. It is package-private and not final, so classes in this
   * package can override it.
   */
  Set<String> validate() {
    return new HashSet<>();
  }

  public int getNumMLOpsConnections() {
    return this.numMLOpsConnections;
  }
}
