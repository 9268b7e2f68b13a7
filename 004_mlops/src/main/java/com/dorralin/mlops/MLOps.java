package com.dorralin.mlops;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.channel.OutputChannelFactory;
import com.dorralin.mlops.common.config.Config;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRReConfigNotAllowed;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.enums.OutputType;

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
  private Config config = null;
  private Model model = null;
  private Boolean initialized = false;

  private MLOps() {
    this.config = Config.getInstance();
  }

  // Singleton pattern
  public static MLOps getInstance()  {
    if (mlops == null) {
      mlops = new MLOps();
    }

    return mlops;
  }

  private static void cleanup() {
    if (mlops != null) {
      Config.cleanup();
      mlops = null;
    }
  }

  /**
   * Unlike the other setters, this goes through setStringValueSafely and can throw
   * DRReConfigNotAllowed.
   */
  public MLOps setDeploymentId(String deploymentId) throws DRReConfigNotAllowed {
    config.setStringValueSafely("MLOPS_DEPLOYMENT_ID", deploymentId);
    return mlops;
  }

  public MLOps setModelId(String modelId) {
    config.setStringValue("MLOPS_MODEL_ID", modelId);
    return mlops;
  }

  public MLOps setOutputType(OutputType outputType) {
    config.setStringValue("MLOPS_OUTPUT_TYPE", outputType.toString());
    return mlops;
  }

  public MLOps setFileOutputType(String outputDir, int maxNumFiles, int maxFileSize) {
    setOutputType(OutputType.OUTPUT_DIR);
    setSpoolDir(outputDir);
    setSpoolMaxFiles(maxNumFiles);
    setSpoolFileMaxSize(maxFileSize);

    return mlops;
  }

  public MLOps setSpoolDir(String outputDir) {
    config.setStringValue("MLOPS_SPOOLER_DIR_PATH", outputDir);
    return mlops;
  }

  public MLOps setSpoolFileMaxSize(int maxFileSize) {
    config.setIntValue("MLOPS_SPOOLER_FILE_MAX_SIZE", maxFileSize);
    return mlops;
  }

  public MLOps setSpoolMaxFiles(int maxNumFiles) {
    config.setIntValue("MLOPS_SPOOLER_MAX_FILES", maxNumFiles);
    return mlops;
  }

  public MLOps setSQSQueueUrl(String queueUrl) {
    config.setStringValue("MLOPS_SQS_QUEUE_URL", queueUrl);
    return mlops;
  }

  /**
   * Reads output type, deployment id and model id from Config at this moment, so the setters must
   * run before init(). Later setter calls do not reach the existing Model. initialized is set only
   * after the channel and Model are built, so a failure here leaves reporting disabled.
   */
  public MLOps init() throws DRCommonException {

    OutputType outputType = OutputType.valueOfCI(config.getStringValue("MLOPS_OUTPUT_TYPE"));
    IOutputChannel<Record> outputChannel = OutputChannelFactory.<Record>create(outputType);

    model = new Model(config.getStringValue("MLOPS_DEPLOYMENT_ID"),
                      config.getStringValue("MLOPS_MODEL_ID"),
                      outputChannel);

    this.initialized = true;

    return mlops;
  }

  /**
   * finally runs even after the early return, so an uninitialized instance is still torn down.
   * Errors from model.shutdown() are swallowed.
   */
  public void shutdown() {
    try {
      validate();

      // Shutdown model
      model.shutdown();
    } catch (DRCommonException e) {
      return;
    }
    finally {
      initialized = false;
      // Drops the singleton and Config. The next getInstance() builds a fresh MLOps that reads
      // Config.getInstance() again, and the counters restart at zero with a new start time.
      cleanup();
      MLOpsStatsInternal.getInstance().reset();
    }
  }

  // report deployment related stats
  public void reportDeploymentStats(long numPredictions, long predictionTimeMs) throws DRCommonException {
    validate();
    model.reportDeploymentStats(numPredictions, predictionTimeMs);
    // Adds numPredictions, not one per call. Skipped if the model call throws.
    MLOpsStatsInternal.getInstance().addTotalDeploymentStats(numPredictions);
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

  private void validate() throws DRApiException {
    if (!initialized) {
      throw new DRApiException("MLOps is not initialized. Make sure to call `init()` function.");
    }
  }
}
