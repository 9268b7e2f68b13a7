/*
 * Loads the agent's yaml configuration into a BosunConfig through SnakeYAML, which fills the plain
 * fields, and then derives MappedConfig views whose keys are renamed by BosunConfigHelper. One
 * view is built per prediction environment, seeded with the defaultPlugin entries, plus one for
 * the model connector and an optional one for the configuration service. readBosunConfigFromStr
 * builds these views. An object created any other way has them null until the public setters fill
 * them. Any field the yaml leaves out keeps its DEFAULT_* value from the field initializers.
 */
package com.dorralin.mlops.bosun.core.config;

import com.dorralin.mlops.bosun.core.configurationService.ConfigurationServiceType;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.inspector.TagInspector;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Bosun configuration structure, read from a yaml configuration. Prediction environment, model
 * connector and configuration service keys are standardized into mapped configs to work with
 * plugins easily.
 */
public class BosunConfig {
    private static final Logger logger = LoggerFactory.getLogger(BosunConfig.class);

    /**
     * The field initializers below use these values, so a key left out of the yaml keeps the value
     * given here.
     */
    public static final int DEFAULT_NUM_ACTION_WORKERS = 1;
    public static final long DEFAULT_ACTION_WORKER_TIMEOUT_SEC = 120;
    public static final long DEFAULT_STATUS_WORKER_TIMEOUT_SEC = 120;
    public static final long DEFAULT_STATUS_UPDATE_INTERVAL_SEC = 10;
    public static final long DEFAULT_MLOPS_POLL_INTERVAL_SEC = 10;
    public static final int DEFAULT_HTTP_TIMEOUT_MS = 2_000;
    public static final int DEFAULT_HTTP_RETRY_ATTEMPTS = 3;
    private static final boolean DEFAULT_RUN_COORDINATOR = true;
    private static final boolean DEFAULT_RUN_WORKER = true;
    private static final boolean DEFAULT_VERIFY_SSL = true;
    private static final boolean DEFAULT_SERVER_MODE = false;
    public static final int DEFAULT_SERVER_PORT = 12345;
    public static final String DEFAULT_SERVER_ADDRESS = "http://localhost";

    private String mlopsUrl;
    /**
     * Transient, so Gson leaves the token out of toJson output.
     */
    private transient String apiToken;

    private String statsPath;

    private boolean verifySSL = DEFAULT_VERIFY_SSL;

    private int httpTimeout = DEFAULT_HTTP_TIMEOUT_MS;
    private int httpRetry = DEFAULT_HTTP_RETRY_ATTEMPTS;

    private int numActionWorkers = DEFAULT_NUM_ACTION_WORKERS;
    private long actionWorkerTimeoutSec = DEFAULT_ACTION_WORKER_TIMEOUT_SEC;
    private long statusWorkerTimeoutSec = DEFAULT_STATUS_WORKER_TIMEOUT_SEC;
    private long statusUpdateIntervalSec = DEFAULT_STATUS_UPDATE_INTERVAL_SEC;
    private long mlopsPollIntervalSec = DEFAULT_MLOPS_POLL_INTERVAL_SEC;
    private boolean isCoordinator = DEFAULT_RUN_COORDINATOR;

    private boolean isWorker = DEFAULT_RUN_WORKER;

    private boolean serverMode = DEFAULT_SERVER_MODE;
    private int serverPort = DEFAULT_SERVER_PORT;
    private String serverAddress = DEFAULT_SERVER_ADDRESS;

    /**
     * Raw defaultPlugin map from the yaml. Its entries seed every prediction environment's mapped
     * config before that environment's own entries are written.
     */
    private Map<String, Object> defaultPlugin;
    private String pluginsDir;

    private Map<String, Object> configurationService;
    /**
     * Derived from configurationService in readBosunConfigFromStr. It stays null when the yaml has
     * no configurationService section, and the configuration-service getters check for that.
     */
    private transient MappedConfig mappedConfigurationServiceConfig;

    private List<Map<String, Object>> predictionEnvironments;
    /**
     * Holds one entry per predictionEnvironments item, in the same order. It is null until
     * readBosunConfigFromStr or setMappedPredEnvConfigs sets it.
     */
    private transient List<MappedConfig> mappedPredEnvConfigs;

    /**
     * Transient like the mapped views, so toJson omits it.
     */
    private transient Map<String, Object> modelConnector;
    private transient MappedConfig mappedModelConnectorConfig;

