/*
 * Base for the record sources the agent polls: subclasses implement getRecords to return up to
 * maxRecords records, and the name is fixed at construction.
 */
package com.dorralin.mlops.agent.channels;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.util.List;

public abstract class AgentChannel {

	private String name;

	public AgentChannel(String name) {
		this.name = name;
	}
	public abstract List<Record> getRecords(int maxRecords) throws DRCommonException;

	public String getName() {
		return name;
	}
}
