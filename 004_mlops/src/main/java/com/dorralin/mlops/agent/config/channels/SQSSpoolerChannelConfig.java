package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.channels.ChannelType;
import com.dorralin.mlops.agent.channels.SQSSpoolChannel;
import com.dorralin.mlops.common.exceptions.DRCommonException;

public class SQSSpoolerChannelConfig extends ChannelConfig {
    private String queueUrl;

    /**
     * Gson creates YAML-defined channels through this constructor, so the type is set here. Only
     * queueUrl and name are filled from the details.
     */
    public SQSSpoolerChannelConfig() {
        this.type = ChannelType.SQS_SPOOL;
    }
    /**
     * Argument order is queueUrl, name, type, the reverse of the file spooler constructor.
     */
    public SQSSpoolerChannelConfig(String queueUrl, String name, ChannelType type) {
        super(type, name);
        this.queueUrl = queueUrl;
    }
    /**
     * Creates a new, valid AgentChannel
     * from the given Channel Config
     *
     * @return AgentChannel from the given ChannelConfig
     * @throws DRCommonException When an invalid AgentChannel Object is returned
     */
    @Override
    public AgentChannel buildAgentChannel() throws DRCommonException {
        return new SQSSpoolChannel(this.name, queueUrl);
    }

    public String getQueueUrl() {
        return queueUrl;
    }
}
