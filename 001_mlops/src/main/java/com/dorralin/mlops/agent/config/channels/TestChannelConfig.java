/*
 * Holds a test channel's record limit and data format, with the format defaulting to BYTE_ARRAY,
 * and turns them into a TestChannel on request.
 */
package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.channels.ChannelType;
import com.dorralin.mlops.agent.channels.TestChannel;
import com.dorralin.mlops.common.enums.DataFormat;

public class TestChannelConfig extends ChannelConfig {

    private int maxRecords;
    private DataFormat dataFormat;

    public TestChannelConfig(int maxRecords) {
        super(ChannelType.TEST, "test");
        this.maxRecords = maxRecords;
        this.dataFormat = DataFormat.BYTE_ARRAY;
    }


    public TestChannelConfig(int maxRecords, DataFormat dataFormat) {
        // Runs the one-argument constructor first, so its BYTE_ARRAY default is set and then
        // replaced by the given format.
        this(maxRecords);
        this.dataFormat = dataFormat;
    }

    private int getMaxRecords() { return maxRecords; }

    private DataFormat getDataFormat() {
        return dataFormat;
    }

    @Override
    public AgentChannel buildAgentChannel() {
        // Each call builds a new channel from the current settings.
        return new TestChannel(getMaxRecords(), getDataFormat());
    }
}
