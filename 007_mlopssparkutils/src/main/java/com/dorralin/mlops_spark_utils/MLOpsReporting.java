/*
 * Pushes the contents of a Spark DataFrame to an MLOps client as per-row prediction data,
 * per-partition aggregated statistics or actuals. Each public method first checks column names and
 * types on the driver. The two prediction methods also send one deployment-stats record from the
 * driver through a short-lived client. Rows are then handled in mapPartitions: every partition
 * configures and inits its own client, ties its shutdown to task completion, cuts its rows into
 * groups and turns each group into per-column lists for the client. Each partition returns one
 * group count, and a final count() forces the lazy job to run.
 */
package com.dorralin.mlops_spark_utils;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.api.MLOpsDeploymentStats;
import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.StatsAggregationUtils;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.TaskContext;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.util.TaskCompletionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and a static logger; the partition lambdas capture local copies of the
 * request values, not the request object.
 */
public class MLOpsReporting {
    private static final Logger logger = LoggerFactory.getLogger(com.dorralin.mlops_spark_utils.MLOpsReporting.class);

    /**
     * Checks the prediction schema and returns whether an association id column is in use. At
     * least one prediction column is required, and each must exist and be of Spark DoubleType, so
     * the later (Double) casts hold. An association id name that is null or empty is ignored and
     * the method returns false; otherwise the name must appear exactly once among the columns. Any
     * failed check throws DRCommonException before any Spark job runs.
     */
    private static boolean checkDataframe(Dataset<Row> dataFrame, List<String> predictionColumnNames, String assocIdColName)
        throws DRCommonException {

        if (predictionColumnNames.size() == 0) {
            throw new DRCommonException("Must provide prediction columns names");
        }

        List<String> columns = Arrays.asList(dataFrame.columns());

        for (String predictionName : predictionColumnNames) {
            logger.debug("Prediction: " + predictionName);
            if (!columns.contains(predictionName)) {
                throw new DRCommonException("Column: " + predictionName + " is not part of input Dataframe");
            }

            DataType predictionColType = dataFrame.schema().apply(predictionName).dataType();
            if (!predictionColType.equals(DataTypes.DoubleType)) {
                throw new DRCommonException(
                    String.format("Type of prediction column is not a double, got type [%s] for column %s",
                        predictionColType, predictionName));
            }
        }

        boolean hasAssocId = false;
        if (assocIdColName != null && !assocIdColName.isEmpty()) {
            if (!columns.contains(assocIdColName)) {
                throw new DRCommonException("assocIdColName " + assocIdColName + " is not part of input dataframe");
            }

            // The name is already known to be present, so a count other than one here can only
            // mean it appears on two or more columns.
            int assocIdColCount = Collections.frequency(columns, assocIdColName);
            if (assocIdColCount != 1) {
                throw new DRCommonException(
                    "Error assocIdColName " + assocIdColName + "appear more than once in dataframe (count " +
                        assocIdColCount);
            }
            hasAssocId = true;
        }

        return hasAssocId;
    }

    /**
     * Requires the fixed columns associationId, actualValue and timestamp. wasActedOn is optional
     * but must be BooleanType when present. The return value tells whether wasActedOn exists,
     * which later decides if each row's flag is read or defaults to false. Only the type of
     * wasActedOn is checked here.
     */
    private static boolean checkActualsDataframe(Dataset<Row> dataFrame) throws DRCommonException {
        List<String> columns = Arrays.asList(dataFrame.columns());

        if (!columns.contains("associationId")) {
            throw new DRCommonException(
                String.format("Association ID column [%s] is not part of input dataframe", "associationId"));
        }

        if (!columns.contains("actualValue")) {
            throw new DRCommonException(
                String.format("Value column [%s] is not part of input dataframe", "actualValue"));
        }

        if (!columns.contains("timestamp")) {
            throw new DRCommonException(
                String.format("Timestamp column [%s] is not part of input dataframe", "timestamp"));
        }

        boolean hasActOn = false;
        if (columns.contains("wasActedOn")) {
            hasActOn = true;
            StructType schema = dataFrame.schema();
            StructField field = schema.apply("wasActedOn");
            if (!field.dataType().equals(DataTypes.BooleanType)) {
                throw new DRCommonException(String.format("column [%s] type is not boolean", "wasActedOn"));
            }
        }

        return hasActOn;
    }

