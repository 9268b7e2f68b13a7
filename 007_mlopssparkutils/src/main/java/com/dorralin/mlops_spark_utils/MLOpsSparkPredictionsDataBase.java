package com.dorralin.mlops_spark_utils;

import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Shared builder fields for Spark prediction reporting. T must be the concrete subclass, because
 * every setter returns this cast to T for chaining.
 */
public abstract class MLOpsSparkPredictionsDataBase<T> {

    private String deploymentId;
    private String modelId;
    private String batchName;
    private String channelConfig;
    private Dataset<Row> dataFrame;
    /**
     * Reported as the prediction time in milliseconds in the deployment stats.
     */
    private Double scoringTime;
    /**
     * One name means regression and more than one means classification. At least one is required
     * at report time.
     */
    private List<String> predictionColumnNames;
    /**
     * Null or empty means no association ids are reported. A non-empty name must match exactly one
     * column.
     */
    private String assocIdColName;
    /**
     * When null, the dataframe row count is reported instead.
     */
    private Integer predictionsServiced;
    /**
     * Rows per group handed to the SDK in one call. Zero or less puts a whole partition into one
     * group.
     */
    private int groupSize = 10000;

    /**
     * @param deploymentId      DorraLin specific ID for Deployment
     *
     * @return the parent class type to enable build pattern.
     */
    public T setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return (T) this;
    }

    /**
     * @return DorraLin specific ID for Deployment
     */
    public String getDeploymentId() {
        return deploymentId;
    }

    /**
     * @param modelId           DorraLin specific ID for model
     *
     * @return the parent class type to enable build pattern.
     */
    public T setModelId(String modelId) {
        this.modelId = modelId;
        return (T) this;
    }

    /**
     * @return DorraLin specific ID for model
     */
    public String getModelId() {
        return modelId;
    }

    /**
     * @param channelConfig     optional - custom path to channel config.
     *
     * @return the parent class type to enable build pattern.
     */
    public T setChannelConfig(String channelConfig) {
        this.channelConfig = channelConfig;
        return (T) this;
    }

    /**
     * @return optional - custom path to channel config.
     */
    public String getChannelConfig() {
        return channelConfig;
    }

    /**
     * @param dataFrame           Dataframe that contains prediction data to be monitored.
     *
     * @return the parent class type to enable build pattern.
     */
    public T setDataFrame(Dataset<Row> dataFrame) {
        this.dataFrame = dataFrame;
        return (T) this;
    }

    /**
     * @return DataFrame  Dataframe that contains prediction data to be monitored.
     */
    public Dataset<Row> getDataFrame() {
        return dataFrame;
    }

    /**
     * @param predictionsServiced optional - overwrite number of predictions (if total is known).
     *                            Will report DataFrame.count() if not set.
     *
     * @return the parent class type to enable build pattern.
     */
    public T setPredictionsServiced(Integer predictionsServiced) {
        this.predictionsServiced = predictionsServiced;
        return (T) this;
    }

    /**
     * @return optional - overwrite number of predictions (if total is known). Will report DataFrame.count() if not set.
     */
    public Integer getPredictionsServiced() {
        return predictionsServiced;
    }

    /**
     * @param scoringTime Time taken to finish the predictions for this dataframe.
     *
     * @return the parent class type to enable build pattern.
     */
    public T setScoringTime(Double scoringTime) {
        this.scoringTime = scoringTime;
        return (T) this;
    }

    /**
     * @return Time taken to finish the predictions for this dataframe.
     */
    public Double getScoringTime() {
        return scoringTime;
    }

    /**
     * @param predictionColumnNames  Array of Prediction column names
     *
     * @return the parent class type to enable build pattern.
     */
    public T setPredictionColumnNames(String[] predictionColumnNames) {
        // Arrays.asList gives a fixed-size list backed by the array, so later writes to the array
        // show up here.
        this.predictionColumnNames = Arrays.asList(predictionColumnNames);
        return (T) this;
    }

    /**
     * @param predictionColumnNames  list of Prediction column names
     *
     * @return the parent class type to enable build pattern.
     */
    public T setPredictionColumnNames(List<String> predictionColumnNames) {
        this.predictionColumnNames = predictionColumnNames;
        return (T) this;
    }

    /**
     * @return list of Prediction column names
     */
    public List<String> getPredictionColumnNames() {
        return predictionColumnNames;
    }

    /**
     * @param groupSize Group size for how many rows are given at a time to the library (default 10k)
     *
     * @return the parent class type to enable build pattern.
     */
    public T setGroupSize(int groupSize) {
        this.groupSize = groupSize;
        return (T) this;
    }

    /**
     * @return the group size
     */
    public int getGroupSize() {
        return groupSize;
    }

    /**
     * @param assocIdColName optional - The column name of the association id field.
     *
     * @return the parent class type to enable build pattern.
     */
    public T setAssociationIdColumnName(String assocIdColName) {
        this.assocIdColName = assocIdColName;
        return (T) this;
    }

    /**
     * @return The column name of the association id field.
     */
    public String getAssociationIdColumnName() {
        return assocIdColName;
    }

    /**
     * @param batchName optional - batch name reported with the data
     *
     * @return the parent class type to enable build pattern.
     */
    public T setBatchName(String batchName) {
        this.batchName = batchName;
        return (T) this;
    }

    /**
     * @return batch name reported with the data
     */
    public String getBatchName() {
        return batchName;
    }

}
