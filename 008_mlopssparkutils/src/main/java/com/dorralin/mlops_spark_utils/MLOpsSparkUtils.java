/*
 * Provides a Java entry point for reporting Spark prediction data, actuals and prediction
 * statistics by forwarding to Scala functions in MLOpsSparkUtilsScala. Every reportPredictions
 * overload fills a RawPredictionDataParameters.Builder from its arguments, builds it and calls
 * report. A self-typed builder hierarchy rooted in PredictionsDataParameters.Builder collects the
 * shared fields, and each concrete parameters class copies them at build time. The report methods
 * turn nullable Java values into Scala Option arguments, so a value that is never set arrives as
 * None. Statistics have no static wrapper here: callers build PredictionStatisticsParameters
 * themselves and call report.
 */
package com.dorralin.mlops_spark_utils;

import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops_spark_utils_scala.MLOpsSparkUtilsScala;

import java.util.HashMap;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Option;

/**
 * MLOpsSparkUtils
 *
 *  This class contains several static methods to report predictions, actuals, and statistics to DorraLin MLOps
  */
public class MLOpsSparkUtils {


    /**
     * Report predictions to DorraLin MLOps
     *
     * Use this method to send the prediction
     * @param dataFrame
     * @param deploymentID
     * @param modelId
     * @param channelConfig
     * @param scoringTime
     * @param targetColumnNames
     * @param assocIdColName
     * @param predictionsServiced
     */
    public static  void reportPredictions(Dataset<Row> dataFrame, String deploymentID, String modelId,
                                String channelConfig, Double scoringTime, String[] targetColumnNames, String assocIdColName, Integer predictionsServiced) {
        // Fullest overload, taking an array of target names, an association id column and a served
        // count. None of the overloads calls setGroupSize, so every one of them reports with the
        // builder default of 10000.
        RawPredictionDataParameters rawPredictionDataParameters = new RawPredictionDataParameters.Builder()
                .setDataFrame(dataFrame)
                .setDeploymentID(deploymentID)
                .setModelId(modelId)
                .setChannelConfig(channelConfig)
                .setScoringTime(scoringTime)
                .setTargetColumnNames(targetColumnNames)
                .setAssociationIdColumnName(assocIdColName)
                .setPredictionsServiced(predictionsServiced)
                .build();
        // The three ids, the association id column and the served count reach Scala as Option
        // values, and a null among them becomes None.
        rawPredictionDataParameters.report();
    }


