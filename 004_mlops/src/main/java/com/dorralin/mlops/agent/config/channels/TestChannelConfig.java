package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.channels.ChannelType;
import com.dorralin.mlops.agent.channels.TestChannel;
import com.dorralin.mlops.common.enums.DataFormat;

/**
 * Test channel used by embedded Java agent
 */
public class TestChannelConfig extends ChannelConfig {

    private int maxRecords;
    private DataFormat dataFormat;

    /**
     * Constructor
     *
     * @param maxRecords maximum records to be processed, so the embedded agent will exit
     *                   the monitoring loop. Mainly for testing.
     */
    public TestChannelConfig(int maxRecords) {
        super(ChannelType.TEST, "test");
        this.maxRecords = maxRecords;
        this.dataFormat = DataFormat.BINARY;
    }

    /**
     * Delegates first, then replaces the BINARY default with the given format.
     */
    public TestChannelConfig(int maxRecords, DataFormat dataFormat) {
        this(maxRecords);
        this.dataFormat = dataFormat;
    }

    private int getMaxRecords() {
        return maxRecords;
    }

    private DataFormat getDataFormat() {
        return dataFormat;
    }

    @Override
    public AgentChannel buildAgentChannel() {
        return new TestChannel(getMaxRecords(), getDataFormat());
    }
}
