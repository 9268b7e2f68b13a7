package com.dorralin.mlops_spark_utils;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.stats.FeatureDescriptor;

import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/// This class provides utilities to make it easier for a Spark client to use the MLOps client library.
public class MLOpsSparkUtils {

  /// Report predictions data for a given deployment id / model id
  /// @param parameters - Input prediction data from the model scoring
  /// @throws DRCommonException - exception that may be thrown
  public static void reportPredictions(MLOpsSparkPredictionsData parameters) throws DRCommonException {
    // This passes the prepared parameters object through unchanged. Any validation and sending
    // happen in MLOpsReporting.
    MLOpsReporting.reportPredictions(parameters);
  }

  /// Report aggregated predictions data for a given deployment id / model id
  /// @param parameters - Input prediction data from the model scoring
  /// @throws DRCommonException - exception that may be thrown
  public static void reportAggregatedPredictions(MLOpsSparkAggregatePredictionsData parameters) throws DRCommonException {
    // This goes to the aggregated statistics path rather than the raw predictions path used by
    // reportPredictions.
    MLOpsReporting.reportAggregatedStats(parameters);
  }

  /// @param df                       Spark Dataframe containing data to report [Required]
  /// @param deploymentId             DorraLin deployment ID for which to report the data [Required]
  /// @param modelId                  ID of the model that scored the data in df [Required]
  /// @param channelConfig            Channel-specific parameters [May be null if training]
  /// @param scoringTime              Amount of time in millis it took to run scoring for this dataset [May be null]
  /// @param predictionColumnNames    String array List of column name(s) containing prediction data [Required if training]
  /// @param assocIdColName           Name of the column containing association id data [Required]
  /// @param predictionsServiced      approximate number of predictions serviced by overall model scoring [Optional]
  /// @deprecated - (All parameters are passed in handled by overloads below)
  @Deprecated
  public static void reportPredictions(Dataset<Row> df, String deploymentId, String modelId, String channelConfig, Double scoringTime,
      String[] predictionColumnNames, String assocIdColName, Integer predictionsServiced) throws DRCommonException {
    // This chain does the same as the List-based eight-argument overload below, except that the
    // column names are wrapped by setPredictionColumnNames(String[]).
    MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(df)
      .setDeploymentId(deploymentId).setModelId(modelId).setChannelConfig(channelConfig)
      .setScoringTime(scoringTime).setPredictionColumnNames(predictionColumnNames)
      .setAssociationIdColumnName(assocIdColName).setPredictionsServiced(predictionsServiced);
    MLOpsReporting.reportPredictions(parameters);
  }

  /**
   * @param df Spark Dataframe containing data to report [Required]
   * @param deploymentId    DorraLin deployment ID for which to report the data [Required]
   * @param modelId         ID of the model that scored the data in df [Required]
   * @param channelConfig   Channel-specific parameters [May be null if training]
   * @param scoringTime     Amount of time in millis it took to run scoring for this dataset [May be null]
   * @param predictionColumnNames String array List of column name(s) containing prediction data [Required if training]
   * @param assocIdColName  Name of the column containing association id data [Required]
   */
  public static void reportPredictions(Dataset<Row> df, String deploymentId, String modelId, String channelConfig, Double scoringTime,
      String[] predictionColumnNames, String assocIdColName) throws DRCommonException {
    // A call with null for both predictionColumnNames and assocIdColName is ambiguous among the
    // array, List, String and Integer overloads. Callers must cast the null to pick one.
    MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(df)
      .setDeploymentId(deploymentId).setModelId(modelId).setChannelConfig(channelConfig)
      .setScoringTime(scoringTime).setPredictionColumnNames(predictionColumnNames)
      .setAssociationIdColumnName(assocIdColName);
    MLOpsReporting.reportPredictions(parameters);
  }