    /**
     * Without predictionsServiced the builder field stays null, and report passes it on as None.
     */
    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID, String modelId,
                                         String channelConfig, Double scoringTime, String[] targetColumnNames, String assocIdColName) {
        RawPredictionDataParameters rawPredictionDataParameters = new RawPredictionDataParameters.Builder()
                .setDataFrame(dataFrame)
                .setDeploymentID(deploymentID)
                .setModelId(modelId)
                .setChannelConfig(channelConfig)
                .setScoringTime(scoringTime)
                .setTargetColumnNames(targetColumnNames)
                .setAssociationIdColumnName(assocIdColName)
                .build();
        rawPredictionDataParameters.report();
    }

    /**
     * The List form of setTargetColumnNames copies the list into an array. A null list therefore
     * throws NullPointerException inside the builder, before anything is reported.
     */
    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID, String modelId,
                                         String channelConfig, Double scoringTime, List<String> targetColumnNames, String assocIdColName, Integer predictionsServiced) {
        RawPredictionDataParameters rawPredictionDataParameters = new RawPredictionDataParameters.Builder()
                .setDataFrame(dataFrame)
                .setDeploymentID(deploymentID)
                .setModelId(modelId)
                .setChannelConfig(channelConfig)
                .setScoringTime(scoringTime)
                .setTargetColumnNames(targetColumnNames)
                .setAssociationIdColumnName(assocIdColName)
                .setPredictionsServiced(predictionsServiced)
                .build();
        rawPredictionDataParameters.report();
    }

    /**
     * Takes a List of target names plus an association id column and no served count, so the
     * served count reaches Scala as None.
     */
    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID, String modelId,
                                         String channelConfig, Double scoringTime, List<String> targetColumnNames, String assocIdColName) {
        RawPredictionDataParameters rawPredictionDataParameters = new RawPredictionDataParameters.Builder()
                .setDataFrame(dataFrame)
                .setDeploymentID(deploymentID)
                .setModelId(modelId)
                .setChannelConfig(channelConfig)
                .setScoringTime(scoringTime)
                .setTargetColumnNames(targetColumnNames)
                .setAssociationIdColumnName(assocIdColName)
                .build();
        rawPredictionDataParameters.report();
    }



    /**
     * Report predictions to DorraLin MLOps
     *
     * Use this method to send the prediction
     * @param dataFrame
     * @param deploymentID
     * @param modelId
     * @param channelConfig
     * @param scoringTime
     * @param targetColumnNames
     * @param predictionsServiced
     */
    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID, String modelId, String channelConfig, Double scoringTime, String[] targetColumnNames, Integer predictionsServiced) {
        // No association id column is set, so assocIdColName stays null and is passed as None.
        RawPredictionDataParameters rawPredictionDataParameters = new RawPredictionDataParameters.Builder()
                .setDataFrame(dataFrame)
                .setDeploymentID(deploymentID)
                .setModelId(modelId)
                .setChannelConfig(channelConfig)
                .setScoringTime(scoringTime)
                .setTargetColumnNames(targetColumnNames)
                .setPredictionsServiced(predictionsServiced)
                .build();
        rawPredictionDataParameters.report();
    }

    /**
     * Smallest array overload: only the frame, ids, channel config, scoring time and target names
     * are given, so the association id and served count both go as None.
     */
    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID, String modelId, String channelConfig, Double scoringTime, String[] targetColumnNames) {
        RawPredictionDataParameters rawPredictionDataParameters = new RawPredictionDataParameters.Builder()
                .setDataFrame(dataFrame)
                .setDeploymentID(deploymentID)
                .setModelId(modelId)
                .setChannelConfig(channelConfig)
                .setScoringTime(scoringTime)
                .setTargetColumnNames(targetColumnNames)
                .build();
        rawPredictionDataParameters.report();
    }

    /**
     * Takes a List of target names and a served count but no association id column, which is
     * passed as None.
     */
    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID, String modelId, String channelConfig, Double scoringTime, List<String> targetColumnNames, Integer predictionsServiced) {
        RawPredictionDataParameters rawPredictionDataParameters = new RawPredictionDataParameters.Builder()
                .setDataFrame(dataFrame)
                .setDeploymentID(deploymentID)
                .setModelId(modelId)
                .setChannelConfig(channelConfig)
                .setScoringTime(scoringTime)
                .setTargetColumnNames(targetColumnNames)
                .setPredictionsServiced(predictionsServiced)
                .build();
        rawPredictionDataParameters.report();
    }

    /**
     * Smallest List overload. The list is copied into an array by the builder, and the association
     * id and served count go as None.
     */
    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID, String modelId, String channelConfig, Double scoringTime, List<String> targetColumnNames) {
        RawPredictionDataParameters rawPredictionDataParameters = new RawPredictionDataParameters.Builder()
                .setDataFrame(dataFrame)
                .setDeploymentID(deploymentID)
                .setModelId(modelId)
                .setChannelConfig(channelConfig)
                .setScoringTime(scoringTime)
                .setTargetColumnNames(targetColumnNames)
                .build();
        rawPredictionDataParameters.report();
    }

    /**
     * Predictions data report generator.
     *
     * This class implements the Builder pattern. You can initialize the object using the inner class `Builder`.
     * If any parameter is not set during the initialization, it will use the following default values:
     * * `dataFrame` = null
     * * `deploymentID` = null
     * * `groupSize` = 10,000
     * * `modelId` = null
     * * `channelConfig` = null
     * * `assocIdColName` = null
     * * `targetColumnNames` = null
     * * `predictionsServiced` = null
     * * `scoringTime` = null
     */
    public static class PredictionsDataParameters {

        /**
         * The frame, scoringTime and targetColumnNames are handed to Scala without an Option
         * wrapper, so a null in any of them arrives as a plain null rather than None.
         */
        protected Dataset<Row> dataFrame;
        protected Double scoringTime;
        protected String[] targetColumnNames;
        protected String assocIdColName;
        protected Integer predictionsServiced;
        protected String deploymentID;
        protected String modelId;
        protected String channelConfig;
        /**
         * Primitive field, so it can never be null, and report always sends it as Some.
         */
        protected int groupSize;

        /**
         * Copies each builder field by assignment, so the target name array is the same instance
         * the builder holds. Changing that array after build changes what report sends.
         */
        public PredictionsDataParameters(PredictionsDataParameters.Builder<?> builder) {
            this.dataFrame = builder.dataFrame;
            this.scoringTime = builder.scoringTime;
            this.targetColumnNames = builder.targetColumnNames;
            this.predictionsServiced = builder.predictionsServiced;
            this.deploymentID = builder.deploymentID;
            this.modelId = builder.modelId;
            this.channelConfig = builder.channelConfig;
            this.groupSize = builder.groupSize;
            this.assocIdColName = builder.assocIdColName;
        }

        /**
         * Self-bounded type parameter: setters declared here return T, the concrete builder, so a
         * chain can mix these setters with a subclass's own setters in any order without casts.
         */
        public static abstract class Builder<T extends PredictionsDataParameters.Builder<T>> {
            protected Dataset<Row> dataFrame;
            protected Double scoringTime;
            protected String[] targetColumnNames;
            protected String assocIdColName;
            protected Integer predictionsServiced;
            protected String deploymentID;
            protected String modelId;
            protected String channelConfig;
            /**
             * Default used whenever setGroupSize is not called. The reportPredictions overloads
             * rely on it, since none of them sets a group size.
             */
            protected int groupSize = 10000;

            /**
             * @return this pointer
             */
            public abstract T getThisPointer();

            /**
             * Set model id
             * @param modelId
             * @return pointer to this
             */
            public T setModelId(String modelId) {
                this.modelId = modelId;
                // Each setter returns getThisPointer() rather than this so that the static type of
                // the chain stays the concrete subclass builder.
                return this.getThisPointer();
            }

            /**
             * Set deploymentID
             * @param deploymentID
             * @return pointer to this
             */
            public T setDeploymentID(String deploymentID) {
                this.deploymentID = deploymentID;
                return this.getThisPointer();
            }

            /**
             * @param channelConfig
             * @return pointer to this
             */
            public T setChannelConfig(String channelConfig) {
                this.channelConfig = channelConfig;
                return this.getThisPointer();
            }

            /**
             * @param dataFrame
             * @return pointer to this
             */
            public T setDataFrame(Dataset<Row> dataFrame) {
                this.dataFrame = dataFrame;
                return this.getThisPointer();
            }

            /**
             * @param predictionsServiced
             * @return pointer to this
             */
            public T setPredictionsServiced(Integer predictionsServiced) {
                this.predictionsServiced = predictionsServiced;
                return this.getThisPointer();
            }

            /**
             * @param scoringTime
             * @return pointer to this
             */
            public T setScoringTime(Double scoringTime) {
                this.scoringTime = scoringTime;
                return this.getThisPointer();
            }

            /**
             * @param targetColumnNames
             * @return pointer to this
             */
            public T setTargetColumnNames(String[] targetColumnNames) {
                this.targetColumnNames = targetColumnNames;
                return this.getThisPointer();
            }

            /**
             * @param targetColumnNames
             * @return pointer to this
             */
            public T setTargetColumnNames(List<String> targetColumnNames) {
                // toArray with a zero-length array allocates a new array of the list's size, so a
                // list of two names gives a String[2]. Later edits to the list are not seen, and a
                // null list throws NullPointerException.
                this.targetColumnNames = targetColumnNames.toArray(new String[0]);
                return this.getThisPointer();
            }

            /**
             * @param groupSize
             * @return pointer to this
             */
            public T setGroupSize(int groupSize) {
                // No range check is made, so zero or negative values reach the Scala side
                // unchanged.
                this.groupSize = groupSize;
                return this.getThisPointer();
            }

            public T setAssociationIdColumnName(String assocIdColName) {
                this.assocIdColName = assocIdColName;
                return this.getThisPointer();
            }

            /**
             * Build predictions data parameters object.
             * @return PredictionsDataParameters
             */
            public PredictionsDataParameters build() {
                // Returns the base type, which has no report method. Each subclass builder
                // overrides this so that build yields the reportable subclass.
                return new PredictionsDataParameters(this);
            }
        }
    }

    /**
     * Adds only report. All of its fields come from the base class, filled through
     * RawPredictionDataParameters.Builder.
     */
    public static class RawPredictionDataParameters extends PredictionsDataParameters {

        public static class Builder extends PredictionsDataParameters.Builder<RawPredictionDataParameters.Builder> {
            @Override
            public RawPredictionDataParameters.Builder getThisPointer() {
                // Returning this closes the self-type loop, so the inherited setters return
                // RawPredictionDataParameters.Builder.
                return this;
            }

            @Override
            public RawPredictionDataParameters build() {
                // Covariant override, so a chain ending in build() has the static type
                // RawPredictionDataParameters and can call report directly.
                return new RawPredictionDataParameters(this);
            }

        }

        public RawPredictionDataParameters(RawPredictionDataParameters.Builder builder) {
            super(builder);
        }

        /**
         * Report raw predictions to DorraLin MLOps
         */
        public void report() {
            // Option.apply maps null to None and any other value to Some. groupSize is an int and
            // boxes to a non-null Integer, so it is always Some, 10000 unless changed.
            MLOpsSparkUtilsScala.reportPredictionsScala(this.dataFrame,
                    Option.apply(this.deploymentID),
                    Option.apply(this.modelId),
                    Option.apply(this.channelConfig),
                    this.scoringTime,
                    this.targetColumnNames,
                    Option.apply(this.assocIdColName),
                    Option.apply(this.predictionsServiced),
                    Option.apply(this.groupSize));
        }
    }

    /**
     * Report actuals to DorraLin MLOps
     * @param dataFrame
     * @param deploymentId
     * @param modelId
     * @param channelConfig
     */
    public static void reportActuals(Dataset<Row> dataFrame,
                               String deploymentId,
                               String modelId,
                               String channelConfig){
        // The frame is passed through as it is, and the deployment id, model id and channel config
        // are each wrapped in Option, so null becomes None.
        MLOpsSparkUtilsScala.reportActuals(dataFrame, Option.apply(deploymentId), Option.apply(modelId), Option.apply(channelConfig));
    }

    /**
     * Extends the shared prediction fields with feature types and three integer limits used when
     * computing statistics. Build it with its own Builder and then call report.
     */
    public static class PredictionStatisticsParameters  extends PredictionsDataParameters {
        private HashMap<String, FeatureType> featureTypes;
        /**
         * These three counts default to 0 when their setters are not called, and that 0 is what
         * report forwards.
         */
        private int distinctCategoryCount;
        private int histogramBinCount;
        private int aggregationMaxRecords;

        public PredictionStatisticsParameters(PredictionStatisticsParameters.Builder builder) {
            super(builder);
            // The feature type map is kept by reference, so changes made to it after build are
            // visible when report runs.
            this.featureTypes = builder.featureTypes;
            this.distinctCategoryCount = builder.distinctCategoryCount;
            this.histogramBinCount = builder.histogramBinCount;
            this.aggregationMaxRecords = builder.aggregationMaxRecords;
        }

        public static class Builder extends PredictionsDataParameters.Builder<PredictionStatisticsParameters.Builder> {
            private HashMap<String, FeatureType> featureTypes;
            private int distinctCategoryCount;
            private int histogramBinCount;
            private int aggregationMaxRecords;

            @Override
            public Builder getThisPointer() { return this;}

            /**
             * Returns this directly, which is the same object getThisPointer returns, so it chains
             * with the inherited setters.
             */
            public Builder setAggregationMaxRecords(int aggregationMaxRecords){
                this.aggregationMaxRecords = aggregationMaxRecords;
                return this;
            }


            public Builder setDistinctCategoryCount(int distinctCategoryCount) {
                this.distinctCategoryCount = distinctCategoryCount;
                return this;
            }

            public Builder setHistogramBinCount(int histogramBinCount) {
                this.histogramBinCount = histogramBinCount;
                return this;
            }

            public Builder setFeatureTypes(HashMap<String, FeatureType> featureTypes) {
                this.featureTypes = featureTypes;
                return this;
            }

            /**
             * Build PredictionStatisticsParameters.
             */
            @Override
            public PredictionStatisticsParameters build() {
                // Overrides the base build so that the chain yields
                // PredictionStatisticsParameters, which has report.
                return new PredictionStatisticsParameters(this);
            }
        }

        public void report() {
            // The argument order differs from reportPredictionsScala: scoringTime, the target
            // names and the served count come before the ids. featureTypes is passed without
            // wrapping, and the three int limits and groupSize box to non-null values, so they are
            // always Some, for example Some(0) when a count was never set.
            MLOpsSparkUtilsScala.reportPredictionStatisticsScala(this.dataFrame,
                    this.scoringTime,
                    this.targetColumnNames,
                    Option.apply(this.predictionsServiced),
                    Option.apply(this.deploymentID),
                    Option.apply(this.modelId),
                    Option.apply(this.channelConfig),
                    this.featureTypes,
                    Option.apply(this.distinctCategoryCount),
                    Option.apply(this.histogramBinCount),
                    Option.apply(this.aggregationMaxRecords),
                    Option.apply(this.groupSize));
        }
    }
}
