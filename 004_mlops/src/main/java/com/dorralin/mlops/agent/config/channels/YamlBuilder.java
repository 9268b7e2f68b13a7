/*
 * build() reads the YAML file at the constructor's path and copies each loaded value onto this
 * builder. It then validates, and only after that turns the channel entries into MappedConfig
 * objects before creating the AgentConfig. SnakeYAML constructs a second YamlBuilder from the
 * file's top-level mapping. That instance holds the parsed values, with the inherited defaults for
 * absent keys, while this one keeps the path. A missing file, unreadable input, a parse error,
 * invalid settings or an absent channel list all end in DRAgentException before any AgentConfig
 * exists.
 */
package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.channels.ChannelType;
import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.env.EnvScalarConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads agent settings from a YAML file whose top-level keys are this class's setter names. It
 * then validates them and turns each channel entry into the MappedConfig its AgentChannel reads.
 * A value written as ${VAR} or ${VAR:-default} is taken from the environment.
 */
public class YamlBuilder extends AgentConfigBuilder {

    private static final Logger logger = LoggerFactory.getLogger(YamlBuilder.class);

    private Yaml yaml;
    /**
     * Set by the path and File constructors; the no-arg constructor leaves it null, and new
     * File(null) then throws in loadConfig.
     */
    private String yamlConfigPath;
    private List<YamlStyleChannelConfig> channelConfigs; // used by yaml

    /**
     * Used when SnakeYAML builds an instance from the file and when the file is empty; an instance
     * made this way has no path to load from.
     */
    public YamlBuilder() {
    }

    public YamlBuilder(String yamlConfigPath) {
        this.yamlConfigPath = yamlConfigPath;
    }

    public YamlBuilder(File yamlConfigFile) {
        this(yamlConfigFile.getPath());
    }

    @Override
    public AgentConfigurationType getConfigType() {
        return AgentConfigurationType.YAML;
    }

    @Override
    public AgentConfig build() throws DRAgentException {
        // loadConfig throws before returning if anything is invalid, so AgentConfig is only built
        // from validated values.
        loadConfig(); // check error inside here
        return new AgentConfig(this);
    }

    public List<YamlStyleChannelConfig> getChannelConfigs() {
        return channelConfigs;
    }