    /**
     * Fills in the client's settings without starting it. Sync reporting is always switched on.
     * Each id or config string is applied only when it is non-null and non-empty, so an empty
     * value leaves the client's existing setting as it was. Callers must call init() on the result
     * before reporting and shutdown() afterwards.
     */
    private static MLOps configureMLOps(String deploymentId, String modelId, String channelConfig)
        throws DRCommonException {
        MLOps mlops = MLOps.getInstance();
        mlops.setSyncReporting();

        if (deploymentId != null && !deploymentId.isEmpty()) {
            mlops.setDeploymentId(deploymentId);
        }

        if (modelId != null && !modelId.isEmpty()) {
            mlops.setModelId(modelId);
        }

        if (channelConfig != null && !channelConfig.isEmpty()) {
            mlops.setChannelConfig(channelConfig);
        }

        return mlops;
    }

    /**
     * Extends configureMLOps with the settings that reportAggregatedStats needs on each
     * partition's client.
     */
    private static MLOps configureMLOpsWithAggregation(String deploymentId,
                                                       String modelId,
                                                       String channelConfig,
                                                       List<FeatureDescriptor> featureTypes,
                                                       Integer distinctCategoryCount,
                                                       Integer histogramBinCount,
                                                       Integer aggregationMaxRecords)
        throws DRCommonException {
        MLOps mlops = configureMLOps(deploymentId, modelId, channelConfig);

        // Applied even when null, unlike the three settings below.
        mlops.setFeatureTypes(featureTypes);

        // Each Integer is applied only when non-null, so otherwise the client keeps its own value.
        if (distinctCategoryCount != null) {
            mlops.setDistinctCategoryCount(distinctCategoryCount);
        }

        if (histogramBinCount != null) {
            mlops.setHistogramBinCount(histogramBinCount);
        }

        if (aggregationMaxRecords != null) {
            mlops.setAggregationMaxRecords(aggregationMaxRecords);
        }

        return mlops;
    }

    /**
     * Sends one deployment-stats record from the driver, covering the whole DataFrame rather than
     * one partition. A null scoringTime is reported as 0. The finally block shuts the client down
     * even when the report throws, and the exception still reaches the caller.
     */
    private static void configureAndReportDeploymentStats(String deploymentId,
                                                          String modelId,
                                                          String channelConfig,
                                                          Long predictionsToReport,
                                                          Double scoringTime,
                                                          String batchName) throws DRCommonException {
        MLOps mlops = configureMLOps(deploymentId, modelId, channelConfig);
        mlops.init();
        try {
            MLOpsDeploymentStats mlOpsDeploymentStats = new MLOpsDeploymentStats()
                .setPredictionTimeMs(scoringTime != null ? scoringTime : 0)
                .setNumPredictions(predictionsToReport)
                .setBatchId(batchName);
            mlops.reportDeploymentStats(mlOpsDeploymentStats);
        } finally {
            mlops.shutdown();
        }
    }

