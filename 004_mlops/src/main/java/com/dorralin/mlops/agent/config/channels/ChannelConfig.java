package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.channels.ChannelType;
import com.dorralin.mlops.common.exceptions.DRCommonException;

/**
 * A typed channel description, named and of one ChannelType, that builds the AgentChannel it
 * describes.
 */
public abstract class ChannelConfig {
    protected ChannelType type;
    protected String name;

    public ChannelConfig() {
    }

    public ChannelConfig(ChannelType type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ChannelType getType() {
        return type;
    }

    public abstract AgentChannel buildAgentChannel() throws DRCommonException;
}
