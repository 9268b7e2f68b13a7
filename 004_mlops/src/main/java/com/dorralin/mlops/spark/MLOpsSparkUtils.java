/*
 * Java-facing entry points that hand a Spark DataFrame of predictions or actuals to
 * MLOpsSparkUtilsScala. The four reportPredictions overloads differ in two ways: whether target
 * column names come as an array or a List, and whether an association-id column is named. Each
 * overload wraps its nullable string arguments in scala Option before delegating. reportActuals
 * does the same wrapping for the deployment id, model id and channel config.
 */
package com.dorralin.mlops.spark;

import com.dorralin.mlops.scala.spark.MLOpsSparkUtilsScala;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Option;

public class MLOpsSparkUtils {
    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID,
                                         String modelId, String channelConfig,
                                         Double scoringTime, String[] targetColumnNames,
                                         String assocIdColName) {
        // Option.apply turns each null string into None, so callers may pass null for any of these
        // strings. scoringTime and targetColumnNames are passed through unwrapped.
        MLOpsSparkUtilsScala.reportPredictionsScala(
                dataFrame,
                Option.apply(deploymentID),
                Option.apply(modelId),
                Option.apply(channelConfig),
                scoringTime,
                targetColumnNames,
                Option.apply(assocIdColName)
        );
    }

    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID,
                                         String modelId, String channelConfig,
                                         Double scoringTime, List<String> targetColumnNames,
                                         String assocIdColName) {
        // The List is converted to an array before the Scala call, so a null list throws
        // NullPointerException at this point. An empty list gives an empty array.
        MLOpsSparkUtilsScala.reportPredictionsScala(
                dataFrame,
                Option.apply(deploymentID),
                Option.apply(modelId),
                Option.apply(channelConfig),
                scoringTime,
                targetColumnNames.toArray(new String[0]),
                Option.apply(assocIdColName)
        );
    }

    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID,
                                         String modelId, String channelConfig,
                                         Double scoringTime, String[] targetColumnNames) {
        // Option.apply(null) yields None, so this behaves the same as calling the seven-argument
        // overload with a null association-id column name.
        MLOpsSparkUtilsScala.reportPredictionsScala(
                dataFrame,
                Option.apply(deploymentID),
                Option.apply(modelId),
                Option.apply(channelConfig),
                scoringTime,
                targetColumnNames,
                Option.apply(null)
        );
    }

    public static void reportPredictions(Dataset<Row> dataFrame, String deploymentID,
                                         String modelId, String channelConfig,
                                         Double scoringTime, List<String> targetColumnNames) {
        MLOpsSparkUtilsScala.reportPredictionsScala(
                dataFrame,
                Option.apply(deploymentID),
                Option.apply(modelId),
                Option.apply(channelConfig),
                scoringTime,
                targetColumnNames.toArray(new String[0]),
                Option.apply(null)
        );
    }

    /**
     * Unlike the prediction overloads, this passes no scoring time or column names. The Scala side
     * gets only the frame and the three optional strings.
     */
    public static void reportActuals(Dataset<Row> dataFrame, String deploymentId, String modelId,
                              String channelConfig) {
        MLOpsSparkUtilsScala.reportActuals(
                dataFrame,
                Option.apply(deploymentId),
                Option.apply(modelId),
                Option.apply(channelConfig)
        );
    }
}
