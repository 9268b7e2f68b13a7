/*
 * Pulls records from one channel and posts each through the client, counting how many it handled
 * in one run. While a fetch returns nothing, run retries up to five times with a 200 ms sleep
 * between tries. It stops after the first non-empty batch. The runner reads getNumRecordProcessed
 * after each run to decide whether to requeue the task or stop it.
 */
package com.dorralin.mlops.agent;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentTask implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(AgentTask.class);
  private static final int DEF_AGENT_TASK_WAIT_TIME_MS = 200;
  private static final int DEF_AGENT_TASK_RETRY = 5;


  private AgentChannel channel;
  private AgentMLOpsClient mlocClient;
  private int maxRecords;
  private int numRecordProcessed;

  public int getNumRecordProcessed() {
    return numRecordProcessed;
  }

  private AgentStats agentStats = AgentStats.getInstance();


  @Override
  public void run() {
    try {
      int i = 0;
      // Reset at the start of each run, so the value read afterwards covers only that run.
      numRecordProcessed = 0;
      // try few times if there are no data records before give up
      while (i < DEF_AGENT_TASK_RETRY && numRecordProcessed == 0) {
        Collection<Record> recordList = this.channel.getRecords(this.maxRecords);
        if (recordList.isEmpty()) {
          Thread.sleep(DEF_AGENT_TASK_WAIT_TIME_MS);
        } else {
          for (Record r : recordList) {
            processRecord(r);
            // Counted even when posting fails, since processRecord catches that error and counts
            // it under INVALID.
            numRecordProcessed++;
          }
          logger.debug(String.format(
              "From channel - %s, [%d] records processed", this.channel.getName(), numRecordProcessed));
        }
        ++i;
      }
    } catch (DRCommonException e) {
      logger.error(String.format(
          "Fail while processing records in channel (%s) - %s", this.channel.getName(), e.getMessage()));
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the pool thread; the run returns with its partial count.
      Thread.currentThread().interrupt();
    }
  }

  private void processRecord(Record record) throws InterruptedException {
    try {
      DataType type = record.getHeader().getDataType();
      mlocClient.postRecordToMMM(channel, record);
      agentStats.increaseChannelCounter(channel, type);
    } catch (DRCommonException e) {
      // A failed post is counted under INVALID instead of the record's type and only logged, so
      // one bad record does not stop the batch.
      agentStats.increaseChannelCounter(channel, DataType.INVALID);
      logger.warn(String.format("Fail to post Record '%s' to MMM - %s", record.toString(), e.getMessage()));
      logger.debug("Failed to post record to MMM ,", e);
    }
  }

  private void validate() throws DRAgentException {
    if (channel == null) {
      throw new DRAgentException("channel not provided");
    }

    if (mlocClient == null) {
      throw new DRAgentException("mlocClient not provided");
    }

    // maxRecords is the batch size passed to getRecords, so it must be positive.
    if (maxRecords <= 0) {
      throw new DRAgentException("maxRecords has to be greater than 0");
    }
  }

  public String getChannelName() {
    return channel.getName();
  }

  @Override
  public String toString() {
    return "Channel name: " + this.channel.getName() + " maxRecords: " + this.maxRecords;
  }

  /**
   * Validation runs in the constructor, so any built task has a channel, a client and a positive
   * batch size.
   */
  public AgentTask(Builder builder) throws DRAgentException {
    channel = builder.channel;
    mlocClient = builder.mlocClient;
    maxRecords = builder.maxRecords;
    numRecordProcessed = 0;
    validate();
  }

  public static class Builder {

    private AgentChannel channel;
    private AgentMLOpsClient mlocClient;
    private int maxRecords;

    public AgentTask build() throws DRAgentException {
      return new AgentTask(this);
    }

    public Builder setChannel(AgentChannel channel) {
      this.channel = channel;
      return this;
    }

    public Builder setMlocClient(AgentMLOpsClient mlocClient) {
      this.mlocClient = mlocClient;
      return this;
    }

    public Builder setMaxRecords(int maxRecords) {
      this.maxRecords = maxRecords;
      return this;
    }
  }
}