    /**
   * @param df Spark Dataframe containing data to report [Required]
   * @param deploymentId    DorraLin deployment ID for which to report the data [Required]
   * @param modelId         ID of the model that scored the data in df [Required]
   * @param channelConfig   Channel-specific parameters [May be null if training]
   * @param scoringTime     Amount of time in millis it took to run scoring for this dataset [May be null]
   * @param predictionColumnNames List of column name(s) containing prediction data [Required if training]
   * @param assocIdColName  Name of the column containing association id data [Required]
   * @param predictionsServiced approx number of predictions serviced by overall model scoring [Optional]
   */
  public static void reportPredictions(Dataset<Row> df, String deploymentId, String modelId, String channelConfig, Double scoringTime,
      List<String> predictionColumnNames, String assocIdColName, Integer predictionsServiced) throws DRCommonException {
    // A null predictionColumnNames here goes straight to the data object, whereas the String[]
    // overloads turn a null array into a NullPointerException.
    MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(df)
      .setDeploymentId(deploymentId).setModelId(modelId).setChannelConfig(channelConfig)
      .setScoringTime(scoringTime).setPredictionColumnNames(predictionColumnNames)
      .setAssociationIdColumnName(assocIdColName).setPredictionsServiced(predictionsServiced);
    MLOpsReporting.reportPredictions(parameters);
  }

  /**
   * @param df Spark Dataframe containing data to report [Required]
   * @param deploymentId    DorraLin deployment ID for which to report the data [Required]
   * @param modelId         ID of the model that scored the data in df [Required]
   * @param channelConfig   Channel-specific parameters [May be null if training]
   * @param scoringTime     Amount of time in millis it took to run scoring for this dataset [May be null]
   * @param predictionColumnNames List of column name(s) containing prediction data [Required if training]
   * @param assocIdColName  Name of the column containing association id data [Required]
   */
  public static void reportPredictions(Dataset<Row> df, String deploymentId, String modelId, String channelConfig, Double scoringTime,
    List<String> predictionColumnNames, String assocIdColName) throws DRCommonException {
    MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(df)
      .setDeploymentId(deploymentId).setModelId(modelId).setChannelConfig(channelConfig)
      .setScoringTime(scoringTime).setPredictionColumnNames(predictionColumnNames)
      .setAssociationIdColumnName(assocIdColName);
    MLOpsReporting.reportPredictions(parameters);
  }

  /**
   * @param df Spark Dataframe containing data to report [Required]
   * @param deploymentId    DorraLin deployment ID for which to report the data [Required]
   * @param modelId         ID of the model that scored the data in df [Required]
   * @param channelConfig   Channel-specific parameters [May be null if training]
   * @param scoringTime     Amount of time in millis it took to run scoring for this dataset [May be null]
   * @param predictionColumnNames String array List of column name(s) containing prediction data [Required if training]
   * @param predictionsServiced approx number of predictions serviced by overall model scoring [Optional]
   */
  public static void reportPredictions(Dataset<Row> df, String deploymentId, String modelId, String channelConfig, Double scoringTime,
      String[] predictionColumnNames, Integer predictionsServiced) throws DRCommonException {
    // This overload never sets an association id column. The Integer last parameter is what tells
    // it apart from the String assocIdColName overload with the same array type.
    MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(df)
      .setDeploymentId(deploymentId).setModelId(modelId).setChannelConfig(channelConfig)
      .setScoringTime(scoringTime).setPredictionColumnNames(predictionColumnNames)
      .setPredictionsServiced(predictionsServiced);
    MLOpsReporting.reportPredictions(parameters);
  }

  /**
   * @param df Spark Dataframe containing data to report [Required]
   * @param deploymentId    DorraLin deployment ID for which to report the data [Required]
   * @param modelId         ID of the model that scored the data in df [Required]
   * @param channelConfig   Channel-specific parameters [May be null if training]
   * @param scoringTime     Amount of time in millis it took to run scoring for this dataset [May be null]
   * @param predictionColumnNames String array List of column name(s) containing prediction data [Required if training]
   */
  public static void reportPredictions(Dataset<Row> df, String deploymentId, String modelId, String channelConfig, Double scoringTime,
      String[] predictionColumnNames) throws DRCommonException {
    // Only the basic fields are set here. The association id and predictionsServiced stay at
    // whatever defaults MLOpsSparkPredictionsData has.
    MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(df)
      .setDeploymentId(deploymentId).setModelId(modelId).setChannelConfig(channelConfig)
      .setScoringTime(scoringTime).setPredictionColumnNames(predictionColumnNames);
    MLOpsReporting.reportPredictions(parameters);
  }

