/*
 * Test channel that returns generated records instead of reading a spooler, up to a fixed total
 * across all calls. Each record carries the bytes of "test_data", deployment id "test-deploy", the
 * DEPLOYMENT_STATS type and the chosen data format, which is BYTE_ARRAY unless one is given.
 */
package com.dorralin.mlops.agent.channels;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides test records for unit tests to test the channel
 * operations.
 *
 */
public class TestChannel extends AgentChannel {

  private static final Logger logger = LoggerFactory.getLogger(TestChannel.class);
  private int maxRecords;
  /**
   * Running count across calls. It is never reset, so it caps the total output at maxRecords.
   */
  private int numRecordsGenerated;
  private DataFormat dataFormat;

  public TestChannel(int maxRecords) {
    super("test");
    this.maxRecords = maxRecords;
    this.numRecordsGenerated = 0;
    this.dataFormat = DataFormat.BYTE_ARRAY;
  }

  public TestChannel(int maxRecords, DataFormat dataFormat) {
    this(maxRecords);
    this.dataFormat = dataFormat;
  }

  /**
   * @param numRecords
   * @return the "Test" records
   */
  @Override
  public List<Record> getRecords(int numRecords) throws DRCommonException {
    List<Record> recordList = new ArrayList<>();
    // Stops at whichever limit comes first. With maxRecords 5, calls asking for 3 and then 3
    // return 3 and then 2 records, and later calls return an empty list.
    for (int i = 0; i < numRecords && numRecordsGenerated < maxRecords; i++) {
      logger.debug("Getting records: " + numRecords);
      Record record = new Record.Builder()
              .setData("test_data".getBytes())
              .setDeploymentId("test-deploy")
              .setDataFormat(dataFormat)
              .setDataType(DataType.DEPLOYMENT_STATS).build();
      recordList.add(record);
      numRecordsGenerated++;
    }
    return recordList;
  }
}