    /**
     * Pretty-printed JSON of the non-transient fields only, so apiToken, modelConnector and the
     * mapped configs do not appear in it.
     */
    public String toJson() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    /**
     * Fails early with a plain Exception when the path is missing. Otherwise it reads the whole
     * file as UTF-8 and hands the text to readBosunConfigFromStr.
     */
    public static BosunConfig readBosunConfigFromFile(String yamlConfigPath) throws Exception {
        File yamlConfigFile = new File(yamlConfigPath);
        if (!yamlConfigFile.exists()) {
            throw new Exception("Bosun configuration file does not exist: " + yamlConfigFile);
        }
        try (InputStream inputStream = new FileInputStream(yamlConfigPath)) {
            // Lines are rejoined with \n, so CRLF endings become LF and a final line break is
            // dropped before parsing.
            String yamlStr = new BufferedReader(
                            new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));
            return readBosunConfigFromStr(yamlStr);
        } catch (IOException e) {
            throw new Exception("Yaml config file: " + yamlConfigPath + " does not exist");
        } catch (YAMLException e) {
            throw new Exception("Yaml file parsing error: " + e.getMessage());
        }
    }

    /**
     * Parses the yaml into a BosunConfig, then builds the mapped views in a fixed order:
     * prediction environments, model connector, the coordinator/worker check, and finally the
     * optional configuration service.
     */
    public static BosunConfig readBosunConfigFromStr(String yamlConfig) throws Exception {
        // allow nothing except BosunConfig.class
        TagInspector allowedTags =
                new TagInspector() {
                    @Override
                    public boolean isGlobalTagAllowed(Tag tag) {
                        if (tag == null) {
                            logger.error("Yaml tag is null.");
                        } else {
                            logger.error("Unsupported yaml tag class: " + tag.getClassName());
                        }
                        return false;
                    }
                };
        LoaderOptions options = new LoaderOptions();
        options.setTagInspector(allowedTags);
        Yaml yaml = new Yaml(new Constructor(BosunConfig.class, options));
        BosunConfig bosunConfig = yaml.load(yamlConfig);
        logger.info("Default Plugin:");
        // Records only whether defaultPlugin exists, so each environment knows whether to merge
        // the defaults in.
        Boolean haveDefaultPlugin = false;
        if (bosunConfig.getDefaultPlugin() == null) {
            logger.info("defaultPlugin was not defined in this configuration");
        } else {
            haveDefaultPlugin = true;
            for (Map.Entry<String, Object> entry : bosunConfig.getDefaultPlugin().entrySet())
                logger.info(entry.getKey() + "  " + entry.getValue());
        }

        // Built fresh for this load. getPredictionEnvironments yields an empty list when the yaml
        // has none, so the result is then an empty list rather than null.
        bosunConfig.mappedPredEnvConfigs = new ArrayList<>();
        for (Map<String, Object> inputPEConfig : bosunConfig.getPredictionEnvironments()) {
            MappedConfig mappedPredEnvConfig = new MappedConfig();
            // Default keys go through the same standardization as environment keys. For example,
            // defaultPlugin type: x is stored under MLOPS_BOSUN_PRED_ENV_TYPE.
            if (haveDefaultPlugin) {
                for (Map.Entry<String, Object> entry : bosunConfig.getDefaultPlugin().entrySet()) {
                    String defaultPluginKey =
                            BosunConfigHelper.standardizePredictionEnvironmentKey(entry.getKey());
                    // The third argument is true when standardization renamed the key. For
                    // example, 'id' becomes MLOPS_BOSUN_PRED_ENV_ID (true), while an unknown key
                    // such as 'region' stays as it is (false).
                    mappedPredEnvConfig.setValue(
                            defaultPluginKey,
                            entry.getValue(),
                            !defaultPluginKey.contentEquals(entry.getKey()));
                }
            }
            // Environment entries are written after the defaults, so for a key present in both,
            // the environment's value is the last one set.
            for (Map.Entry<String, Object> entry : inputPEConfig.entrySet()) {
                String key = BosunConfigHelper.standardizePredictionEnvironmentKey(entry.getKey());

                logger.info("Setting " + key + " = " + entry.getValue() + " from the config file");

                mappedPredEnvConfig.setValue(key, entry.getValue(), !key.contentEquals(entry.getKey()));
            }
            bosunConfig.addConfiguredPredEnv(mappedPredEnvConfig);
        }

        MappedConfig mappedModelConnectorConfig = new MappedConfig();
        // Requires a modelConnector section, because getModelConnector returns the raw map with no
        // empty fallback, unlike getPredictionEnvironments.
        for (Map.Entry<String, Object> entry : bosunConfig.getModelConnector().entrySet()) {
            String key = BosunConfigHelper.standardizeModelConnectorKey(entry.getKey());
            logger.info("Setting " + key + " = " + entry.getValue() + " from the config file");
            mappedModelConnectorConfig.setValue(key, entry.getValue(), key.contentEquals(entry.getKey()));
        }
        bosunConfig.setMappedModelConnectorConfig(mappedModelConnectorConfig);

        // This check runs after the environment and connector mapping. A config with both flags
        // false still fails the whole load, so at least one role must be enabled.
        if (bosunConfig.isCoordinator() == false && bosunConfig.isWorker() == false) {
            throw new Exception("Bosun requires at least one configuration isCoordinator/isWorker");
        }

        // Optional section. When it is absent the mapped view stays null, and the getters below
        // fall back to INTERNAL or an empty tag, or throw for the URL.
        if (bosunConfig.getConfigurationService() != null) {
            MappedConfig mappedPredictionEnvironmentServiceConfig = new MappedConfig();
            for (Map.Entry<String, Object> entry : bosunConfig.getConfigurationService().entrySet()) {
                String key = BosunConfigHelper.standardizeConfigurationServiceKey(entry.getKey());
                logger.info("Setting " + key + " = " + entry.getValue() + " from the config file");
                mappedPredictionEnvironmentServiceConfig.setValue(
                        key, entry.getValue(), key.contentEquals(entry.getKey()));
            }
            bosunConfig.setMappedConfigurationServiceConfig(mappedPredictionEnvironmentServiceConfig);
        }
        return bosunConfig;
    }

    private void addConfiguredPredEnv(MappedConfig mappedPredEnvConfig) {
        this.mappedPredEnvConfigs.add(mappedPredEnvConfig);
    }

    public void setMlopsUrl(String mlopsUrl) {
        this.mlopsUrl = mlopsUrl;
    }

    public String getMlopsUrl() {
        return this.mlopsUrl;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getApiToken() {
        return this.apiToken;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public int getServerPort() {
        return this.serverPort;
    }

    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    public boolean getServerMode() {
        return this.serverMode;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public String getMicronautServerUrl() {
        if (serverMode) {
            return serverAddress + ":" + serverPort;
        }
        return null;
    }

    public void setStatsPath(String statsPath) {
        this.statsPath = statsPath;
    }

    public String getStatsPath() {
        return this.statsPath;
    }

    public void setHttpRetry(int httpRetry) {
        this.httpRetry = httpRetry;
    }

    public int getHttpRetry() {
        return this.httpRetry;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public int getHttpTimeout() {
        return this.httpTimeout;
    }

    public void setNumActionWorkers(int numActionWorkers) {
        this.numActionWorkers = numActionWorkers;
    }

    public int getNumActionWorkers() {
        return this.numActionWorkers;
    }

    public void setPluginsDir(String pluginsDir) {
        this.pluginsDir = pluginsDir;
    }

    public String getPluginsDir() {
        return this.pluginsDir;
    }

    public void setActionWorkerTimeoutSec(long actionWorkerTimeoutSec) {
        this.actionWorkerTimeoutSec = actionWorkerTimeoutSec;
    }

    public long getActionWorkerTimeoutSec() {
        return this.actionWorkerTimeoutSec;
    }

    public void setStatusUpdateIntervalSec(long statusUpdateIntervalSec) {
        this.statusUpdateIntervalSec = statusUpdateIntervalSec;
    }

    public long getStatusUpdateIntervalSec() {
        return this.statusUpdateIntervalSec;
    }

    public void setMlopsPollIntervalSec(long mlopsPollIntervalSec) {
        this.mlopsPollIntervalSec = mlopsPollIntervalSec;
    }

    public long getMlopsPollIntervalSec() {
        return this.mlopsPollIntervalSec;
    }

    /**
     * Never returns null. A missing section yields a fresh empty list that is not stored, so
     * adding to it does not change this config.
     */
    public List<Map<String, Object>> getPredictionEnvironments() {
        if (predictionEnvironments != null) {
            return predictionEnvironments;
        }
        return new ArrayList<>();
    }

    public void setPredictionEnvironments(List<Map<String, Object>> predictionEnvironments) {
        this.predictionEnvironments = predictionEnvironments;
    }

    /**
     * Falls back to INTERNAL both when no configurationService section was mapped and when the
     * section has no type. A present type string is converted by
     * ConfigurationServiceType.fromString.
     */
    public ConfigurationServiceType getConfigurationServiceType() {
        try {
            if (mappedConfigurationServiceConfig != null) {
                String type =
                        mappedConfigurationServiceConfig.getStringValue("MLOPS_BOSUN_CONFIGURATION_SERVICE_TYPE");
                return ConfigurationServiceType.fromString(type);
            }
        } catch (DRVarNotFound e) {
            logger.warn("Configuration service type not provided");
        }
        return ConfigurationServiceType.INTERNAL;
    }

    /**
     * Returns an empty string both when there is no configurationService section and when the
     * section has no tag.
     */
    public String getConfigurationServiceTag() {
        try {
            if (mappedConfigurationServiceConfig == null) {
                return "";
            }
            return mappedConfigurationServiceConfig.getStringValue("MLOPS_BOSUN_CONFIGURATION_SERVICE_TAG");
        } catch (DRVarNotFound e) {
            logger.warn("Configuration service type not provided");
        }
        return "";
    }

    /**
     * Unlike type and tag, there is no fallback here. A missing section throws DRCommonException,
     * and a missing connectionDetail surfaces from getStringValue.
     */
    public String getConfigurationServiceUrl() throws DRCommonException {
        if (mappedConfigurationServiceConfig == null) {
            throw new DRCommonException("Configurations service detail not provided");
        }
        return mappedConfigurationServiceConfig.getStringValue("MLOPS_BOSUN_CONFIGURATION_SERVICE_CONN_DETAIL");
    }

    /**
     * Environments without an id are skipped rather than failing, so this list can be shorter than
     * the configured environments. mappedPredEnvConfigs must already be set.
     */
    public List<String> getConfiguredPredictionEnvironmentIds() {
        return mappedPredEnvConfigs.stream()
                .map(
                        m -> {
                            try {
                                return m.getStringValue("MLOPS_BOSUN_PRED_ENV_ID");
                            } catch (DRVarNotFound e) {
                                return null;
                            }
                        })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public Map<String, Object> getDefaultPlugin() {
        return defaultPlugin;
    }

    public void setDefaultPlugin(Map<String, Object> defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /**
     * Reads the raw, unstandardized 'type' key of defaultPlugin. Returns null when there is no
     * defaultPlugin or no type, and a non-String value fails the cast.
     */
    public String getDefaultPluginType() {
        String defaultPluginType = null;
        Map<String, Object> defaultPlugin = this.getDefaultPlugin();
        if (defaultPlugin != null) {
            defaultPluginType = (String) defaultPlugin.getOrDefault("type", null);
        }
        return defaultPluginType;
    }

    public Map<String, Object> getModelConnector() {
        return modelConnector;
    }

    public void setModelConnector(Map<String, Object> modelConnector) {
        this.modelConnector = modelConnector;
    }

    public Map<String, Object> getConfigurationService() {
        return this.configurationService;
    }

    public void setConfigurationService(Map<String, Object> configurationService) {
        this.configurationService = configurationService;
    }

    public MappedConfig getMappedConfigurationServiceConfig() {
        return mappedConfigurationServiceConfig;
    }

    public void setMappedConfigurationServiceConfig(MappedConfig mappedConfigurationServiceConfig) {
        this.mappedConfigurationServiceConfig = mappedConfigurationServiceConfig;
    }

    public long getStatusWorkerTimeoutSec() {
        return statusWorkerTimeoutSec;
    }

    public void setStatusWorkerTimeoutSec(long statusWorkerTimeoutSec) {
        this.statusWorkerTimeoutSec = statusWorkerTimeoutSec;
    }

    public void setMappedPredEnvConfigs(List<MappedConfig> mappedPredEnvConfigs) {
        this.mappedPredEnvConfigs = mappedPredEnvConfigs;
    }

    public void setMappedModelConnectorConfig(MappedConfig mappedModelConnectorConfig) {
        this.mappedModelConnectorConfig = mappedModelConnectorConfig;
    }

    /**
     * Returns the list itself, not a copy. It is null if neither readBosunConfigFromStr nor
     * setMappedPredEnvConfigs has run.
     */
    public List<MappedConfig> getConfiguredPredictionEnvironments() {
        return mappedPredEnvConfigs;
    }

    /**
     * Null until readBosunConfigFromStr or setMappedModelConnectorConfig sets it.
     */
    public MappedConfig getConfiguredModelConnector() {
        return mappedModelConnectorConfig;
    }

    public void setIsCoordinator(boolean coordinator) {
        isCoordinator = coordinator;
    }

    public boolean isCoordinator() {
        return isCoordinator;
    }

    public void setIsWorker(boolean worker) {
        isWorker = worker;
    }

    public boolean isWorker() {
        return isWorker;
    }

    public boolean getVerifySSL() {
        return verifySSL;
    }

    public void setVerifySSL(boolean verifySSL) {
        this.verifySSL = verifySSL;
    }
}
