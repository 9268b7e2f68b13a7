package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.config.AgentConfig;

/**
 * Builder class for agent configuration checked by compiler
 * This is for mlops agent usage
 */
public class BasicBuilder extends AgentConfigBuilder {

    @Override
    public AgentConfigurationType getConfigType() {
        return AgentConfigurationType.BASIC;
    }

    @Override
    public AgentConfig build() {
        validate();
        // Values come only from setters called on this builder. Channel configs stay null unless
        // set with setChannelConfigObjects.
        return new AgentConfig(this);
    }

}
