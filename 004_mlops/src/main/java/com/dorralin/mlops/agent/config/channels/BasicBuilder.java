/*
 * Builds an AgentConfig from values set directly through the inherited setters, with no file
 * involved.
 */
package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.agent.exceptions.DRAgentException;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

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
    public AgentConfig build() throws DRAgentException {
        // All invalid settings are reported at once; for example, a builder with only a valid URL
        // set fails naming apiToken and logPath, in no fixed order.
        Set<String> invalidFields = validate();
        if (!invalidFields.isEmpty()) {
            throw new DRAgentException("The following fields are not valid: " +
                    StringUtils.join(invalidFields, COMMA));
        }
        return new AgentConfig(this);
    }

}