  /**
   * @param df Spark Dataframe containing data to report [Required]
   * @param deploymentId    DorraLin deployment ID for which to report the data [Required]
   * @param modelId         ID of the model that scored the data in df [Required]
   * @param channelConfig   Channel-specific parameters [May be null if training]
   * @param scoringTime     Amount of time in millis it took to run scoring for this dataset [May be null]
   * @param predictionColumnNames List of column name(s) containing prediction data [Required if training]
   * @param predictionsServiced approx number of predictions serviced by overall model scoring [Optional]
   */
  public static void reportPredictions(Dataset<Row> df, String deploymentId, String modelId, String channelConfig, Double scoringTime,
      List<String> predictionColumnNames, Integer predictionsServiced) throws DRCommonException {
    MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(df)
      .setDeploymentId(deploymentId).setModelId(modelId).setChannelConfig(channelConfig)
      .setScoringTime(scoringTime).setPredictionColumnNames(predictionColumnNames)
      .setPredictionsServiced(predictionsServiced);
    MLOpsReporting.reportPredictions(parameters);
  }

  /**
   * @param df Spark Dataframe containing data to report [Required]
   * @param deploymentId    DorraLin deployment ID for which to report the data [Required]
   * @param modelId         ID of the model that scored the data in df [Required]
   * @param channelConfig   Channel-specific parameters [May be null if training]
   * @param scoringTime     Amount of time in millis it took to run scoring for this dataset [May be null]
   * @param predictionColumnNames List of column name(s) containing prediction data [Required if training]
   */
  public static void reportPredictions(Dataset<Row> df, String deploymentId, String modelId, String channelConfig, Double scoringTime,
                                      List<String> predictionColumnNames) throws DRCommonException {
    // This is the List form of the six-argument array overload above. Passing null for the last
    // argument makes the call ambiguous between the two.
    MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(df)
      .setDeploymentId(deploymentId).setModelId(modelId).setChannelConfig(channelConfig)
      .setScoringTime(scoringTime).setPredictionColumnNames(predictionColumnNames);
    MLOpsReporting.reportPredictions(parameters);
  }

  /**
   * Top level parameters definition, used by other params types.
   *
   * Common parameters that can be set
   *   dataFrame - dataset used for data prediction
   *   modelId - ID of the model that scored the data in dataFrame
   *   deploymentId - DorraLin deployment ID for which to report the data
   *   batchName -  Optional batch name to associate with this reporting
   *   channelConfig  Channel-specific parameters [e.g. name of column designating association id, etc]
   *   predictionsServiced Optional: approximate number of predictions serviced by overall model scoring
   *   scoringTime Amount of time in millis it took to run scoring for this dataset [May be null]
   *   predictionColumnNames List of column name(s) containing prediction data [Required if training]
   *   groupSize maximum number of elements to aggregate before sending
   */
  public static class PredictionsDataParameters {
    protected Dataset<Row> dataFrame;
    protected Double scoringTime;
    protected List<String> predictionColumnNames;
    protected String assocIdColName;
    protected Integer predictionsServiced;
    protected String deploymentId;
    protected String modelId;
    protected String batchName;
    protected String channelConfig;
    protected int groupSize;

