/*
 * Reads records from a local spool directory through a filesystem spooler built with the DEQUEUE
 * action. The constructor validates the directory before the spooler is created, and getRecords
 * then pulls up to the requested count per call.
 */
package com.dorralin.mlops.agent.channels;

import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.filesystem.FSRecordSpooler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an agent channel which reads records from a local spool directory and provides the records to the agent
 */
public class FileSpoolChannel extends AgentChannel {

	private Path spoolDir;
	private RecordSpooler spooler;

	public FileSpoolChannel(String name, Path spoolDir) throws DRCommonException {
		super(name);
		this.spoolDir = spoolDir;
		this.init();
	}

	private void init() throws DRCommonException {
		// Fails fast with DRAgentException when the path is missing or is not a directory, before
		// any spooler is built.
		if (!spoolDir.toFile().isDirectory()) {
			throw new DRAgentException("Spool directory: " + spoolDir + " Does not exist or is not a directory");
		}
		spooler = new FSRecordSpooler.Builder()
				.setSpoolDirectoryPath(spoolDir)
				.setAction(FSRecordSpooler.Action.DEQUEUE)
				.build();
	}

	public List<Record> getRecords(int maxRecords) throws DRCommonException {
		List<Record> recordList = new ArrayList<>();
		// Stops at the first null from dequeue, so the list can be shorter than maxRecords, or
		// empty when nothing is spooled; a maxRecords of zero or less returns an empty list.
		for (int i = 0; i < maxRecords; i++) {
			Record record;
			record = spooler.dequeue();
			if (record == null) {
				break;
			}
			recordList.add(record);
		}
		return recordList;
	}

	public String toString() {
		return this.getName();
	}

}