    /**
     * Report prediction stats into the DorraLin MLOps service.
     *
     * Uses mapPartitions to report the data.
     *
     * Prediction columns in Dataframe must all be of type double.
     *
     * Individual rows in partition are bundle into MLOpsPredictionsData and reported to MLOps Agent.
     * When all rows are reported, the Java MLOps SDK is closed.
     *
     * @param data      the data to report
     *
     * @throws DRCommonException        on any exception
     */
    public static void reportPredictions(MLOpsSparkPredictionsData data) throws DRCommonException {

        // Runs on the driver before any job, so schema errors reach the caller at once as
        // DRCommonException.
        boolean hasAssocId =
            checkDataframe(data.getDataFrame(), data.getPredictionColumnNames(), data.getAssociationIdColumnName());
        // Exactly one prediction column means regression; with two or more, each column holds the
        // value for one class.
        boolean isRegression = data.getPredictionColumnNames().size() == 1;

        String deploymentId = data.getDeploymentId();
        String modelId = data.getModelId();
        String channelConfig = data.getChannelConfig();

        String batchName = data.getBatchName();

        int groupSize = data.getGroupSize();
        List<String> predictionColumnNames = data.getPredictionColumnNames();
        String associationIdColumnName = data.getAssociationIdColumnName();

        boolean skipDriftTracking = data.getSkipDriftTracking();
        boolean skipAccuracyTracking = data.getSkipAccuracyTracking();

        StructType featureSchema = data.getDataFrame().schema();
        // Positions in this list match Row positions, so row.get(position) below pairs each value
        // with its column name.
        List<String> fieldNames = Arrays.asList(featureSchema.fieldNames());

        // Defaults to the row count, which is a Spark action over the whole DataFrame; a non-null
        // predictionsServiced replaces it.
        long predictionsToReport = data.getDataFrame().count();
        if (data.getPredictionsServiced() != null) {
            predictionsToReport = data.getPredictionsServiced();
        }

        logger.info("isRegression: " + isRegression);
        logger.info("predictionColName.size: " + data.getPredictionColumnNames().size());
        logger.info("predictionColName: " + data.getPredictionColumnNames());
        logger.info("assocIdColName: " + data.getAssociationIdColumnName());
        logger.info("hasAssocId: " + hasAssocId);

        // Sent once, from the driver, and only when drift tracking is not skipped.
        if (!skipDriftTracking) {
            configureAndReportDeploymentStats(deploymentId, modelId, channelConfig, predictionsToReport,
                data.getScoringTime(), batchName);
        }

        // The function is lazy and runs only when outputDf.count() is called at the end. Spark
        // serializes the captured locals above to the executors.
        Dataset<Integer> outputDf = data.getDataFrame().mapPartitions(
            (MapPartitionsFunction<Row, Integer>) it -> {
                Logger taskLogger = LoggerFactory.getLogger(com.dorralin.mlops_spark_utils.MLOpsReporting.class);
                int partId = TaskContext.getPartitionId();
                taskLogger.info("Inside map iter: " + partId);
                // Each partition configures and inits its own MLOps and shuts it down when the
                // task completes.
                MLOps mlopsTask = configureMLOps(deploymentId, modelId, channelConfig).init();
                // Spark fires task completion listeners whether the task succeeds or fails. The
                // client therefore stays open for every group below and is closed either way.
                TaskContext.get().addTaskCompletionListener((TaskCompletionListener) t -> mlopsTask.shutdown());
                // The whole partition is read into memory as lists of at most groupSize rows
                // before any report is sent.
                List<List<Row>> groupedCollection = groupIteratorByGroupSize(groupSize, it);

                for(List<Row> rowList : groupedCollection) {
                    // Create all the lists that are used to report data to MLOps.
                    // We create a single list per feature and report those
                    // together in a ArrayList<Object> to the Report API.
                    Map<String, List<Object>> reportedFeaturesRow = new HashMap<>();

                    // Prediction values for Regression
                    List<Double> regressionPredictionList = new ArrayList<>();

                    // Prediction values for Classification. This is a list of list since a single prediction could
                    // have prediction values for multiple classes.
                    List<List<?>> classificationPrediction = new ArrayList<>();

                    // Association ID list
                    List<String> assocIdList = new ArrayList<>();

                    // Stays null for regression; only the classification branch sets it.
                    List<String> classNames = null;

                    // Initialize the feature lists based on the schema
                    for (String field : fieldNames) {
                        // Every column that is neither a prediction nor the association id gets
                        // its own value list, so the feature lookup below always finds a list for
                        // such columns.
                        if (!predictionColumnNames.contains(field) && !field.equals(associationIdColumnName)) {
                            reportedFeaturesRow.put(field, new ArrayList<>());
                        }
                    }

                    // Read group of predictions in memory
                    for (Row row : rowList) {
                        // Holds one slot per prediction column, filled with null first, so values
                        // are placed by their index in predictionColumnNames whatever the
                        // DataFrame order. Example: names [p_B, p_A] with columns (f1, p_A, p_B)
                        // give [value of p_B, value of p_A].
                        List<Double> predictionList = new ArrayList<>(Collections.nCopies(predictionColumnNames.size(), null));
                        // Split the row into association id, prediction and feature values
                        for (int position = 0; position < fieldNames.size(); position++) {
                            String fieldName = fieldNames.get(position);
                            if (hasAssocId && fieldName.equals(associationIdColumnName)) {
                                // Association ids are sent as strings through toString; a null
                                // cell in that column throws here and fails the task.
                                assocIdList.add(row.get(position).toString());
                            } else if (predictionColumnNames.contains(fieldName)) {
                                // The cast holds because checkDataframe required DoubleType; a
                                // null cell stays null in its slot.
                                predictionList.set(predictionColumnNames.indexOf(fieldName), (Double) row.get(position));
                            } else {
                                reportedFeaturesRow.get(fieldName).add(row.get(position));
                            }
                        }

                        if (isRegression) {
                            // With one prediction column this appends exactly one value, so the
                            // list stays flat with one entry per row.
                            regressionPredictionList.addAll(predictionList);
                        } else {
                            classificationPrediction.add(predictionList);
                            // Every occurrence of target_ and _PREDICTION is removed from each
                            // column name; for example, target_yes_PREDICTION becomes yes. The
                            // result is the same for every row.
                            classNames = predictionColumnNames.stream()
                                .map(s -> s.replace("target_", ""))
                                .map(s -> s.replace("_PREDICTION", ""))
                                .collect(Collectors.toList());
                        }
                    }

                    // Only DRCommonException is caught. A failed group is logged and the loop
                    // moves on, so one failure does not stop the rest of the partition.
                    try {
                        MLOpsPredictionsData predictionData = new MLOpsPredictionsData()
                            .setFeatures(reportedFeaturesRow)
                            .setPredictions(isRegression ? regressionPredictionList : classificationPrediction)
                            .setAssociationIds(assocIdList)
                            .setClassNames(classNames)
                            .setBatchId(batchName)
                            .setSkipDriftTracking(skipDriftTracking)
                            .setSkipAccuracyTracking(skipAccuracyTracking);

                        mlopsTask.reportPredictionsData(predictionData);
                    } catch (DRCommonException e) {
                        taskLogger.error("Fail to report MLOps metric: " + e.getMessage());
                    }
                }
                // Each partition yields one value, its group count; an empty partition yields 0.
                return Collections.singletonList(groupedCollection.size()).iterator();
            },
            Encoders.INT());

        // count() is the action that runs the job. Each partition emits one element, so the logged
        // number is the partition count, not a row or group count.
        logger.info("Done running mapPartitions count: " + outputDf.count());
    }

