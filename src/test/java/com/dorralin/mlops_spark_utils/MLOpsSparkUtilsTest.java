/*
 * Runs the Spark reporting helpers end to end on a shared two-thread local session, building
 * DataFrames with chosen partition counts. Each reporting call writes to that test's own spool
 * directory, and the assertions read the spooled records back by data type as JSON. Row generators
 * make each value a function of the row index, so totals across partitions can be checked without
 * knowing which partition held which row. The last tests cover column checks that must leave the
 * spool empty, and how the shared MLOps singleton behaves with two users and with a failed job.
 */
package com.dorralin.mlops_spark_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.MLOpsTest;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Spark helpers' jobs on a local Spark, each DataFrame in more than one partition, read back
 * from the filesystem spool.
 */
public class MLOpsSparkUtilsTest {
    /**
     * One session for the whole class, made in startSpark and stopped in stopSpark, so every test
     * shares it.
     */
    private static SparkSession spark;

    /**
     * JUnit gives each test a new directory, so the spool a test reads back holds only what that
     * test wrote.
     */
    @TempDir
    Path spoolDir;

    @BeforeAll
    static void startSpark() {
        // local[2] runs tasks on two threads; binding the driver to the loopback address and
        // turning off the UI keep the session free of network setup and UI ports.
        spark = SparkSession.builder().master("local[2]").appName("MLOpsSparkUtilsTest")
                .config("spark.ui.enabled", "false").config("spark.driver.host", "localhost")
                .config("spark.driver.bindAddress", "127.0.0.1").getOrCreate();
    }

    @AfterAll
    static void stopSpark() {
        spark.stop();
    }

    private String channelConfig() {
        // Filesystem spooling into this test's directory, at most 5 files of 1048576 bytes (1 MiB)
        // each.
        return "spooler_type=FILESYSTEM;directory=" + spoolDir + ";max_file_size=1048576;max_num_files=5";
    }

    private static Dataset<Row> dataFrame(StructType schema, List<Row> rows, int partitions) {
        // The partition count passed to parallelize fixes how many partitions the job runs over,
        // which the per-partition message counts rely on.
        JavaSparkContext jsc = JavaSparkContext.fromSparkContext(spark.sparkContext());
        return spark.createDataFrame(jsc.parallelize(rows, partitions), schema);
    }

