/*
 * Schedules one repeating task per configured channel on a fixed-size thread pool and collects
 * their results. Tasks move from readyQueue to the pool through submitAgentTasks, which records
 * each future in futureTaskMap and marks the task RUNNING in activeTaskMap. The run loops then
 * poll the completion service. They requeue a finished task as READY, or in run-once mode mark it
 * TERMINATED when it found no records. loadChannelConfig must be called before runOnce or
 * runService, since it creates the tasks and sets the running flag. Statistics are written as JSON
 * when a stats path is set.
 */
package com.dorralin.mlops.agent;

import com.dorralin.mlops.agent.aggregator.Aggregator;
import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentRunner {

  private static final Logger logger = LoggerFactory.getLogger(AgentRunner.class);

  // time to wait for a completed task or for termination
  private static final int DEFAULT_WAIT_TIME_MS = 200;

  /**
   * Volatile because shutdown, which can run on the JVM shutdown hook thread, clears it while
   * runService reads it in its loop.
   */
  private volatile boolean running;
  private ExecutorService executorService;
  private ExecutorCompletionService<AgentTask> completionService;

  private AgentMLOpsClient mlocClient;

  private AgentConfig agentConfig;

  AgentStats agentStats;

  private List<AgentChannel> channels = new ArrayList<>();

  private int threadPoolSize;
  private int maxRecords;

  /**
   * Status of every task created so far. Only READY and RUNNING entries count as active in
   * run-once mode.
   */
  private ConcurrentHashMap<AgentTask, TaskStatus> activeTaskMap;
  private LinkedBlockingQueue<AgentTask> readyQueue;
  /**
   * Maps each submitted future back to its task, so a task whose run threw can still be found and
   * then requeued or terminated.
   */
  private ConcurrentHashMap<Future<AgentTask>, AgentTask> futureTaskMap;

  /**
   * Only the thread running the loop updates this, so it is a plain int.
   */
  private int numRecordProcessed;

  // deployment list
  List<String> deploymentIdList;

  private Path statsPath;

  private enum TaskStatus {
    READY,
    RUNNING,
    TERMINATED,
    INACTIVE  // not configured
  }

  private void init() {
    // Core and max size are both threadPoolSize and the queue is unbounded, so extra submissions
    // wait in the queue rather than being rejected.
    executorService = new ThreadPoolExecutor(
        threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>());

    completionService =
        new ExecutorCompletionService<>(executorService);
    activeTaskMap = new ConcurrentHashMap<>();
    readyQueue = new LinkedBlockingQueue<>();
    futureTaskMap = new ConcurrentHashMap<>();
    running = false;
    numRecordProcessed = 0;
    deploymentIdList = Collections.emptyList();
    agentStats = AgentStats.getInstance();
  }

  public int getNumRecordsProcessed() {
    return numRecordProcessed;
  }

  public boolean isRunning() {
    return running;
  }

  public List<AgentChannel> getChannels() {
    return channels;
  }

  /**
   * With verifySSL off, any server certificate is accepted. More than one concurrent request
   * makes the aggregators post through the async client.
   */
  public static AgentMLOpsClient buildMLOpsClient(AgentConfig agentConfig) throws DRCommonException {
    SSLContext sslContext = null;
    if (!agentConfig.getVerifySSL()) {
      try {
        sslContext = MLOpsHttpClient.bypassCertificatesSSLCtx();
      } catch (Exception e) {
        throw new DRAgentException("Failed to set up SSL context - " + e.getMessage());
      }
    }

    final MLOpsHttpClient httpClient = new MLOpsHttpClient.Builder()
        .retry(agentConfig.getHttpRetry())
        .sslContext(sslContext)
        .numMLOpsConnections(agentConfig.getNumMLOpsConnections())
        .timeoutInMills(agentConfig.getHttpTimeout()).build();

    MLOpsHttpAsyncClient asyncHttpClient = null;
    // With one concurrent request or fewer, the async client stays null and only the blocking HTTP
    // client is set.
    if (agentConfig.getHttpConcurrentRequest() > 1) {
      asyncHttpClient = new MLOpsHttpAsyncClient.Builder()
          .retry(agentConfig.getHttpRetry())
          .timeoutMs(agentConfig.getHttpTimeout())
          .httpConcurrentRequest(agentConfig.getHttpConcurrentRequest())
          .numMLOpsConnections(agentConfig.getNumMLOpsConnections())
          .build();
    }

    return new AgentMLOpsClient.Builder()
        .setHttpClient(httpClient)
        .setAsyncHttpClient(asyncHttpClient)
        .setDryRun(agentConfig.getDryRun())
        .setApiToken(agentConfig.getApiToken())
        .setMlocURL(agentConfig.getMlopsUrl())
        .setRunOnceDeploymentId(agentConfig.getDeploymentID())
        .setRunOnceModelId(agentConfig.getModelID())
        .setRunOnce(agentConfig.getRunOnce())
        .setMaxAggregatedRecords(agentConfig.getAgentMaxAggregatedRecords())
        .setPendingRecordsTimeoutMs(agentConfig.getAgentPendingRecordsTimeoutMs())
        .setAggregatorOverwrites(agentConfig.getAggregatorOverwrites())
        .build();
  }

  public AgentRunner(Builder builder) {
    threadPoolSize = builder.threadPoolSize;
    mlocClient = builder.mlocClient;
    agentConfig = builder.agentConfig;
    maxRecords = builder.maxRecords;
    statsPath = builder.statsPath;
    init();
  }

  public void loadChannelConfig(List<MappedConfig> channelConfigs)
      throws DRCommonException {
    // Tasks from an earlier load become INACTIVE, so numberActiveAgentTask no longer counts them.
    // The new channels get fresh tasks below.
    activeTaskMap.replaceAll((k, v) -> TaskStatus.INACTIVE);

    StringBuffer channelConfStr = new StringBuffer();
    for (MappedConfig channelConfig : channelConfigs) {
      // agentConfig is only set through the builder's setAgentConfig. When it is null, the channel
      // keeps whatever ack-dequeue value its own config holds.
      if (agentConfig != null) {
        channelConfig.setValue("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", agentConfig.getEnableAckDequeue());
      }
      // The channel is initialised and its aggregators registered with the client before a task
      // exists that can post records for it.
      AgentChannel channel = new AgentChannel(channelConfig);
      channel.init();
      mlocClient.registerAggregators(channel);
      channels.add(channel);
      AgentTask agentTask = new AgentTask.Builder()
          .setChannel(channel)
          .setMlocClient(mlocClient)
          .setMaxRecords(maxRecords)
          .build();

      channelConfStr.append(
          String.format("\tChannel Name: %s, Channel Type: %s%n",
              channel.getName(),
              channel.getType()));
      // Each new task starts READY and queued, so the next submitAgentTasks call hands it to the
      // pool.
      activeTaskMap.put(agentTask, TaskStatus.READY);
      readyQueue.add(agentTask);
      setActive();
    }
    logger.info("Listing channels:\n" +  channelConfStr.toString());
  }

  /**
   * Marks the runner as having work to run.
   */
  private void setActive() {
    running = true;
  }

  /**
   * Call from another thread to cause a clean shutdown. Records still buffered by the aggregators
   * are sent before it returns.
   */
  void shutdown() {

    logger.info("MLOps Agent Shutdown in progress...");
    this.running = false;

    executorService.shutdown();
    try {
      // Waits at most 200 ms for running tasks. The finally block then shuts the aggregators down
      // even if the wait was interrupted.
      executorService.awaitTermination(DEFAULT_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      Aggregator.shutdown();
      executorService.shutdown();
      logger.info("MLOps Agent Shutdown Completed.");
    }
  }

  private void submitAgentTasks() {
    // The iterator removes each task as it is submitted, so one pass never submits the same task
    // twice.
    Iterator<AgentTask> iterator = readyQueue.iterator();
    while (iterator.hasNext()) {
      AgentTask task = iterator.next();
      // submit(task, task) makes the future's result the task itself, so future.get() returns the
      // task whose counters are then read.
      futureTaskMap.put(completionService.submit(task, task), task);
      activeTaskMap.put(task, TaskStatus.RUNNING);
      iterator.remove();
    }
  }

  private long numberActiveAgentTask() {
    // TERMINATED and INACTIVE tasks are excluded, so runOnce stops once every current task has
    // terminated.
    List<TaskStatus> activeStatus = Arrays.asList(TaskStatus.READY, TaskStatus.RUNNING);
    return activeTaskMap
        .values()
        .stream()
        .filter(activeStatus::contains)
        .count();
  }

  // make sure there is connection to MLOPs server
  boolean testMLOpsServiceIsUp() {
    try {
      // The server counts as up when this call returns without a DRCommonException.
      mlocClient.updateDRServerAPIVersion();
      return true;
    } catch (DRCommonException e) {
      logger.error(String.format("Failed to reach DorraLin server %s", e.getMessage()));
      return false;
    }
  }

  /*
    Runs the channel tasks until none of them has records left.
   */
  public void runOnce() {

    // Example with two channels. A returns 500 records and is requeued as READY. B's task finds
    // nothing after its retries, returns 0 and becomes TERMINATED. A keeps cycling until one of
    // its runs also returns 0; the count then drops to zero and the loop ends.
    while (numberActiveAgentTask() > 0) {
      submitAgentTasks();
      Future<AgentTask> future = null;
      try {
        // Waits up to 200 ms for any finished task. On timeout it loops back, so newly requeued
        // tasks get submitted.
        future = completionService.poll(
            DEFAULT_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
        if (future == null) {
          continue;
        }
        AgentTask task = future.get();
        futureTaskMap.remove(future);
        numRecordProcessed += task.getNumRecordProcessed();
        logger.info(String.format(
            "Channel - %s, task completed, [%d] records got processed ",
            task.getChannelName(),
            task.getNumRecordProcessed()));

        // no records left in the channel, stop its task
        if (task.getNumRecordProcessed() == 0) {
          activeTaskMap.put(task, TaskStatus.TERMINATED);
        } else {
          activeTaskMap.put(task, TaskStatus.READY);
          readyQueue.add(task);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      } catch (ExecutionException e) {
        logger.warn(String.format("Fail during execution of thread - %s", e.getMessage()));
        // A task whose run threw is found through its future and terminated, so a failing channel
        // cannot keep run-once mode going.
        activeTaskMap.put(futureTaskMap.remove(future), TaskStatus.TERMINATED);
      }
    }

    // clean up aggregator data
    Aggregator.shutdown();
    // The aggregators are shut down first, then in-flight posts are awaited. Only after both are
    // stats written, so the file is produced after the posting calls return.
    try {
      mlocClient.waitForPostsInFlight();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    // update stats
    writeStatsToFile(this.agentStats.toJson());

    running = false;
    executorService.shutdown();
  }

  /*
    Runs the channel tasks as a service until shutdown.
   */
  public void runService() throws InterruptedException {
    // The runtime MXBean name is logged to identify the process.
    final String vmName = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
    logger.info(String.format("Running agent as service process pid and hostname [%s]", vmName));

    // Loops until shutdown clears running. An interrupt while polling leaves the method as
    // InterruptedException, skipping the executor shutdown below.
    while (running) {
      submitAgentTasks();
      Future<AgentTask> future = null;
      try {
        future = completionService.poll(
            DEFAULT_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
        if (future == null) {
          continue;
        }
        AgentTask task = future.get();
        futureTaskMap.remove(future);
        numRecordProcessed += task.getNumRecordProcessed();
        logger.debug(
            String.format("Channel - %s, task completed, [%d] records got processed ",
                task.getChannelName(), task.getNumRecordProcessed()));
        // Unlike runOnce, a task is always requeued, even after finding zero records, so each
        // channel keeps being polled. The task's own retries and sleeps pace the loop.
        activeTaskMap.put(task, TaskStatus.READY);
        readyQueue.add(task);

        // update stats
        writeStatsToFile(this.agentStats.toJson());

      } catch (ExecutionException e) {
        logger.warn(String.format("Fail during execution of thread - %s", e.getMessage()));
        // A failed task is requeued as READY rather than dropped, so one failing run does not stop
        // a channel in service mode.
        AgentTask failedTask = futureTaskMap.remove(future);
        activeTaskMap.put(failedTask, TaskStatus.READY);
        readyQueue.add(failedTask);
      }
    }
    executorService.shutdown();
  }

  private void writeStatsToFile(String mlocStatsJson) {
    // skip logic if path to write to is not set
    if (this.statsPath == null) {
      return;
    }

    try {
      // Replaces the file's contents with the current JSON each time. A write failure is only
      // logged, so processing continues.
      FileUtils.writeStringToFile(this.statsPath.toFile(), mlocStatsJson, Charset.forName("UTF-8"));
    } catch (IOException e) {
      logger.warn(String.format("Fail to update agent stats - %s", e.getMessage()));
    }
  }

  /**
   * Fields left unset keep Java defaults: zero sizes, a null client, a null config and a null
   * stats path.
   */
  public static class Builder {

    private AgentMLOpsClient mlocClient;
    private AgentConfig agentConfig;
    private int threadPoolSize;
    private int maxRecords;
    private Path statsPath;

    public AgentRunner build() {
      return new AgentRunner(this);
    }

    public Builder setAgentMLOpsClient(AgentMLOpsClient mlocClient) {
      this.mlocClient = mlocClient;
      return this;
    }

    public Builder setAgentConfig(AgentConfig agentConfig) {
      this.agentConfig = agentConfig;
      return this;
    }

    public Builder setThreadPoolSize(int threadPoolSize) {
      this.threadPoolSize = threadPoolSize;
      return this;
    }

    public Builder setMaxRecords(int maxRecords) {
      this.maxRecords = maxRecords;
      return this;
    }

    /**
     * A null path leaves statsPath null, which turns stats writing off.
     */
    public Builder setStatPath(String statsPath) {
      if (statsPath != null) {
        this.statsPath = Paths.get(statsPath);
      }

      return this;
    }
  }

}