    /**
     * All values are read from the builder once, here. Changing the builder's scalar fields after
     * build() does not affect this object, but the predictionColumnNames list is shared with the
     * builder.
     */
    public PredictionsDataParameters(Builder<?> builder) {
      dataFrame = builder.dataFrame;
      scoringTime = builder.scoringTime;
      predictionColumnNames = builder.predictionColumnNames;
      predictionsServiced = builder.predictionsServiced;
      deploymentId = builder.deploymentID;
      modelId = builder.modelId;
      channelConfig = builder.channelConfig;
      groupSize = builder.groupSize;
      assocIdColName = builder.assocIdColName;
      batchName = builder.batchName;
    }

    /**
     * This is a self-typed builder. Each setter returns T through getThisPointer(), so a chain
     * such as new RawPredictionDataParameters.Builder().setModelId(m).skipDriftTracking(true)
     * keeps the subclass type and can still reach subclass setters.
     */
    public static abstract class Builder<T extends Builder<T>> {
      protected Dataset<Row> dataFrame;
      protected Double scoringTime;
      protected List<String> predictionColumnNames;
      protected String assocIdColName;
      protected Integer predictionsServiced;
      protected String deploymentID;
      protected String modelId;
      protected String channelConfig;
      /**
       * Parameters built without setGroupSize carry 10000. Because the field is a primitive int,
       * groupSize is never null downstream.
       */
      protected int groupSize = 10000;
      protected String batchName;

      /**
       * Every concrete builder must return itself here. Returning any other object would send the
       * next chained setter to a different builder.
       */
      abstract public T getThisPointer();

      public T setModelId(String modelId) {
        this.modelId = modelId;
        return getThisPointer();
      }

      public T setDeploymentID(String deploymentID) {
        this.deploymentID = deploymentID;
        return getThisPointer();
      }

      public T setBatchName(String batchName) {
        this.batchName = batchName;
        return getThisPointer();
      }

      public T setChannelConfig(String channelConfig) {
        this.channelConfig = channelConfig;
        return getThisPointer();
      }

      public T setDataFrame(Dataset<Row> dataFrame) {
        this.dataFrame = dataFrame;
        return getThisPointer();
      }

      public T setPredictionsServiced(Integer predictionsServiced) {
        this.predictionsServiced = predictionsServiced;
        return getThisPointer();
      }

      public T setScoringTime(Double scoringTime) {
        this.scoringTime = scoringTime;
        return getThisPointer();
      }

      public T setPredictionColumnNames(String[] predictionColumnNames) {
        // Arrays.asList wraps the caller's array without copying it, so later writes to that array
        // show up in this list. The list is fixed-size, and a null array throws
        // NullPointerException here, unlike the List overload, which stores null as is.
        this.predictionColumnNames = Arrays.asList(predictionColumnNames);
        return getThisPointer();
      }

      public T setPredictionColumnNames(List<String> predictionColumnNames) {
        // The list is kept by reference, not copied. If the caller changes it before build() and
        // report(), the changed contents are what get reported.
        this.predictionColumnNames = predictionColumnNames;
        return getThisPointer();
      }

      @Deprecated
      public T setTargetColumnNames(String[] predictionColumnNames) {
        this.predictionColumnNames = Arrays.asList(predictionColumnNames);
        return getThisPointer();
      }

      @Deprecated
      public T setTargetColumnNames(List<String> predictionColumnNames) {
        this.predictionColumnNames = predictionColumnNames;
        return getThisPointer();
      }

      /**
       * The value is not checked here, so zero or a negative size is passed on unchanged to the
       * data object at report time.
       */
      public T setGroupSize(int groupSize) {
          this.groupSize = groupSize;
          return getThisPointer();
      }

      public T setAssociationIdColumnName(String assocIdColName) {
          this.assocIdColName = assocIdColName;
          return getThisPointer();
      }

      /**
       * This base build() yields only the common fields. Subclass builders override it with a
       * narrower return type so that their extra fields are also copied.
       */
      public PredictionsDataParameters build() {
        return new PredictionsDataParameters(this);
      }
    }
  }

  /**
   * All the parameters common to all prediction data based reporting
   */
  public static class RawPredictionDataParameters extends PredictionsDataParameters {
      private boolean skipDriftTracking;
      private boolean skipAccuracyTracking;

