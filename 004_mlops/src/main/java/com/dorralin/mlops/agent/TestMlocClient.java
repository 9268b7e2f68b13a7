package com.dorralin.mlops.agent;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.records.Record;

/**
 * Drops every record and never contacts the server.
 */
public class TestMlocClient extends AgentMLOpsClient {

    TestMlocClient() throws DRAgentException {
        //empty for agent library
    }

    @Override
    void postRecordToMMM(AgentChannel channel, Record record) {
           //no aggregator logging for library test mode
    }

    @Override
    public void updateDRServerAPIVersion() {
        //no server connection for library mode
    }
}
