/*
 * Produces identical dummy DEPLOYMENT_STATS records for the deployment "test-deploy" until a fixed
 * total has been handed out across all calls.
 */
package com.dorralin.mlops.agent.channels;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel made for testing agent data flows. The Test channel generates and returns dummy records when agent requests for data from this test channel.
 */
public class TestChannel extends AgentChannel {

	private static final Logger logger = LoggerFactory.getLogger(TestChannel.class);
	/**
	 * Lifetime cap on generated records; it is separate from the per-call numRecords argument.
	 */
	private int maxRecords;
	private int numRecordsGenerated;
	private DataFormat dataFormat;


	public TestChannel(int maxRecords) {
		super("test");
		this.maxRecords = maxRecords;
		numRecordsGenerated = 0;
		// The format defaults to BINARY unless the two-argument constructor replaces it.
		dataFormat = DataFormat.BINARY;
	}

	public TestChannel(int maxRecords, DataFormat dataFormat) {
		this(maxRecords);
		this.dataFormat = dataFormat;
	}

	@Override
	public List<Record> getRecords(int numRecords) {
		List<Record> recordList = new ArrayList<>();
		for (int i = 0; i < numRecords; i++) {
			// The cap spans calls: with maxRecords 5, three requests for 3 records return 3, 2 and
			// 0 records.
			if (numRecordsGenerated >= maxRecords)  {
				break;
			}
			logger.debug("Getting records: " + numRecords);
			Record record;
			record = new Record.Builder()
					.setData("test_data".getBytes())
					.setDeploymentId("test-deploy")
					.setDataFormat(dataFormat)
					.setDataType(DataType.DEPLOYMENT_STATS)
					.build();
			recordList.add(record);
			numRecordsGenerated++;
		}
		return recordList;
	}

}
