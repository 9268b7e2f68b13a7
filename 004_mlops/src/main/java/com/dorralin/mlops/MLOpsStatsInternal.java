/*
 * Keeps process-wide reporting counters and the time counting began, in one eagerly built
 * singleton. The counters are AtomicLongs so concurrent reporting threads can add to them without
 * locks. MLOps adds the prediction totals, while the public drop and spool methods are open to
 * callers outside the package. reset() replaces all counters and restamps the start, and
 * MLOpsStats reads the values through the protected getters.
 */
package com.dorralin.mlops;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MLOpsStatsInternal {
  private static final Logger logger = LoggerFactory.getLogger(MLOpsStatsInternal.class);

  /**
   * Built when the class is initialized, so the first startTime is taken then, not when
   * MLOps.init() runs.
   */
  private static MLOpsStatsInternal singleton = new MLOpsStatsInternal();

  @Expose
  private AtomicLong totalDeploymentStats;
  @Expose
  private AtomicLong totalClassificationPredictions;
  @Expose
  private AtomicLong totalRegressionPredictions;
  @Expose
  private AtomicLong totalBufferDrops;
  @Expose
  private AtomicLong totalSpoolDrops;
  @Expose
  private AtomicLong totalSuccessfullySpooledRecords;
  /**
   * Milliseconds since the epoch, taken in init().
   */
  @Expose
  private long startTime;

  private MLOpsStatsInternal()  {
    init();
  }

  public static MLOpsStatsInternal getInstance() {
    return singleton;
  }

  /**
   * Puts a new zero AtomicLong in every counter field and sets startTime to now; MLOps.shutdown()
   * calls it when its last user shuts down.
   */
  public void reset() {
    init();
  }

  protected long getTotalDeploymentStats() {
    return totalDeploymentStats.get();
  }

  protected void incTotalDeploymentStats() {
    totalDeploymentStats.incrementAndGet();
  }

  /**
   * The add methods take a batch size and the inc methods add one; a negative delta lowers the
   * total.
   */
  protected void addTotalDeploymentStats(long delta) {
    totalDeploymentStats.addAndGet(delta);
  }

  protected long getTotalClassificationPredictions() {
    return totalClassificationPredictions.get();
  }

  protected void incTotalClassificationPredictions() {
    totalClassificationPredictions.incrementAndGet();
  }

  protected void addTotalClassificationPredictions(long delta) {
    totalClassificationPredictions.addAndGet(delta);
  }

  protected long getTotalRegressionPredictions() {
    return totalRegressionPredictions.get();
  }

  protected void incTotalRegressionPredictions() {
    totalRegressionPredictions.incrementAndGet();
  }

  protected void addTotalRegressionPredictions(long delta) {
    totalRegressionPredictions.addAndGet(delta);
  }

  protected long getTotalBufferDrops() {
    return totalBufferDrops.get();
  }

  /**
   * Public, unlike the prediction counters, so code outside this package can record drops.
   */
  public void incTotalBufferDrops() {
    totalBufferDrops.incrementAndGet();
  }

  public void addTotalBufferDrops(long delta) {
    totalBufferDrops.addAndGet(delta);
  }

  protected long getTotalSpoolDrops() {
    return totalSpoolDrops.get();
  }

  public void incTotalSpoolDrops() {
    totalSpoolDrops.incrementAndGet();
  }

  public void addTotalSpoolDrops(long delta) {
    totalSpoolDrops.addAndGet(delta);
  }

  public void addTotalSuccessfullySpooledRecords(long delta) {
    totalSuccessfullySpooledRecords.addAndGet(delta);
  }

  protected long getStartTime() {
    return startTime;
  }

  protected void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  /**
   * The constructor stamps a new time, which is then overwritten. Each counter is copied into its
   * own AtomicLong, so later increments on this object don't change the copy.
   */
  @Override
  protected MLOpsStatsInternal clone() {
    MLOpsStatsInternal clone = new MLOpsStatsInternal();
    clone.startTime = this.startTime;
    clone.totalDeploymentStats = new AtomicLong(this.totalDeploymentStats.get());
    clone.totalClassificationPredictions = new AtomicLong(this.totalClassificationPredictions.get());
    clone.totalRegressionPredictions = new AtomicLong(this.totalRegressionPredictions.get());
    clone.totalBufferDrops = new AtomicLong(this.totalBufferDrops.get());
    clone.totalSpoolDrops = new AtomicLong(this.totalSpoolDrops.get());
    clone.totalSuccessfullySpooledRecords = new AtomicLong(this.totalSuccessfullySpooledRecords.get());
    return clone;
  }

  @Override
  public String toString() {
    return toJsonString();
  }

  protected String toJsonString(){
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  private void init(){
    this.totalDeploymentStats = new AtomicLong(0);
    this.totalClassificationPredictions = new AtomicLong(0);
    this.totalRegressionPredictions = new AtomicLong(0);
    this.totalBufferDrops = new AtomicLong(0);
    this.totalSpoolDrops = new AtomicLong(0);
    this.totalSuccessfullySpooledRecords = new AtomicLong(0);
    this.startTime = System.currentTimeMillis();
  }
}