    /**
     * Report the aggregated prediction statistics.
     *
     * Computes the aggregated statistics in mapPartitions and reports.
     *
     * Prediction columns in Dataframe must all be of type double.
     *
     * Individual rows in partition are changed to the columnar format and reported to MLOps.
     *
     * @param data      the data to report
     *
     * @throws DRCommonException        on any exception
     */
    public static void reportAggregatedStats(MLOpsSparkAggregatePredictionsData data) throws DRCommonException {
        // Request values are copied into locals so the partition lambda captures these rather than
        // the request object.
        Dataset<Row> dataFrame = data.getDataFrame();
        Double scoringTime = data.getScoringTime();
        List<String> predictionColumnNames = data.getPredictionColumnNames();
        Integer predictionsServiced = data.getPredictionsServiced();
        String deploymentId = data.getDeploymentId();
        String modelId = data.getModelId();
        String batchName = data.getBatchName();
        String channelConfig = data.getChannelConfig();
        List<FeatureDescriptor> featureTypes = data.getFeatureTypes();
        Integer distinctCategoryCount = data.getDistinctCategoryCount();
        Integer histogramBinCount = data.getHistogramBinCount();
        Integer aggregationMaxRecords = data.getAggregationMaxRecords();
        int groupSize = data.getGroupSize();

        // Use group size to set how many rows we give at a time to the aggregator.

        checkDataframe(dataFrame, predictionColumnNames, null);

        // No association id is excluded on this path, so every non-prediction column, including
        // any id column, is treated as a feature.
        StructType featureSchema = dataFrame.schema();
        List<String> fieldNames = Arrays.asList(featureSchema.fieldNames());

        boolean isRegression = predictionColumnNames.size() == 1;

        // Same default as reportPredictions: the row count, unless predictionsServiced is set.
        long predictionsToReport = predictionsServiced != null ? predictionsServiced : dataFrame.count();

        logger.info("isRegression: " + isRegression);
        logger.info("predictionColName.size: " + predictionColumnNames.size());
        logger.info("predictionColName: " + predictionColumnNames);

        // Always sent on this path; there is no skip flag here.
        configureAndReportDeploymentStats(deploymentId, modelId, channelConfig, predictionsToReport, scoringTime,
            batchName);

        Dataset<Integer> outputDf = dataFrame.mapPartitions(
            (MapPartitionsFunction<Row, Integer>) it -> {
                Logger taskLogger = LoggerFactory.getLogger(com.dorralin.mlops_spark_utils.MLOpsReporting.class);
                int partId = TaskContext.getPartitionId();
                taskLogger.info("Report aggregated stats inside map iter: " + partId);
                // aggregationMaxRecords reaches only the client. featureTypes, histogramBinCount
                // and distinctCategoryCount also go to the aggregator below.
                MLOps mlopsTask = configureMLOpsWithAggregation(deploymentId,
                    modelId,
                    channelConfig,
                    featureTypes,
                    distinctCategoryCount,
                    histogramBinCount,
                    aggregationMaxRecords).init();
                // One aggregator per partition collects every group and is reported once after the
                // loop, so each partition sends one aggregate rather than one per group.
                StatsAggregator statsAggregator = new StatsAggregator();
                TaskContext.get().addTaskCompletionListener((TaskCompletionListener) t -> mlopsTask.shutdown());
                List<List<Row>> groupedCollection = groupIteratorByGroupSize(groupSize, it);

                for (List<Row> rowList : groupedCollection) {

                    // Create all the lists that are used to report data to MLOps.
                    // We create a single list per feature and report those
                    // together in a ArrayList<Object> to the Report API.
                    Map<String, List<Object>> featureDataMap = new HashMap<>();

                    // Prediction values for Regression
                    List<Double> regressionPredictionList = new ArrayList<>();

                    // Prediction values for Classification. This is a list of list since a single prediction could
                    // have prediction values for multiple classes.
                    List<List<?>> classificationPrediction = new ArrayList<>();

                    // Starts as an empty list rather than null, and stays empty for regression
                    // when it is passed to the conversion below.
                    List<String> classNames = new ArrayList<>();

                    // Initialize the feature lists based on the schema
                    fieldNames.forEach(
                        field -> {
                            if (!predictionColumnNames.contains(field)) {
                                featureDataMap.put(field, new ArrayList<>());
                            }
                        }
                    );

                    // Read group of predictions in memory
                    for (Row row : rowList) {
                        List<Double> predictionList = new ArrayList<>(Collections.nCopies(predictionColumnNames.size(), null));

                        // Split the row into prediction and feature values
                        for (int position = 0; position < fieldNames.size(); position++) {
                            String fieldName = fieldNames.get(position);
                            if (predictionColumnNames.contains(fieldName)) {
                                predictionList.set(predictionColumnNames.indexOf(fieldName), (Double) row.get(position));
                            } else {
                                featureDataMap.get(fieldName).add(row.get(position));
                            }
                        }
                        if (isRegression) {
                            regressionPredictionList.addAll(predictionList);
                        } else {
                            classificationPrediction.add(predictionList);
                            // Same name stripping as in reportPredictions.
                            classNames = predictionColumnNames.stream()
                                .map(s -> s.replace("target_", ""))
                                .map(s -> s.replace("_PREDICTION", ""))
                                .collect(Collectors.toList());
                        }
                    }

                    taskLogger.info("-------------------------------");
                    taskLogger.info("regressionPredictionList.size: " + regressionPredictionList.size());
                    taskLogger.info("classificationPredictionList.size: " + classificationPrediction.size());
                    taskLogger.info("reportedFeatures.size: " + featureDataMap.size());
                    taskLogger.info("partId: " + TaskContext.getPartitionId() + ", size: " + rowList.size());
                    taskLogger.info("--------------------------------");

                    // The per-row predictions are reshaped with the class names into named value
                    // lists for the aggregator. They are flat for regression and one list per row
                    // for classification.
                    Map<String, List<Double>> predictionsMap =
                        StatsAggregationUtils.convertPredictionsForAggregation(
                            isRegression ? regressionPredictionList :
                                classificationPrediction,
                            classNames);

                    // histogramBinCount and distinctCategoryCount may be null here, exactly as
                    // they came from the request.
                    statsAggregator.aggregate(
                        featureDataMap,
                        featureTypes,
                        predictionsMap,
                        histogramBinCount,
                        distinctCategoryCount);
                }

                // Aggregated stats are sent from the same task that holds the aggregator.
                mlopsTask.reportAggregatedStats(statsAggregator,
                    deploymentId,
                    modelId,
                    batchName);

                // One element per partition: its group count.
                return Collections.singletonList(groupedCollection.size()).iterator();
            },
            Encoders.INT()
        );
        // Spark needs an action to run the mapPartitions, so the result is counted and logged.
        long count = outputDf.count();
        // The logged count equals the number of partitions, since each emits one element.
        logger.info("Done running mapPartitions count: " + count);
    }

