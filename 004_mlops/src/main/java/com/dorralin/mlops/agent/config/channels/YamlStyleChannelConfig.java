package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.channels.ChannelType;

import java.util.Map;

/**
 * One entry of "channelConfigs" in the agent configuration: the channel type and its details,
 * e.g. {type: FS_SPOOL, details: {name: fs, spoolDirectoryPath: /tmp/spool}}.
 */
public class YamlStyleChannelConfig {
    private ChannelType type;
    private Map<String, String> details;

    public ChannelType getType() {
        return type;
    }

    public void setType(ChannelType type) {
        this.type = type;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public void setDetails(Map<String, String> details) {
        this.details = details;
    }
}