    /** Rows of id, f1, the "no" class, city, the "yes" class (classes not in prediction column order). */
    private static Dataset<Row> scoredRows(int count, int partitions) {
        StructType schema = new StructType().add("id", DataTypes.StringType).add("f1", DataTypes.DoubleType)
                .add("target_no_PREDICTION", DataTypes.DoubleType).add("city", DataTypes.StringType)
                .add("target_yes_PREDICTION", DataTypes.DoubleType);
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Every value derives from i: for example, i = 3 gives id a3, f1 3.0, no 0.7, city y
            // and yes 0.3, so an id alone tells what its row should hold.
            rows.add(RowFactory.create("a" + i, (double) i, 1 - i / 10.0, i % 2 == 0 ? "x" : "y", i / 10.0));
        }
        return dataFrame(schema, rows, partitions);
    }

    private List<JsonObject> spooled(DataType type) throws Exception {
        // Keeps only records of the given data type and parses each metric string as a JSON
        // object.
        return MLOpsTest.readSpool(spoolDir).stream().filter(r -> r.getHeader().getDataType() == type)
                .map(r -> JsonParser.parseString(r.getMetricString()).getAsJsonObject()).collect(Collectors.toList());
    }

    private static List<String> strings(JsonElement array) {
        List<String> values = new ArrayList<>();
        array.getAsJsonArray().forEach(e -> values.add(e.getAsString()));
        return values;
    }

    @Test
    void k1ClassificationPredictionsInGroupsFromEveryPartition() throws Exception {
        // Prediction columns are given yes first, unlike the schema, and id is the association ID
        // column; group size 2 caps the rows in each predictions message.
        new MLOpsSparkUtils.RawPredictionDataParameters.Builder().setDataFrame(scoredRows(7, 2))
                .setDeploymentID("dep1").setModelId("model1").setChannelConfig(channelConfig())
                .setPredictionColumnNames(Arrays.asList("target_yes_PREDICTION", "target_no_PREDICTION"))
                .setAssociationIdColumnName("id").setGroupSize(2).setBatchName("b1").build().report();

        List<JsonObject> stats = spooled(DataType.DEPLOYMENT_STATS);
        // One deployment stats record covers the whole job, counting all 7 rows from both
        // partitions.
        assertEquals(1, stats.size());
        assertEquals(7, stats.get(0).get("numPredictions").getAsInt());

        // Partitions of 3 and 4 rows in groups of 2: 2 + 2 messages.
        List<JsonObject> messages = spooled(DataType.PREDICTIONS_DATA);
        assertEquals(4, messages.size());
        Set<String> ids = new HashSet<>();
        for (JsonObject message : messages) {
            assertTrue(message.getAsJsonArray("predictions").size() <= 2);
            // Class names follow the order given to setPredictionColumnNames, and the features
            // leave out the id and prediction columns.
            assertEquals(Arrays.asList("yes", "no"), strings(message.get("classNames")));
            assertEquals(new HashSet<>(Arrays.asList("f1", "city")), message.getAsJsonObject("features").keySet());
            List<String> messageIds = strings(message.get("associationIds"));
            for (int row = 0; row < messageIds.size(); row++) {
                // The digits after a give back i: for example, a4 gives 4 and expects yes 0.4,
                // which shows each prediction stays beside its own association ID.
                int i = Integer.parseInt(messageIds.get(row).substring(1));
                double yes = message.getAsJsonArray("predictions").get(row).getAsJsonArray().get(0).getAsDouble();
                assertEquals(i / 10.0, yes, 1e-9);
            }
            ids.addAll(messageIds);
        }
        // Seven distinct IDs across all messages mean no row was lost or sent twice.
        assertEquals(7, ids.size());
    }

    @Test
    void k1RegressionThroughTheStaticOverloadFromManyPartitions() throws Exception {
        // More partitions than a show() of the job's output would run.
        MLOpsSparkUtils.reportPredictions(scoredRows(30, 30).drop("target_no_PREDICTION"), "dep1", "model1",
                channelConfig(), null, new String[] {"target_yes_PREDICTION"}, 100);

        // numPredictions is the 100 passed as the last argument, not the 30 rows in the frame.
        assertEquals(100, spooled(DataType.DEPLOYMENT_STATS).get(0).get("numPredictions").getAsInt());
        List<JsonObject> messages = spooled(DataType.PREDICTIONS_DATA);
        // 30 rows over 30 partitions give one row per partition, hence one message each.
        assertEquals(30, messages.size());
        int rows = 0;
        for (JsonObject message : messages) {
            // A single prediction column gives no class names, and with no association ID column
            // named, id is reported as a feature.
            assertTrue(message.get("classNames") == null || message.get("classNames").isJsonNull());
            assertTrue(message.getAsJsonObject("features").has("id"));
            rows += message.getAsJsonArray("predictions").size();
        }
        assertEquals(30, rows);
    }

    @Test
    void k2AggregatedStatsOnePerPartition() throws Exception {
        // f1 is declared numeric and city category, with at most 5 histogram bins and 10 distinct
        // categories; the given scoring time 12.5 is reported as executionTime.
        MLOpsSparkUtils.reportAggregatedPredictions(new MLOpsSparkAggregatePredictionsData()
                .setDataFrame(scoredRows(7, 2).drop("id")).setDeploymentId("dep1").setModelId("model1")
                .setChannelConfig(channelConfig()).setScoringTime(12.5).setBatchName("b2")
                .setPredictionColumnNames(Arrays.asList("target_yes_PREDICTION", "target_no_PREDICTION"))
                .setFeatureTypesJson("[{\"name\": \"f1\", \"feature_type\": \"numeric\"},"
                        + " {\"name\": \"city\", \"feature_type\": \"category\"}]")
                .setHistogramBinCount(5).setDistinctCategoryCount(10));

        assertEquals(12.5, spooled(DataType.DEPLOYMENT_STATS).get(0).get("executionTime").getAsDouble());
        List<JsonObject> stats = spooled(DataType.PREDICTION_STATS);
        // Each partition sends its own prediction stats, so the figures below are summed over the
        // two records.
        assertEquals(2, stats.size());
        int f1 = 0;
        int yes = 0;
        double yesSum = 0;
        Map<String, Integer> cities = new HashMap<>();
        for (JsonObject partition : stats) {
            assertEquals("b2", partition.get("batchId").getAsString());
            assertEquals(Arrays.asList("yes", "no"), strings(partition.get("classNames")));
            // The first predictions entry is the yes class, the first prediction column given.
            yes += partition.getAsJsonArray("predictions").get(0).getAsJsonObject().get("count").getAsInt();
            yesSum += partition.getAsJsonArray("predictions").get(0).getAsJsonObject().get("sum").getAsDouble();
            for (JsonElement feature : partition.getAsJsonArray("features")) {
                JsonObject featureStats = feature.getAsJsonObject().getAsJsonObject("stats");
                if (feature.getAsJsonObject().get("name").getAsString().equals("f1")) {
                    f1 += featureStats.getAsJsonObject("numericStats").get("count").getAsInt();
                } else {
                    List<String> values = strings(featureStats.getAsJsonObject("categories").get("values"));
                    JsonElement counts = featureStats.getAsJsonObject("categories").get("counts");
                    for (int i = 0; i < values.size(); i++) {
                        cities.merge(values.get(i), counts.getAsJsonArray().get(i).getAsInt(), Integer::sum);
                    }
                }
            }
        }
        assertEquals(7, f1);
        assertEquals(7, yes);
        // yes is i / 10 for i from 0 to 6: (0 + 1 + ... + 6) / 10 = 2.1.
        assertEquals(2.1, yesSum, 1e-9);
        // Even i give x (0, 2, 4, 6) and odd i give y (1, 3, 5), merged from each partition's
        // parallel values and counts arrays.
        assertEquals(Map.of("x", 4, "y", 3), cities);
    }

    @Test
    void k3ActualsFromEveryPartition() throws Exception {
        StructType schema = new StructType().add("associationId", DataTypes.StringType)
                .add("actualValue", DataTypes.DoubleType).add("timestamp", DataTypes.StringType)
                .add("wasActedOn", DataTypes.BooleanType);
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Row i has actual value i × 1.5 and a timestamp string built from i; only i = 3 was
            // acted on, so a3 expects 4.5 and true.
            rows.add(RowFactory.create("a" + i, i * 1.5, "2024-01-0" + (i + 1) + "T00:00:00Z", i == 3));
        }
        MLOpsSparkUtils.reportActuals(dataFrame(schema, rows, 3), "dep1", "model1", channelConfig());

        List<JsonObject> messages = spooled(DataType.ACTUALS_DATA);
        // Five rows in three partitions give one actuals message per partition.
        assertEquals(3, messages.size());
        Map<String, JsonObject> actuals = new HashMap<>();
        messages.forEach(m -> m.getAsJsonArray("actualsList")
                .forEach(a -> actuals.put(a.getAsJsonObject().get("associationId").getAsString(), a.getAsJsonObject())));
        assertEquals(5, actuals.size());
        assertEquals(4.5, actuals.get("a3").get("actualValue").getAsDouble());
        assertTrue(actuals.get("a3").get("wasActedOn").getAsBoolean());
        assertEquals("2024-01-02T00:00:00Z", actuals.get("a1").get("timestamp").getAsString());
    }

    @Test
    void columnChecksFailOnTheDriver() {
        Dataset<Row> df = scoredRows(7, 2);
        // Each case must be rejected before anything is spooled: an empty prediction column list,
        // a missing column, a string column as predictions, and an association ID column not in
        // the frame.
        assertThrows(DRCommonException.class, () -> MLOpsSparkUtils.reportPredictions(df, "dep1", "model1",
                channelConfig(), null, new ArrayList<String>()));
        assertThrows(DRCommonException.class, () -> MLOpsSparkUtils.reportPredictions(df, "dep1", "model1",
                channelConfig(), null, new String[] {"missing"}));
        assertThrows(DRCommonException.class, () -> MLOpsSparkUtils.reportPredictions(df, "dep1", "model1",
                channelConfig(), null, new String[] {"city"}));
        assertThrows(DRCommonException.class, () -> MLOpsSparkUtils.reportPredictions(df, "dep1", "model1",
                channelConfig(), null, new String[] {"f1"}, "nope"));
        // Selecting id twice leaves two columns with the same name, so the association ID column
        // is ambiguous.
        Dataset<Row> twoIds = df.select(df.col("id"), df.col("f1"), df.col("id"));
        assertThrows(DRCommonException.class, () -> MLOpsSparkUtils.reportPredictions(twoIds, "dep1", "model1",
                channelConfig(), null, new String[] {"f1"}, "id"));

        // Actuals checks: a frame without the timestamp column, and one whose wasActedOn column is
        // a string instead of a boolean.
        StructType actuals = new StructType().add("associationId", DataTypes.StringType)
                .add("actualValue", DataTypes.DoubleType).add("timestamp", DataTypes.StringType);
        Dataset<Row> noTimestamp = dataFrame(actuals, new ArrayList<>(), 1).drop("timestamp");
        assertThrows(DRCommonException.class, () -> MLOpsSparkUtils.reportActuals(noTimestamp, "dep1", "model1",
                channelConfig()));
        Dataset<Row> actedOnText = dataFrame(actuals.add("wasActedOn", DataTypes.StringType), new ArrayList<>(), 1);
        assertThrows(DRCommonException.class, () -> MLOpsSparkUtils.reportActuals(actedOnText, "dep1", "model1",
                channelConfig()));
        // The empty spool shows that none of the rejected calls wrote anything.
        assertEquals(0, spoolDir.toFile().list().length);
    }

    @Test
    void usersOfTheSingletonInOneJvmKeepItUntilTheLastShutdown() throws Exception {
        // Two users init the singleton in turn, the second while the first still holds it.
        MLOps first = MLOps.getInstance().setSyncReporting();
        first.setDeploymentId("dep1").setModelId("model1").setChannelConfig(channelConfig());
        first.init();
        MLOps second = MLOps.getInstance().setDeploymentId("dep1").setChannelConfig(channelConfig()).init();
        // The first shutdown leaves reporting working for the second user; after the second
        // shutdown, a report throws.
        first.shutdown();
        second.reportDeploymentStats(3, 1.0);
        second.shutdown();
        assertThrows(DRCommonException.class, () -> second.reportDeploymentStats(4, 1.0));

        // Only the report of 3 predictions reached the spool.
        assertEquals(1, spooled(DataType.DEPLOYMENT_STATS).size());
        // After the last shutdown a deployment ID can be set again, but once it is set, setting
        // another value throws.
        MLOps.getInstance().setDeploymentId("dep2");
        assertThrows(DRCommonException.class, () -> MLOps.getInstance().setDeploymentId("dep3"));
        // Shuts down again so the singleton set up with dep2 is released before the next test.
        MLOps.getInstance().shutdown();
    }

    @Test
    void failedPartitionStillReleasesTheSingleton() throws Exception {
        // A null string literal replaces every id, so the reporting job fails while processing the
        // partition and the failure reaches the caller as a SparkException.
        Dataset<Row> nullIds = scoredRows(3, 1).withColumn("id", functions.lit(null).cast(DataTypes.StringType));
        try {
            assertThrows(SparkException.class, () -> MLOpsSparkUtils.reportPredictions(nullIds, "dep1", "model1",
                    channelConfig(), null, new String[] {"target_yes_PREDICTION"}, "id"));
            // Setting a deployment ID succeeds here, which shows the failed job did not leave the
            // singleton held; the finally shutdown releases it whether or not the assertions pass.
            MLOps.getInstance().setDeploymentId("dep2");
        } finally {
            MLOps.getInstance().shutdown();
        }
    }
}
