package com.dorralin.mlops;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.channel.OutputChannelFactory;
import com.dorralin.mlops.common.api.MLOpsDeploymentStats;
import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.constants.MLOpsConstants;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRReConfigNotAllowed;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.enums.OutputType;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide facade: configure it through the setters, then call init(), then report. Every
 * report method throws DRApiException until init() has succeeded.
 */
public class MLOps {

  private final static Logger logger = LoggerFactory.getLogger(MLOps.class);

  private static MLOps mlops = null;
  private MappedConfig config = null;
  private Model model = null;
  private Boolean initialized = false;
  // Callers in this JVM (e.g. the tasks of a local Spark run) that called init() and not yet
  // shutdown(): a later init() joins the running Model, and only the last shutdown() tears it down.
  private int users = 0;

  /**
   * Aggregation settings of the reporting program. The Spark helpers pass the same values to
   * StatsAggregator.aggregate themselves; they are kept here as given.
   */
  private List<FeatureDescriptor> featureTypes = null;
  private int histogramBinCount;
  private int distinctCategoryCount;
  private int aggregationMaxRecords;

  private MLOps() {
    this.config = new MappedConfig();
  }

  // Singleton pattern
  public static synchronized MLOps getInstance()  {
    if (mlops == null) {
      mlops = new MLOps();
    }

    return mlops;
  }

  private static void cleanup() {
    if (mlops != null) {
      mlops = null;
    }
  }

  /**
   * Unlike the other setters, this throws DRReConfigNotAllowed when another value was already set
   * here (one from the environment can still be overridden).
   */
  public MLOps setDeploymentId(String deploymentId) throws DRCommonException {
    if (config.getStoredValue("MLOPS_DEPLOYMENT_ID") != null
        && !config.getStoredValue("MLOPS_DEPLOYMENT_ID").equals(deploymentId)) {
      throw new DRReConfigNotAllowed(String.format("Variable '%s' is already configured with '%s'",
          "MLOPS_DEPLOYMENT_ID", config.getStoredValue("MLOPS_DEPLOYMENT_ID")));
    }
    config.setValue("MLOPS_DEPLOYMENT_ID", deploymentId);
    return this;
  }

  public MLOps setModelId(String modelId) throws DRCommonException {
    config.setValue("MLOPS_MODEL_ID", modelId);
    return this;
  }

  /**
   * Sets the channel from a string of key=value pairs separated by ';', e.g.
   * "spooler_type=FILESYSTEM;directory=/tmp/spool". A key may be any unique ending of a
   * configuration name.
   */
  public MLOps setChannelConfig(String channelConfig) throws DRCommonException {
    config.setConfigString(channelConfig, ";", "=");
    return this;
  }

  /**
   * Reports go out on the caller's thread instead of through the asynchronous queue.
   */
  public MLOps setSyncReporting() throws DRCommonException {
    config.setValue("MLOPS_ASYNC_REPORTING", false);
    return this;
  }

  public MLOps setFeatureTypes(List<FeatureDescriptor> featureTypes) {
    this.featureTypes = featureTypes;
    return this;
  }

  public MLOps setHistogramBinCount(int histogramBinCount) {
    this.histogramBinCount = histogramBinCount;
    return this;
  }

  public MLOps setDistinctCategoryCount(int distinctCategoryCount) {
    this.distinctCategoryCount = distinctCategoryCount;
    return this;
  }

  public MLOps setAggregationMaxRecords(int aggregationMaxRecords) {
    this.aggregationMaxRecords = aggregationMaxRecords;
    return this;
  }

  /**
   * OUTPUT_DIR is the older name of the FILESYSTEM spooler.
   */
  public MLOps setOutputType(OutputType outputType) throws DRCommonException {
    config.setValue("MLOPS_SPOOLER_TYPE",
        outputType == OutputType.OUTPUT_DIR ? SpoolerType.FILESYSTEM.name() : outputType.toString());
    return this;
  }