      /**
       * Builder for parameters.
       *
       * Additional parameters that can be set at this level
       *   skipDriftTracking - whether drift tracking is skipped for this set of predictions
       *   skipAccuracyTracking - whether accuracy tracking is skipped for this set of predictions
       *
       * Inherited parameters
       *   dataFrame - dataset used for data prediction
       *   modelId - ID of the model that scored the data in dataFrame
       *   deploymentId - DorraLin deployment ID for which to report the data
       *   batchName -  Optional batch name to associate with this reporting
       *   channelConfig  Channel-specific parameters [e.g. name of column designating association id, etc]
       *   predictionsServiced Optional: approximate number of predictions serviced by overall model scoring
       *   scoringTime Amount of time in millis it took to run scoring for this dataset [May be null]
       *   predictionColumnNames List of column name(s) containing prediction data [Required if training]
      *    groupSize maximum number of elements to aggregate before sending
       */
      public static class Builder extends PredictionsDataParameters.Builder<Builder> {
          /**
           * Both tracking kinds are on unless the caller asks to skip them.
           */
          private boolean skipDriftTracking = false;
          private boolean skipAccuracyTracking = false;

          @Override
          public Builder getThisPointer() {
              return this;
          }

          public Builder skipDriftTracking(boolean skipDriftTracking) {
              this.skipDriftTracking = skipDriftTracking;
              return getThisPointer();
          }

          public Builder skipAccuracyTracking(boolean skipAccuracyTracking) {
              this.skipAccuracyTracking = skipAccuracyTracking;
              return getThisPointer();
          }

          /**
           * Build the parameter object from the set fields
           * @return the built parameters
           */
          @Override
          public RawPredictionDataParameters build() {
              return new RawPredictionDataParameters(this);
          }

      }

      /**
       * Everything else is copied by super(builder). Only the two skip flags belong to this level.
       */
      public RawPredictionDataParameters(Builder builder) {
          super(builder);
          this.skipDriftTracking = builder.skipDriftTracking;
          this.skipAccuracyTracking = builder.skipAccuracyTracking;
      }

      /**
       * Each call builds a new MLOpsSparkPredictionsData from the stored fields. Calling report()
       * twice therefore reports the same data twice.
       */
      public void report() throws DRCommonException {
          // Unlike the static overloads, this passes groupSize and both skip flags, so the
          // builder's 10000 default applies even when setGroupSize was never called.
          MLOpsSparkPredictionsData parameters = new MLOpsSparkPredictionsData().setDataFrame(dataFrame)
                .setDeploymentId(this.deploymentId).setModelId(this.modelId).setBatchName(batchName).setChannelConfig(this.channelConfig)
                .setScoringTime(this.scoringTime).setPredictionColumnNames(this.predictionColumnNames)
                .setAssociationIdColumnName(this.assocIdColName)
                .setPredictionsServiced(this.predictionsServiced).setGroupSize(this.groupSize)
                .setSkipDriftTracking(this.skipDriftTracking).setSkipAccuracyTracking(this.skipAccuracyTracking)
                .setBatchName(batchName);
          MLOpsReporting.reportPredictions(parameters);
      }
  }


  /// Report actuals data for a given deployment id / model id
  /// @param deploymentId    DorraLin deployment ID for which to report the data
  /// @param modelId         ID of the model that scored the data in df
  /// @param df Spark Dataframe containing actuals data to report [Required]
  /// @param channelConfig   Channel-specific parameters
  /// @throws DRCommonException - exception that may be thrown
  public static void reportActuals(Dataset<Row> df, String deploymentId, String modelId, String channelConfig) throws DRCommonException {
    // Actuals go straight to MLOpsReporting with no parameters object and no groupSize.
    MLOpsReporting.reportActuals(df, deploymentId, modelId, channelConfig);
  }