    /**
     * Report actuals into the DorraLin MLOps service.
     *
     * Uses mapPartitions to report the data.
     *
     * @param dataFrame         the data to report
     * @param deploymentID      DorraLin specific ID for Deployment
     * @param modelId           DorraLin specific ID for model
     * @param channelConfig     custom path to channel config
     *
     * @throws DRCommonException        on any exception
     */
    public static void reportActuals(Dataset<Row> dataFrame,
                                     String deploymentID,
                                     String modelId,
                                     String channelConfig)
        throws DRCommonException {

        // Actuals always go out in groups of 500 rows; unlike the prediction paths, the caller
        // cannot change this size.
        int groupSize = 500;

        // Checked on the driver; the resulting flag is captured by the partition code.
        boolean hasActOn = checkActualsDataframe(dataFrame);

        Dataset<Integer> outputDf = dataFrame.mapPartitions(
            (MapPartitionsFunction<Row, Integer>) it -> {
                Logger taskLogger = LoggerFactory.getLogger(com.dorralin.mlops_spark_utils.MLOpsReporting.class);
                int partId = TaskContext.getPartitionId();
                taskLogger.info("Scala Actuals Inside map iter: " + partId);
                // No deployment stats are sent for actuals; each partition only inits its own
                // client and ties its shutdown to task completion.
                MLOps mlops = configureMLOps(deploymentID, modelId, channelConfig).init();
                TaskContext.get().addTaskCompletionListener((TaskCompletionListener) t -> mlops.shutdown());

                List<List<Row>> groupedCollection = groupIteratorByGroupSize(groupSize, it);

                for (List<Row> rowList : groupedCollection) {
                    List<Map<String, Object>> actualsList = new ArrayList<>();

                    for (Row row : rowList) {
                        // Without a wasActedOn column, every actual is reported as not acted on.
                        boolean actOnValue = hasActOn ? (boolean) row.getAs("wasActedOn") : false;

                        // associationId and timestamp are turned into strings, and actualValue is
                        // passed with whatever type its column holds. A null in either string
                        // column throws on toString.
                        Map<String, Object> actualMap = MLOps.getActualMap(
                            row.getAs("associationId").toString(),
                            row.getAs("actualValue"),
                            actOnValue,
                            row.getAs("timestamp").toString());
                        actualsList.add(actualMap);
                    }
                    taskLogger.info("-------------------------------");
                    taskLogger.info("actualsList.size: " + actualsList.size());
                    taskLogger.info("partId: " + TaskContext.getPartitionId() + ", size: " + rowList.size());
                    taskLogger.info("--------------------------------");

                    taskLogger.info("calling mlops.reportActuals");
                    // No catch here, so a reporting failure leaves the task and fails it.
                    // reportPredictions, in contrast, logs the failure and continues.
                    mlops.reportActuals(actualsList);
                }
                return Collections.singletonList(groupedCollection.size()).iterator();
            },
            Encoders.INT());

        // Spark needs an action to run the mapPartitions, so the result is counted and logged.
        long count = outputDf.count();
        logger.info("Done running mapPartitions count: " + count);
    }

    /**
     * Reads the whole iterator into consecutive lists of groupSize rows, keeping row order; no
     * list is ever empty. Example: 25 rows with groupSize 10 give lists of 10, 10 and 5, and no
     * rows give an empty result. After each add the size is at least 1, so a groupSize of zero or
     * less never matches and all rows end up in one list.
     */
    private static List<List<Row>> groupIteratorByGroupSize(int groupSize, Iterator<Row> it) {
        List<List<Row>> groupedCollection = new ArrayList<>();

        List<Row> currentList = new ArrayList<>();
        while(it.hasNext()) {
            currentList.add(it.next());
            if (currentList.size() == groupSize) {
                groupedCollection.add(currentList);
                currentList = new ArrayList<>();
            }
        }
        // Adds the trailing partial group; skipped when the rows divided evenly or there were
        // none.
        if (currentList.size() > 0) {
            groupedCollection.add(currentList);
        }
        return groupedCollection;
    }
}
