package com.dorralin.mlops.agent.channels;

import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.RecordSpoolerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each channel includes a name and a spooler
 * that dicatates how data is retrieved.
 *
 */
public class AgentChannel {
  private static final Logger logger = LoggerFactory.getLogger(AgentChannel.class);

  // Channel name
  private String name;

  // Spooler to be used for fetching record batches
  private RecordSpooler spooler;

  // Configuration for spooler
  private MappedConfig config;

  /**
   * Consruct with a name for use by test class
   */
  public AgentChannel(String name) {
    this.name = name;
  }

  /**
   * The spooler is created later by init().
   */
  public AgentChannel(MappedConfig config) {
    this.config = config;
  }

  public AgentChannel(MappedConfig config, RecordSpooler spooler) {
    this.config = config;
    this.spooler = spooler;
  }

  /**
   * Based on the configuration determine which spooler to use
   * for retrieval of records.
   */
  public void init() throws DRCommonException {
    // Based on the spooler type, set up the spooling mechanism
    SpoolerType type;
    try {
      String outputType = this.config.getStringValue("MLOPS_SPOOLER_TYPE");
      type = Enum.valueOf(SpoolerType.class, outputType);
    } catch (DRCommonException | IllegalArgumentException | NullPointerException e) {
      logger.error("Channel must be configured to a SpoolerType." );
      logger.error(e.getMessage());
      throw new DRAgentException("Channel configuration missing SpoolerType.");
    }

    try {
      name = this.config.getStringValue("CHANNEL_NAME");
    } catch (DRCommonException e) {
      logger.error("Each configured channel must have a name.");
      throw new DRAgentException("Channel configuration missing a name.");
    }

    // override the spooler action so that the channel only dequeues
    this.config.setValue(
            "MLOPS_SPOOLER_ACTION",
            RecordSpooler.Action.DEQUEUE.name());

    // Create a spooler to support the operations needed
    spooler = RecordSpoolerFactory.create(this.config, type);
    spooler.open();
  }

  /**
   * Mark records as processed
   *
   * @param recordIdList identifiers of records successfully retrieved
   */
  public void ackRecords(Collection<String> recordIdList) {
    spooler.ackRecordsWithRetry(recordIdList);
  }

  /**
   * Using the configured spooler, retrieve the records for processing.
   *
   * @param numRecords Number of records requested (not used by this channel)
   */
  public Collection<Record> getRecords(int numRecords) throws DRCommonException {
    return spooler.dequeueWithRetry();
  }

  /**
   * @return the channel name
   */
  public String getName() {
    return name;
  }

  public String toString() {
    return getName();
  }

  /**
   * @return Get the Spooler type
   */
  public SpoolerType getType() {
    return spooler.getType();
  }

  /**
   * Retrieve the current configuration for the given channel.
   *
   * @return key/value pairs representing all configured options. If an option is
   * not explicitly provided through configuration then its return value will be null.
   */
  public Map<String, Object> getCurrentConfig() {
    List<String> requiredKeys = spooler.getRequiredConfigKeys();
    List<String> optionalKeys = spooler.getOptionalConfigKeys();
    Map<String, Object> currConfig = new HashMap<>();
    for (String key : requiredKeys) {
      currConfig.put(key, config.getValueWithDefault(key, null));
    }
    for (String key : optionalKeys) {
      currConfig.put(key, config.getValueWithDefault(key, null));
    }
    return currConfig;
  }
}