    public void setChannelConfigs(List<YamlStyleChannelConfig> channelConfigs) {
        this.channelConfigs = channelConfigs;
    }
    /**
     * @throws DRAgentException when builder fails. E.x. File not found
     *                          Json parse error, bad yaml chanel setup
     */
    private void loadConfig() throws DRAgentException {
        File configFile = new File(this.yamlConfigPath);
        if (!configFile.exists()) {
            throw new DRAgentException("Yaml config file: " + this.yamlConfigPath + " does not exist");
        }
        YamlBuilder yamlBuilder;
        // The TypeDescription makes the root mapping build a YamlBuilder, so each top-level key
        // must match one of its bean properties; an unknown key raises YAMLException.
        this.yaml = new Yaml(new EnvScalarConstructor(new TypeDescription(YamlBuilder.class), null, new LoaderOptions()));
        // Applies the environment tag to any plain scalar that starts with "$" and matches the env
        // format, so those values are resolved while loading instead of kept as text.
        this.yaml.addImplicitResolver(EnvScalarConstructor.ENV_TAG, EnvScalarConstructor.ENV_FORMAT, "$");

        try (InputStream inputStream = new FileInputStream(configFile)) {
            yamlBuilder = this.yaml.load(inputStream);
            // An empty file loads as null; a default instance takes its place so that validation
            // reports the missing settings by name instead of failing on null.
            if (yamlBuilder == null) {
                yamlBuilder = new YamlBuilder();
            }
        } catch (IOException e) {
            throw new DRAgentException("Yaml config file: " + this.yamlConfigPath + " does not exist");
        } catch (YAMLException e) {
            // Just throw a new exception with the error message
            throw new DRAgentException("Yaml file parsing error: " + e.getMessage());
        }

        // finally loaded yaml, read input
        this.setApiToken(yamlBuilder.getApiToken());
        // Values move across through setters onto this instance, which keeps yamlConfigPath; keys
        // absent from the file carry over the loaded instance's defaults, for example httpTimeout
        // stays 1000.
        this.setDryRun(yamlBuilder.getDryRun());
        this.setMlopsUrl(yamlBuilder.getMlopsUrl());
        this.setVerifySSL(yamlBuilder.getVerifySSL());
        this.setServerMode(yamlBuilder.getServerMode());
        this.setServerPort(yamlBuilder.getServerPort());
        this.setEnableAckDequeue(yamlBuilder.getEnableAckDequeue());
        this.setHttpConcurrentRequest(yamlBuilder.getHttpConcurrentRequest());
        this.setNumMLOpsConnections(yamlBuilder.getNumMLOpsConnections());
        this.setPredictionEnvironmentId(yamlBuilder.getPredictionEnvironmentId());
        this.setHttpRetry(yamlBuilder.getHttpRetry());
        this.setHttpTimeout(yamlBuilder.getHttpTimeout());
        this.setLogPath(yamlBuilder.getLogPath());
        this.setRunOnce(yamlBuilder.getRunOnce());
        this.setAgentMaxRecordsTask(yamlBuilder.getAgentMaxRecordsTask());
        this.setAgentThreadPoolSize(yamlBuilder.getAgentThreadPoolSize());
        this.setStatsPath(yamlBuilder.getStatsPath());
        this.setAgentMaxAggregatedRecords(yamlBuilder.getAgentMaxAggregatedRecords());
        this.setAgentPendingRecordsTimeoutMs(yamlBuilder.getAgentPendingRecordsTimeoutMs());
        this.setAggregatorOverwrites(yamlBuilder.getAggregatorOverwrites());

        // Runs only after every value is copied, so the checks see the file's values and not this
        // builder's earlier ones.
        Set<String> invalidFields = this.validate();
        List<YamlStyleChannelConfig> yamlConfigs = yamlBuilder.getChannelConfigs();
        // Channels are checked here because validate() does not cover them; a file without a
        // channelConfigs key adds that name to the same error list.
        if (yamlConfigs == null || yamlConfigs.isEmpty()) {
            invalidFields.add(CHANNEL_CONFIGS);
        }

        if (!invalidFields.isEmpty()) {
            throw new DRAgentException("The following fields are not valid: " +
                    StringUtils.join(invalidFields, COMMA));
        }

        // Channel entries are converted only once all settings are valid; a conversion failure
        // still ends in DRAgentException.
        this.setChannelConfigObjects(buildChannelConfigs(yamlConfigs));
    }

    /*
     Create a channel config for each yaml channel entry: the spooler type of its channel type and
     its details under the standardized configuration key names;
     unsupported channel types are skipped
     */
    static List<MappedConfig> buildChannelConfigs(List<YamlStyleChannelConfig> yamlConfigs) throws DRAgentException {
        List<MappedConfig> channelConfigObjects = new ArrayList<>();
        // Output keeps input order minus skipped entries; if every entry is TEST or UNKNOWN the
        // result is empty, even though loadConfig has already required a non-empty input.
        for (YamlStyleChannelConfig eachConfig : yamlConfigs) {
            ChannelType channelType = eachConfig.getType();
            Map<String, String> details = eachConfig.getDetails();
            SpoolerType spoolerType = AgentConfigHelper.ChannelTypeToOutputType(channelType);

            MappedConfig config = null;

            switch (channelType) {
                case TEST: // tests should not use yaml builder
                case UNKNOWN:
                    logger.warn("Unsupported channel type: " + channelType);
                    break;
                default:
                    config = new MappedConfig();
                    try {
                        // The spooler type goes in before the details so each MappedConfig names
                        // its spooler; each detail key is then standardized for that spooler type.
                        config.setValue("MLOPS_SPOOLER_TYPE", spoolerType.name());
                        for (Map.Entry<String, String> detail : details.entrySet()) {
                            // A null detail value becomes the text "null" through String.valueOf.
                            config.setValue(AgentConfigHelper.standardizeConfigKey(spoolerType, detail.getKey()),
                                    String.valueOf(detail.getValue()));
                        }
                    } catch (DRCommonException e) {
                        throw new DRAgentException("Invalid channel configuration: " + e.getMessage());
                    }
                    break;
            }

            if (config != null) {
                channelConfigObjects.add(config);
            }
        }

        return channelConfigObjects;
    }
}
