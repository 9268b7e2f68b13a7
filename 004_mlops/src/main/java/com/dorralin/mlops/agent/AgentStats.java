/*
 * Keeps process-wide counters that every task shares through a single instance. They count records
 * per deployment and data type, posted records per channel and data type, and requests per URL.
 * Counters are AtomicLong values created on first use with computeIfAbsent, so increments from
 * pool threads add up. toJson refreshes the JVM uptime and serialises the instance with Gson,
 * which leaves out the transient MXBean and the static singleton.
 */
package com.dorralin.mlops.agent;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.common.enums.DataType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentStats implements Serializable {

  private static final Logger logger = LoggerFactory.getLogger(AgentStats.class);
  private transient RuntimeMXBean runtimeMXBean;
  private long uptimeSec;
  private Map<String, Map<DataType, AtomicLong>> statsCounterPerDeployment = new ConcurrentHashMap<>();
  private Map<AgentChannel, Map<DataType, AtomicLong>> statsCounterPerChannel = new ConcurrentHashMap<>();
  private Map<String, AtomicLong> requestCounterPerUrl = new ConcurrentHashMap<>();
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static transient AgentStats singleInstance = new AgentStats();

  public static AgentStats getInstance(){
    return singleInstance;
  }

  private AgentStats() {
    this.runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    updateUpTime();
  }

  public String toJson() {
    updateUpTime();

    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    return gson.toJson(this);
  }

  private void updateUpTime() {
    // Example: an uptime of 125900 ms becomes 125 seconds, since toSeconds truncates.
    this.uptimeSec = TimeUnit.MILLISECONDS.toSeconds(runtimeMXBean.getUptime());
  }

  public void increaseCounter(String deploymentId, DataType dataType,  int numRecords) {
    // Example: two calls for the same deployment and type, with 10 and then 5 records, leave that
    // counter at 15.
    Map<DataType, AtomicLong> statMap = statsCounterPerDeployment.computeIfAbsent(deploymentId,
        k -> new ConcurrentHashMap<>());

    AtomicLong counter = statMap.computeIfAbsent(dataType, k -> new AtomicLong());
    counter.addAndGet(numRecords);
  }

  public void increaseChannelCounter(AgentChannel channel, DataType dataType) {
    Map<DataType, AtomicLong> statMap = statsCounterPerChannel.computeIfAbsent(channel,
        k -> new EnumMap<>(DataType.class));

    AtomicLong counter = statMap.computeIfAbsent(dataType, k -> new AtomicLong());
    counter.incrementAndGet();
  }

  /**
   * Counts one request per call, keyed by the URL it was posted to.
   */
  public void increaseRequestCounter(String url) {
    requestCounterPerUrl.computeIfAbsent(url, k -> new AtomicLong()).incrementAndGet();
  }
}