  public MLOps setFileOutputType(String outputDir, int maxNumFiles, int maxFileSize) throws DRCommonException {
    setOutputType(OutputType.OUTPUT_DIR);
    setSpoolDir(outputDir);
    setSpoolMaxFiles(maxNumFiles);
    setSpoolFileMaxSize(maxFileSize);

    return this;
  }

  public MLOps setSpoolDir(String outputDir) throws DRCommonException {
    config.setValue("MLOPS_FILESYSTEM_DIRECTORY", outputDir);
    return this;
  }

  public MLOps setSpoolFileMaxSize(int maxFileSize) throws DRCommonException {
    config.setValue("MLOPS_FILESYSTEM_MAX_FILE_SIZE", maxFileSize);
    return this;
  }

  public MLOps setSpoolMaxFiles(int maxNumFiles) throws DRCommonException {
    config.setValue("MLOPS_FILESYSTEM_MAX_NUM_FILES", maxNumFiles);
    return this;
  }

  public MLOps setSQSQueueUrl(String queueUrl) throws DRCommonException {
    config.setValue("MLOPS_SQS_QUEUE_URL", queueUrl);
    return this;
  }

  /**
   * Reads spooler type, deployment id and model id from the config (set here or MLOPS_* environment
   * variables) at this moment, so the setters must run before init(). Later setter calls do not
   * reach the existing Model. initialized is set only after the channel and Model are built, so a
   * failure here leaves reporting disabled.
   */
  public synchronized MLOps init() throws DRCommonException {
    if (initialized) {
      users++;
      return this;
    }
    IOutputChannel<Record> outputChannel = OutputChannelFactory.create(config, config.getSpoolerType());

    model = new Model(config,
                      config.getStringValue("MLOPS_DEPLOYMENT_ID"),
                      config.getStringValue("MLOPS_MODEL_ID"),
                      outputChannel);

    this.initialized = true;
    users = 1;

    return this;
  }

  /**
   * finally runs even after the early return, so an uninitialized instance is still torn down.
   * Errors from model.shutdown() are swallowed.
   */
  public synchronized void shutdown() {
    if (initialized && --users > 0) {
      return;
    }
    try {
      validate();

      // Shutdown model
      model.shutdown();
    } catch (DRCommonException e) {
      return;
    }
    finally {
      initialized = false;
      // Drops the singleton and its config. The next getInstance() builds a fresh MLOps with a new
      // config, and the counters restart at zero with a new start time. A caller that took this
      // instance before its last shutdown() and inits it again keeps it to itself.
      if (mlops == this) {
        cleanup();
      }
      MLOpsStatsInternal.getInstance().reset();
    }
  }

  // report deployment related stats
  public void reportDeploymentStats(long numPredictions, long predictionTimeMs) throws DRCommonException {
    reportDeploymentStats(numPredictions, (double) predictionTimeMs);
  }

  public void reportDeploymentStats(long numPredictions, double predictionTimeMs) throws DRCommonException {
    validate();
    model.reportDeploymentStats(numPredictions, predictionTimeMs);
    // Adds numPredictions, not one per call. Skipped if the model call throws.
    MLOpsStatsInternal.getInstance().addTotalDeploymentStats(numPredictions);
  }

  /**
   * A deployment or model id left unset in the stats is the one MLOps was configured with.
   */
  public void reportDeploymentStats(MLOpsDeploymentStats deploymentStats) throws DRCommonException {
    validate();
    model.reportDeploymentStats(deploymentStats);
    MLOpsStatsInternal.getInstance().addTotalDeploymentStats(deploymentStats.getNumPredictions());
  }

  public void reportClassificationPredictions(List<List<Double>> predictions, List<String> classNames)
          throws DRCommonException {
    reportClassificationPredictions(predictions, classNames,null);
  }

