/*
 * Turns each kind of report into a metric record and submits it to a report queue built over the
 * output channel. The constructor picks the queue once: asynchronous unless the config sets
 * MLOPS_ASYNC_REPORTING to false. Every report method returns without doing anything when the
 * channel is null. Predictions data and actuals are split into slices of the channel's row limit
 * before submission. Deployment and model ids are fixed at construction and fill gaps in metrics
 * through withIds; shutdown() stops the queue before closing the channel.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.channel.OutputChannelQueue;
import com.dorralin.mlops.channel.OutputChannelQueueAsync;
import com.dorralin.mlops.channel.OutputChannelQueueSync;
import com.dorralin.mlops.common.api.MLOpsActualsData;
import com.dorralin.mlops.common.api.MLOpsDeploymentStats;
import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.ActualsData;
import com.dorralin.mlops.common.metrics.AggregatedStats;
import com.dorralin.mlops.common.metrics.DeploymentStats;
import com.dorralin.mlops.common.metrics.PredictionsData;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.metrics.FeatureDataStats;
import com.dorralin.mlops.metrics.PredictionsStats;
import com.dorralin.mlops.metrics.PredictionsStatsScClassification;
import com.dorralin.mlops.metrics.PredictionsStatsScRegression;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Model class that abstracts a single managed ML model
class Model {
  private final static Logger logger = LoggerFactory.getLogger(Model.class);

  /**
   * Used when MLOPS_ASYNC_REPORTING is absent from the config.
   */
  private final boolean DEFAULT_ASYNC_REPORTING_QUEUE = true;
  /**
   * Every queue this class builds is given JSON as its data format.
   */
  private final DataFormat SUPPORTED_DATA_FORMAT = DataFormat.JSON;

  private String deploymentId;
  private String modelId;

  /**
   * May be null; each report method then drops the report silently, and shutdown() skips closing
   * it.
   */
  private IOutputChannel<Record> outputChannel;
  private OutputChannelQueue reportQueue;

  Model(MappedConfig config, String deploymentId, String modelId, IOutputChannel<Record> outputChannel)
      throws DRCommonException {
    this.deploymentId = deploymentId;
    this.modelId = modelId;
    this.outputChannel = outputChannel;

    // Initialize report queue
    boolean isAsync = config.getValueWithDefault("MLOPS_ASYNC_REPORTING", DEFAULT_ASYNC_REPORTING_QUEUE);
    // Chosen once here, so later changes to MLOPS_ASYNC_REPORTING in the config don't switch
    // queues.
    if (isAsync) {
      reportQueue = new OutputChannelQueueAsync(config, deploymentId, SUPPORTED_DATA_FORMAT, outputChannel);
    }
    else {
      reportQueue = new OutputChannelQueueSync(config, deploymentId, SUPPORTED_DATA_FORMAT, outputChannel);
    }
  }

  void reportDeploymentStats(long numPredictions, double predictionTimeMs) throws DRCommonException {
    if (outputChannel == null) {
      return;
    }

    DeploymentStats sysStats = new DeploymentStats(deploymentId, modelId, numPredictions, predictionTimeMs,
                                                   false, false);
    reportQueue.submit(sysStats);
  }

  void reportDeploymentStats(MLOpsDeploymentStats mlOpsDeploymentStats) throws DRCommonException {
    if (outputChannel == null) {
      return;
    }
    // Ids the caller left null are filled from this model; ids the caller set are kept.
    reportQueue.submit(withIds(new DeploymentStats(mlOpsDeploymentStats)));
  }

  /**
   * Validates the data and drops its NaN rows (both change the given data), then sends the rows in
   * slices of the channel's feature data rows per message; -1 sends them in one message.
   */
  void reportPredictionsData(MLOpsPredictionsData mlOpsPredictionsData) throws DRCommonException {
    if (outputChannel == null) {
      return;
    }
    // Validation comes before NaN removal, so length mismatches are checked on the rows as the
    // caller passed them.
    mlOpsPredictionsData.validate();
    mlOpsPredictionsData.removeNaNsIfAny();

    List<?> predictions = mlOpsPredictionsData.getPredictions();
    Map<String, List<Object>> features = mlOpsPredictionsData.getFeatures();
    // Rows are counted from predictions if any, otherwise from whichever feature column the map
    // yields first; with neither, numRows stays 0 and the loop submits nothing.
    int numRows = 0;
    if (predictions != null && !predictions.isEmpty()) {
      numRows = predictions.size();
    } else if (features != null && !features.isEmpty()) {
      numRows = features.values().iterator().next().size();
    }
    int rowsInOneMessage = rowsInOneMessage(numRows);
    // Example: 2500 rows with a limit of 1000 give slices [0,1000), [1000,2000) and [2000,2500),
    // each submitted as its own PredictionsData.
    for (int start = 0; start < numRows; start += rowsInOneMessage) {
      int end = Math.min(start + rowsInOneMessage, numRows);
      reportQueue.submit(withIds(new PredictionsData(mlOpsPredictionsData, start, end)));
    }
  }

  /**
   * Actuals are validated, then sent in slices like predictions data.
   */
  void reportActuals(List<Map<String, Object>> actualsList) throws DRCommonException {
    if (outputChannel == null) {
      return;
    }
    // Actuals carry this model's ids directly instead of going through withIds.
    MLOpsActualsData mlOpsActualsData = new MLOpsActualsData()
        .setDeploymentId(deploymentId)
        .setModelId(modelId)
        .setActualsList(actualsList);
    mlOpsActualsData.validate();

    // An empty list gives zero slices and submits nothing.
    int numRows = actualsList.size();
    int rowsInOneMessage = rowsInOneMessage(numRows);
    for (int start = 0; start < numRows; start += rowsInOneMessage) {
      reportQueue.submit(new ActualsData(mlOpsActualsData, start, Math.min(start + rowsInOneMessage, numRows)));
    }
  }

  /**
   * The deploymentId and modelId parameters shadow the fields: the caller's ids go into the stats,
   * and withIds falls back to this model's ids only where the converted metric still has nulls.
   */
  void reportAggregatedStats(StatsAggregator statsAggregator, String deploymentId, String modelId,
                             String batchId) throws DRCommonException {
    if (outputChannel == null) {
      return;
    }
    // Sent in the prediction stats form that the agent reads and the service takes.
    reportQueue.submit(withIds(new AggregatedStats(deploymentId, modelId, statsAggregator, batchId)
        .convertToPredictionStats(deploymentId, modelId)));
  }

  /**
   * A positive channel limit is used as is; zero or negative, such as -1, means one message for
   * all rows, and the max with 1 keeps the loop step above zero. Example: limit -1 with 300 rows
   * gives 300; limit -1 with 0 rows gives 1. Callers reach this only after their null-channel
   * check.
   */
  private int rowsInOneMessage(int numRows) {
    int rows = outputChannel.getFeatureDataRowsInOneMessage();
    return rows > 0 ? rows : Math.max(numRows, 1);
  }

  /**
   * Fills in the deployment and model ids this model was configured with where the metric has none.
   */
  private <M extends com.dorralin.mlops.common.metrics.Metric> M withIds(M metric) {
    if (metric.getDeploymentId() == null) {
      metric.setDeploymentId(deploymentId);
    }
    if (metric.getModelId() == null) {
      metric.setModelId(modelId);
    }
    return metric;
  }

  void reportClassificationPredictions(List<List<Double>> predictions, List<String> classNames,
                                       List<String> associationIds) throws DRCommonException{
    if (outputChannel == null) {
      return;
    }

    // The totals for this path are added by MLOps after the call, unlike the Sc variants, which
    // count here.
    PredictionsStats predictionsStats = new PredictionsStats(modelId, predictions, classNames, associationIds);

    reportQueue.submit(predictionsStats);
  }

  void reportClassificationPredictionsSc(Map<String, ?> featureData, Map<String, Double> predictions) throws DRCommonException{
    if (outputChannel == null) {
      return;
    }
    PredictionsStatsScClassification predictionsStatsScClassification = new PredictionsStatsScClassification(modelId,
            featureData, predictions);
    reportQueue.submit(predictionsStatsScClassification);
    // Counts one prediction per call, and only when the channel is present.
    MLOpsStatsInternal.getInstance().addTotalClassificationPredictions(1);
  }

  void reportRegressionPredictions(List<Double> predictions, List<String> associationIds) throws DRCommonException {
    if (outputChannel == null) {
      return;
    }

    // Shares PredictionsStats with classification and passes null class names.
    PredictionsStats predictionsStats = new PredictionsStats(modelId, predictions, null, associationIds);
    reportQueue.submit(predictionsStats);
  }

  void reportRegressionPredictionSc(Map<String, ?> featureData, double prediction) throws DRCommonException{
    if (outputChannel == null) {
      return;
    }
    PredictionsStatsScRegression predictionsStatsScRegression = new PredictionsStatsScRegression(modelId,
            featureData, prediction);
    reportQueue.submit(predictionsStatsScRegression);
    MLOpsStatsInternal.getInstance().addTotalRegressionPredictions(1);
  }

  void reportFeatureData(Map<String, List<Object>> feature_data) throws DRCommonException {
    if (outputChannel == null) {
      return;
    }
    FeatureDataStats featureDataStats = new FeatureDataStats(modelId, feature_data);
    reportQueue.submit(featureDataStats);
  }

  /**
   * Checks that the arguments agree before delegating. Features or predictions must be present,
   * features and predictions must match in count, and predictions and association ids must match.
   * With class names, each list-typed prediction must hold one probability per class. Example:
   * three class names and a prediction [0.2, 0.8] throw, while non-list predictions skip that
   * check.
   */
  public void reportPredictionsData(Map<String, List<Object>> featureData, List<?> predictions,
                                    List<String> associationIds, List<String> classNames) throws DRCommonException {
    // With no channel, even invalid arguments return without an exception.
    if (outputChannel == null) {
      return;
    }
    boolean featuresPresent = featureData != null && !featureData.isEmpty();
    boolean predictionsPresent = predictions != null && !predictions.isEmpty();
    boolean associationIdsPresent = associationIds != null && !associationIds.isEmpty();
    boolean classNamesPresent = classNames != null && !classNames.isEmpty();

    int numFeatureRecords = 0, numPredictions = 0, numAssociationIds = 0;
    if (featuresPresent) {
      // The feature count is the length of the first column the map yields; other columns are not
      // compared here.
      numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
    }
    if (predictionsPresent) {
      numPredictions = predictions.size();
    }
    if (associationIdsPresent) {
      numAssociationIds = associationIds.size();
    }

    if (!featuresPresent && !predictionsPresent) {
      throw new DRApiException("One of `featuresData` or `predictions` argument is required");
    }
    if (featuresPresent && predictionsPresent && numFeatureRecords != numPredictions) {
      throw new DRApiException("Number of features (" + numFeatureRecords
          + ") differ from number of predictions (" + numPredictions + ")");
    }
    if (predictionsPresent && associationIdsPresent && numPredictions != numAssociationIds) {
      throw new DRApiException("Number of predictions (" + numPredictions
          + ") differ from number of  association ids (" + numAssociationIds + ")");
    }

    // Extra check for classification models
    if (classNamesPresent && predictionsPresent) {
      int numClasses = classNames.size();
      for (Object prediction : predictions) {
        if (prediction instanceof List<?>) {
          int numPredictionProbabilities = ((List) prediction).size();
          if (numClasses != numPredictionProbabilities) {
            throw new DRApiException("Number of classes (" + numClasses + " differ " +
                "from number of  prediction probabilities (" + numPredictionProbabilities + ") " +
                "for prediction " + prediction);
          }
        }
      }
    }

    // Empty lists are passed on as given; the overload above validates again and slices the rows.
    reportPredictionsData(new MLOpsPredictionsData().setFeatures(featureData).setPredictions(predictions)
                              .setAssociationIds(associationIds).setClassNames(classNames));
  }

  public void shutdown() throws DRCommonException {
    // Exceptions propagate to MLOps.shutdown(), which discards them. The queue is flushed before
    // the channel is closed.
    try {
      reportQueue.shutdown();
    } finally {
      // Runs even if the queue shutdown throws, so the channel is closed either way; an exception
      // from close() would replace one from the queue.
      if (outputChannel != null) {
        outputChannel.close();
      }
    }
  }
}
