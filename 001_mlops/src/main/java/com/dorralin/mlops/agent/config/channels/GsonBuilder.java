package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

/**
 * Reads agent settings from a JSON string with the same keys as the YAML configuration file, e.g.
 * {"mlopsUrl": "...", "apiToken": "...", "channelConfigs": [{"type": "FS_SPOOL", "details": {...}}]}.
 */
public class GsonBuilder extends AgentConfigBuilder {

    private transient String jsonConfig;
    private List<YamlStyleChannelConfig> channelConfigs;

    /**
     * Used by Gson, so that keys absent from the JSON keep the builder defaults.
     */
    private GsonBuilder() {
    }

    public GsonBuilder(String jsonConfig) {
        this.jsonConfig = jsonConfig;
    }

    @Override
    public AgentConfigurationType getConfigType() {
        return AgentConfigurationType.CONFIG_FILE;
    }

    @Override
    public AgentConfig build() throws DRAgentException {
        GsonBuilder parsed;
        try {
            parsed = new Gson().fromJson(jsonConfig, GsonBuilder.class);
        } catch (JsonParseException e) {
            throw new DRAgentException("Json config parsing error: " + e.getMessage());
        }
        if (parsed == null || parsed.channelConfigs == null || parsed.channelConfigs.isEmpty()) {
            throw new DRAgentException("The following fields are not valid: " + CHANNEL_CONFIGS);
        }
        parsed.setChannelConfigObjects(YamlBuilder.buildChannelConfigs(parsed.channelConfigs));
        return new AgentConfig(parsed);
    }
}
