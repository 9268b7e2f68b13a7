package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.exceptions.DRAgentException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PendingRecordsSupervisor works as timer task to supervise pending records in each type of
 * Aggregator Supervisor on every fixed interval.
 */
public class PendingRecordsSupervisor implements Runnable {
  /**
   * Logger for the flush messages.
   */
  final static private Logger logger = LoggerFactory.getLogger(PendingRecordsSupervisor.class);
  private static final long FIXED_RATE_TIMEOUT_MS = 1 * 1000;

  private Set<IAggregatorSupervisor> aggregators;
  private ScheduledExecutorService scheduledExecutorService;
  private ScheduledFuture<?> future;

  PendingRecordsSupervisor() {
    // Synchronized so register() and the timer thread can share the set. Adding the same
    // aggregator twice fails in register().
    aggregators = Collections.synchronizedSet(new HashSet<IAggregatorSupervisor>());
  }

  synchronized void activate() throws DRAgentException {
    if (scheduledExecutorService != null) {
      throw new DRAgentException("Post already activated.");
    }

    // One thread runs the passes, so two passes never overlap. The first pass runs at once, then
    // one runs every 1000 ms.
    scheduledExecutorService = Executors.newScheduledThreadPool(1);
    future = scheduledExecutorService.scheduleAtFixedRate(
        this,
        0, /** Initial delay */
        FIXED_RATE_TIMEOUT_MS,
        TimeUnit.MILLISECONDS);
  }

  synchronized boolean isActivated() {
    return scheduledExecutorService != null;
  }

  /** Stops and flushes all records. */
  synchronized void deactivate() {
    if (future != null) {
      // cancel(false) does not interrupt a pass already running, and shutdown() lets it finish its
      // posts. Setting the executor to null makes isActivated() false again.
      future.cancel(false);
    }
    if (scheduledExecutorService != null) {
      scheduledExecutorService.shutdown();
      scheduledExecutorService = null;
    }
    logger.info("Flushing remaining records...");
    // The final flush runs on the caller's thread after the timer has stopped. Passing true makes
    // each aggregator process all of its records.
    for(IAggregatorSupervisor aggregator : aggregators.toArray(new IAggregatorSupervisor[0])) {
      aggregator.processAllDeploymentRecords(true /** flushAllRecords */);
    }
    logger.info("Records flushed.");
  }

  void register(IAggregatorSupervisor aggregator) throws DRAgentException {
    // add() returns false when the set already holds an equal aggregator.
    boolean added = aggregators.add(aggregator);
    if (!added) {
      throw new DRAgentException("The aggregator has already been registered in post timer. " +
          "Type: " + aggregator.getDataType());
    }
  }

  @Override
  public void run() {
    for(IAggregatorSupervisor aggregator : aggregators.toArray(new IAggregatorSupervisor[0])) {
      // Periodic pass: false here, while only deactivate() passes true.
      aggregator.processAllDeploymentRecords(false /** Not flushAllRecords */);
    }
  }
}
