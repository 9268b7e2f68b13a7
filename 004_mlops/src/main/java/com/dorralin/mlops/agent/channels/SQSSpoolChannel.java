/*
 * Pulls records from one SQS queue URL; the constructor checks AWS credentials before building the
 * spooler, so a failed check throws first.
 */
package com.dorralin.mlops.agent.channels;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.SQSSpooler;

import java.util.ArrayList;
import java.util.List;

public class SQSSpoolChannel extends AgentChannel {

	private SQSSpooler spooler;
	private String queueUrl;

	public SQSSpoolChannel(String name, String queueUrl) throws DRCommonException {
		super(name);
		SQSSpooler.checkAWSCredentials();
		spooler = new SQSSpooler.Builder().setQueueUrl(queueUrl).build();
		this.queueUrl = queueUrl;
	}

	@Override
	public List<Record> getRecords(int maxRecords) {
		List<Record> records = new ArrayList<>();
		// Requests up to maxRecords records and ends early on the first null from dequeue, so the
		// result may be short or empty.
		for (int i = 0; i < maxRecords; i++) {
			Record record;
			record = spooler.dequeue();
			if (record == null) {
				break;
			}
			records.add(record);
		}
		return records;
	}

	public String getQueueUrl() {
		return queueUrl;
	}
}
