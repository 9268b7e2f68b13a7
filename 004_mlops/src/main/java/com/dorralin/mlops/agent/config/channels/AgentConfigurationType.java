/*
 * Kinds of configuration builder; BasicBuilder reports BASIC, YamlBuilder YAML.
 */
package com.dorralin.mlops.agent.config.channels;

public enum AgentConfigurationType {
    BASIC,
    YAML,
    CONFIG_FILE,
}