  /**
   * All the parameters needed to specify Prediction Statistics for a model.
   */
  public static class PredictionStatisticsParameters extends PredictionsDataParameters {
    /**
     * These four Integer fields stay null when their setters are not called, and null is passed on
     * to the aggregate data object as is.
     */
    private List<FeatureDescriptor> featureTypes;
    private Integer distinctCategoryCount;
    private Integer histogramBinCount;
    private Integer aggregationMaxRecords;

    /**
     * Builder for parameters.
     *
     * Additional parameters that can be set at this level
     *   * featureTypes - List of input features.
     *   * distinctCategoryCount - maximum number of distinct categorical values to track
     *   * histogramBinCount - number of bins to use when creating histogram of numeric features
     *   * aggregationMaxRecords - maximum number of records to use for aggregation
     *
     * Inherited parameters
     *   dataFrame - dataset used for data prediction
     *   modelId - ID of the model that scored the data in dataFrame
     *   deploymentId - DorraLin deployment ID for which to report the data
     *   batchName -  Optional batch name to associate with this reporting
     *   channelConfig  Channel-specific parameters [e.g. name of column designating association id, etc]
     *   predictionsServiced Optional: approximate number of predictions serviced by overall model scoring
     *   scoringTime Amount of time in millis it took to run scoring for this dataset [May be null]
     *   predictionColumnNames List of column name(s) containing prediction data [Required if training]
     */
    public static class Builder extends PredictionsDataParameters.Builder<Builder> {
      private List<FeatureDescriptor> featureTypes;
      private Integer distinctCategoryCount;
      private Integer histogramBinCount;
      private Integer aggregationMaxRecords;

      @Override
      public Builder getThisPointer() {
        return this;
      }
      /**
       * These setters return this instead of getThisPointer(). The two are the same object for
       * this builder, so chaining behaves the same.
       */
      public Builder setAggregationMaxRecords(Integer aggregationMaxRecords) {
        this.aggregationMaxRecords = aggregationMaxRecords;
        return this;
      }
      public Builder setDistinctCategoryCount(Integer distinctCategoryCount) {
        this.distinctCategoryCount = distinctCategoryCount;
        return this;
      }
      public Builder setHistogramBinCount(Integer histogramBinCount) {
        this.histogramBinCount = histogramBinCount;
        return this;
      }
      public Builder setFeatureTypes(List<FeatureDescriptor> featureTypes) {
        this.featureTypes = featureTypes;
        return this;
      }

      /**
       * Build the parameter object from the set fields
       * @return the built parameters
       */
      @Override
      public PredictionStatisticsParameters build() {
        return new PredictionStatisticsParameters(this);
      }

    }

    /**
     * Only the four statistics fields are added here. The common fields come from super(builder).
     */
    public PredictionStatisticsParameters(Builder builder) {
      super(builder);
      this.featureTypes = builder.featureTypes;
      this.distinctCategoryCount = builder.distinctCategoryCount;
      this.histogramBinCount = builder.histogramBinCount;
      this.aggregationMaxRecords = builder.aggregationMaxRecords;
    }

    /**
     * Statistics go to reportAggregatedStats, not reportPredictions. The feature and histogram
     * settings are only used on this path.
     */
    public void report() throws DRCommonException {
      // groupSize is forwarded here too, so the builder default of 10000 also applies to
      // aggregated reporting.
      MLOpsSparkAggregatePredictionsData parameters = new MLOpsSparkAggregatePredictionsData().setDataFrame(dataFrame)
        .setDeploymentId(this.deploymentId).setModelId(this.modelId).setBatchName(batchName).setChannelConfig(this.channelConfig)
        .setScoringTime(this.scoringTime).setPredictionColumnNames(this.predictionColumnNames)
        .setPredictionsServiced(this.predictionsServiced).setGroupSize(this.groupSize)
        .setFeatureTypes(featureTypes).setDistinctCategoryCount(distinctCategoryCount)
        .setHistogramBinCount(histogramBinCount).setAggregationMaxRecords(aggregationMaxRecords)
        .setBatchName(batchName);
      MLOpsReporting.reportAggregatedStats(parameters);
    }
  }
}