  public void reportClassificationPredictions(List<List<Double>> predictions, List<String> classNames, List<String> associationIds)
          throws DRCommonException {
    validate();
    model.reportClassificationPredictions(predictions, classNames, associationIds);
    // Counts the rows of the batch. The single-row Sc variants are counted inside Model instead.
    MLOpsStatsInternal.getInstance().addTotalClassificationPredictions(predictions.size());
  }

  public void reportClassificationPredictionsSc(Map<String, ?> featureData, Map<String, Double> predictions)
          throws DRCommonException {
    validate();
    model.reportClassificationPredictionsSc(featureData, predictions);
  }

  public void reportRegressionPredictions(List<Double> predictions) throws DRCommonException {
    reportRegressionPredictions(predictions, null);
  }

  public void reportRegressionPredictions(List<Double> predictions, List<String> associationIds) throws DRCommonException {
    validate();
    model.reportRegressionPredictions(predictions, associationIds);
    MLOpsStatsInternal.getInstance().addTotalRegressionPredictions(predictions.size());
  }

  public void reportRegressionPredictionSc(Map<String, ?> featureData, double prediction) throws DRCommonException {
    validate();
    model.reportRegressionPredictionSc(featureData, prediction);
  }

  public void reportFeatureData(Map<String, List<Object>> feature_data) throws DRCommonException {
    validate();
    model.reportFeatureData(feature_data);
  }

  public void reportPredictionsData(Map<String, List<Object>> featureData, List<?> predictions,
                                    List<String> associationIds, List<String> classNames) throws DRCommonException {
    validate();
    model.reportPredictionsData(featureData, predictions, associationIds, classNames);
  }

  /**
   * Validates the data, drops the rows whose prediction is NaN and sends the rest in messages of
   * at most the channel's feature data rows per message.
   */
  public void reportPredictionsData(MLOpsPredictionsData predictionsData) throws DRCommonException {
    validate();
    model.reportPredictionsData(predictionsData);
  }

  /**
   * Features come as one map per row, feature name to value.
   */
  public void reportPredictionsDataList(List<Map<String, Object>> featureRows, List<?> predictions)
          throws DRCommonException {
    reportPredictionsDataList(featureRows, predictions, null, null);
  }

  public void reportPredictionsDataList(List<Map<String, Object>> featureRows, List<?> predictions,
                                        List<String> associationIds, List<String> classNames)
          throws DRCommonException {
    reportPredictionsData(new MLOpsPredictionsData()
        .setFeatures(featureRows)
        .setPredictions(predictions)
        .setAssociationIds(associationIds)
        .setClassNames(classNames));
  }

  /**
   * Each actual is a map made by getActualMap.
   */
  public void reportActuals(List<Map<String, Object>> actualsList) throws DRCommonException {
    validate();
    model.reportActuals(actualsList);
  }

  public static Map<String, Object> getActualMap(String associationId, Object actualValue, boolean wasActedOn,
                                                 String timestamp) {
    Map<String, Object> actualMap = new HashMap<>();
    actualMap.put(MLOpsConstants.ACTUALS_ASSOCIATION_ID_KEY, associationId);
    actualMap.put(MLOpsConstants.ACTUALS_VALUE_KEY, actualValue);
    actualMap.put(MLOpsConstants.ACTUALS_WAS_ACTED_ON_KEY, wasActedOn);
    actualMap.put(MLOpsConstants.ACTUALS_TIMESTAMP_KEY, timestamp);
    return actualMap;
  }

  /**
   * Sends what the aggregator has aggregated as one prediction stats message.
   */
  public void reportAggregatedStats(StatsAggregator statsAggregator, String deploymentId, String modelId,
                                    String batchId) throws DRCommonException {
    validate();
    model.reportAggregatedStats(statsAggregator, deploymentId, modelId, batchId);
  }

  private void validate() throws DRApiException {
    if (!initialized) {
      throw new DRApiException("MLOps is not initialized. Make sure to call `init()` function.");
    }
  }
}
