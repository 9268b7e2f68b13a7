/*
 * Runs each job of the reporting library the way a user's program would and reads the results back
 * from a filesystem spool in a temporary directory: initialization and output channels, deployment
 * stats, predictions data, actuals, aggregated stats, the async flush on shutdown, delivery
 * through the agent to the service stub, and sampling. Tests configure the process-wide MLOps
 * instance through start, and the after-each hook shuts it down, so each test begins unconfigured.
 * The tests index records in the order they were reported, and readSpool is shared with
 * MLOpsRulesTest.
 */
package com.dorralin.mlops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.agent.Agent;
import com.dorralin.mlops.common.api.MLOpsDeploymentStats;
import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.metrics.ActualsData;
import com.dorralin.mlops.common.metrics.DeploymentStats;
import com.dorralin.mlops.common.metrics.PredictionsData;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.RecordSpoolerFactory;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;
import com.dorralin.mlops.stubs.MLOpsServiceStub;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reporting library's jobs, run as a user's program would, read back from the filesystem spool.
 */
public class MLOpsTest {
    @TempDir
    Path spoolDir;

    private final Gson gson = new Gson();

    @AfterEach
    void shutdown() {
        MLOps.getInstance().shutdown();
    }

    private String channelConfig() {
        return "spooler_type=FILESYSTEM;directory=" + spoolDir + ";max_file_size=1048576;max_num_files=5";
    }

    /** Deployment dep1, model model1, filesystem spooler, synchronous unless async is asked for. */
    private MLOps start(boolean async, String extraConfig) throws Exception {
        // Leaving out setSyncReporting keeps the async queue, whose records l6 sees in the spool
        // only after shutdown.
        MLOps mlops = MLOps.getInstance().setDeploymentId("dep1").setModelId("model1")
                .setChannelConfig(channelConfig() + extraConfig);
        if (!async) {
            mlops.setSyncReporting();
        }
        return mlops.init();
    }

    /**
     * Opens a DEQUEUE filesystem spooler on the directory and drains batches until an empty one
     * comes back. Callers expect each call to see every record written so far, counting 2 and then
     * 3 on successive calls, so the result is cumulative rather than only what arrived since the
     * last read.
     */
    public static List<Record> readSpool(Path dir) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_FILESYSTEM_DIRECTORY", dir.toString());
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        RecordSpooler spooler = RecordSpoolerFactory.create(config, SpoolerType.FILESYSTEM);
        spooler.open();
        List<Record> records = new ArrayList<>();
        Collection<Record> batch;
        while (!(batch = spooler.dequeue()).isEmpty()) {
            records.addAll(batch);
        }
        spooler.close();
        return records;
    }

    private List<Record> readSpool(DataType type) throws Exception {
        // Filtering keeps the spool's order, so index 0 is the first record of that type that was
        // reported.
        return readSpool(spoolDir).stream().filter(r -> r.getHeader().getDataType() == type)
                .collect(Collectors.toList());
    }

    @Test
    void l1ConfigureStartAndOutputs() throws Exception {
        // Reporting before init fails with a message naming the missing initialization rather than
        // dropping the data.
        DRApiException notInitialized = assertThrows(DRApiException.class,
                () -> MLOps.getInstance().reportDeploymentStats(1, 2L));
        assertTrue(notInitialized.getMessage().contains("not initialized"));

        start(false, "").reportDeploymentStats(3, 4L);
        List<Record> records = readSpool(spoolDir);
        assertEquals(1, records.size());
        assertEquals("dep1", records.get(0).getHeader().getDeploymentId());
        // Each channel change needs a shutdown first, since init runs on the one shared instance.
        MLOps.getInstance().shutdown();

        // The STDOUT spooler writes records to System.out, so it is swapped for a buffer and
        // restored in finally even if init or reporting throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            MLOps.getInstance().setDeploymentId("dep1").setModelId("model1").setChannelConfig("spooler_type=STDOUT")
                    .setSyncReporting().init().reportDeploymentStats(5, 6L);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("\"numPredictions\":5"), printed.toString());
        MLOps.getInstance().shutdown();

        // With spooler_type=NONE the test only expects init and reporting not to throw.
        MLOps.getInstance().setDeploymentId("dep1").setModelId("model1").setChannelConfig("spooler_type=NONE")
                .init().reportDeploymentStats(7, 8L);
    }

    @Test
    void l2DeploymentStats() throws Exception {
        MLOps mlops = start(false, "");
        // Three forms of the same call: the stats object carries a batch id, and the prediction
        // time may be given as a double or a long.
        mlops.reportDeploymentStats(new MLOpsDeploymentStats().setNumPredictions(10).setPredictionTimeMs(1.5)
                .setBatchId("batch1"));
        mlops.reportDeploymentStats(20, 2.5);
        mlops.reportDeploymentStats(30, 3L);

        List<Record> records = readSpool(DataType.DEPLOYMENT_STATS);
        assertEquals(3, records.size());
        DeploymentStats first = gson.fromJson(records.get(0).getMetricString(), DeploymentStats.class);
        assertEquals(10, first.getNumPredictions());
        // The reported prediction time is read back as the record's execution time, and the model
        // id comes from the instance rather than the call.
        assertEquals(1.5, first.getExecutionTime());
        assertEquals("batch1", first.getBatchId());
        assertEquals("model1", first.getModelId());
        assertEquals(2.5, gson.fromJson(records.get(1).getMetricString(), DeploymentStats.class).getExecutionTime());
        assertEquals(30, gson.fromJson(records.get(2).getMetricString(), DeploymentStats.class).getNumPredictions());
    }

    @Test
    void l3PredictionsData() throws Exception {
        MLOps mlops = start(false, "");
        Map<String, List<Object>> features = new HashMap<>();
        features.put("age", Arrays.asList(30, 40));
        mlops.reportPredictionsData(new MLOpsPredictionsData().setFeatures(features)
                .setPredictions(Arrays.asList(0.1, 0.2)).setAssociationIds(Arrays.asList("a1", "a2")));

        Map<String, Object> row = new HashMap<>();
        row.put("age", 50);
        // The row form takes one map per row and is read back as columns, so the row age 50
        // becomes the column [50.0]; the two-column prediction goes with class names no and yes.
        mlops.reportPredictionsDataList(Arrays.asList(row), Arrays.asList(Arrays.asList(0.3, 0.7)),
                Arrays.asList("a3"), Arrays.asList("no", "yes"));
        // Association ids and class names may both be null for plain regression rows.
        mlops.reportPredictionsData(features, Arrays.asList(1.0, 2.0), null, null);

        List<Record> records = readSpool(DataType.PREDICTIONS_DATA);
        assertEquals(3, records.size());
        PredictionsData first = gson.fromJson(records.get(0).getMetricString(), PredictionsData.class);
        assertEquals(Arrays.asList(0.1, 0.2), first.getPredictions());
        assertEquals(Arrays.asList("a1", "a2"), first.getAssociationIds());
        // The integers 30 and 40 come back as doubles because Gson reads untyped JSON numbers into
        // Double.
        assertEquals(Arrays.asList(30.0, 40.0), first.getFeatures().get("age"));
        PredictionsData second = gson.fromJson(records.get(1).getMetricString(), PredictionsData.class);
        assertEquals(Arrays.asList(Arrays.asList(0.3, 0.7)), second.getPredictions());
        assertEquals(Arrays.asList("no", "yes"), second.getClassNames());
        assertEquals(Arrays.asList(50.0), second.getFeatures().get("age"));
        assertEquals(Arrays.asList(1.0, 2.0),
                gson.fromJson(records.get(2).getMetricString(), PredictionsData.class).getPredictions());
    }

    @Test
    void l4Actuals() throws Exception {
        MLOps mlops = start(false, "");
        // Both actuals travel in one record, each a map of associationId, actualValue, wasActedOn
        // and timestamp, and the actual value may be a number or a string.
        mlops.reportActuals(Arrays.asList(
                MLOps.getActualMap("a1", 1.0, true, "2024-01-01T00:00:00Z"),
                MLOps.getActualMap("a2", "yes", false, "2024-01-02T00:00:00Z")));

        List<Record> records = readSpool(DataType.ACTUALS_DATA);
        assertEquals(1, records.size());
        List<Map<String, Object>> actuals =
                gson.fromJson(records.get(0).getMetricString(), ActualsData.class).getActuals();
        assertEquals(2, actuals.size());
        assertEquals("a1", actuals.get(0).get("associationId"));
        assertEquals(true, actuals.get(0).get("wasActedOn"));
        assertEquals("yes", actuals.get(1).get("actualValue"));
        assertEquals("2024-01-02T00:00:00Z", actuals.get(1).get("timestamp"));
    }

    @Test
    void l5AggregatedStats() throws Exception {
        List<FeatureDescriptor> featureTypes = Arrays.asList(new FeatureDescriptor("age", FeatureType.NUMERIC));
        MLOps mlops = start(false, "").setFeatureTypes(featureTypes).setHistogramBinCount(10)
                .setDistinctCategoryCount(5).setAggregationMaxRecords(100);
        StatsAggregator aggregator = new StatsAggregator();
        Map<String, List<Object>> features = new HashMap<>();
        features.put("age", Arrays.asList(20.0, 30.0, 40.0));
        Map<String, List<Double>> predictions = new HashMap<>();
        predictions.put("target", Arrays.asList(0.5, 1.5, 2.5));
        // Aggregates three ages and three target predictions with the same 10 and 5 given to
        // setHistogramBinCount and setDistinctCategoryCount above.
        aggregator.aggregate(features, featureTypes, predictions, 10, 5);
        mlops.reportAggregatedStats(aggregator, "dep1", "model1", "batch7");

        List<Record> records = readSpool(spoolDir);
        assertEquals(1, records.size());
        assertEquals(DataType.PREDICTION_STATS, records.get(0).getHeader().getDataType());
        JsonObject stats = JsonParser.parseString(records.get(0).getMetricString()).getAsJsonObject();
        assertEquals("batch7", stats.get("batchId").getAsString());
        JsonObject age = stats.getAsJsonArray("features").get(0).getAsJsonObject();
        assertEquals("age", age.get("name").getAsString());
        // The numeric sum is 20 + 30 + 40 = 90, and the predictions block counts all three target
        // values.
        assertEquals(90.0, age.getAsJsonObject("stats").getAsJsonObject("numericStats").get("sum").getAsDouble());
        assertEquals(3, stats.getAsJsonObject("predictions").get("count").getAsInt());
    }

    @Test
    void l6ShutdownFlushesAsyncQueueAndStatsCount() throws Exception {
        // In async mode the process-wide stats count predictions as soon as they are reported, 4 +
        // 6 = 10, while the spool is still empty.
        MLOps mlops = start(true, "");
        mlops.reportDeploymentStats(4, 1L);
        mlops.reportDeploymentStats(6, 1L);
        String json = MLOpsStats.getInstance().toString();
        assertEquals(10, MLOpsStats.getInstance().getTotalDeploymentStats());
        assertTrue(json.contains("\"totalDeploymentStats\":10"), json);
        assertEquals(0, readSpool(spoolDir).size());

        // Shutdown writes both queued records and resets the prediction total to zero.
        mlops.shutdown();
        assertEquals(2, readSpool(spoolDir).size());
        assertEquals(0, MLOpsStats.getInstance().getTotalDeploymentStats());
    }

    @Test
    void l7ReportedRecordsReachTheServiceThroughTheAgent() throws Exception {
        // Default reporting, so the records are spooled by the shutdown below before the agent
        // reads the directory.
        MLOps mlops = MLOps.getInstance().setDeploymentId("depL7").setModelId("model1")
                .setChannelConfig(channelConfig()).init();
        mlops.reportDeploymentStats(new MLOpsDeploymentStats().setNumPredictions(12).setPredictionTimeMs(3.5));
        mlops.reportPredictionsDataList(Arrays.asList(Map.of("age", (Object) 33)), Arrays.asList(0.75),
                Arrays.asList("p1"), null);
        mlops.reportActuals(Arrays.asList(MLOps.getActualMap("p1", 0.5, false, "2024-01-01T00:00:00Z")));
        StatsAggregator aggregator = new StatsAggregator();
        List<FeatureDescriptor> featureTypes = Arrays.asList(new FeatureDescriptor("age", FeatureType.NUMERIC));
        aggregator.aggregate(Map.of("age", Arrays.asList((Object) 20.0, 40.0)), featureTypes,
                Map.of("target", Arrays.asList(1.0, 2.0)), 10, 5);
        mlops.reportAggregatedStats(aggregator, "depL7", "model1", "b1");
        mlops.shutdown();

        // Port 0 lets the stub pick a free port; it accepts token7 and answers as API version
        // 2.28.
        MLOpsServiceStub stub = new MLOpsServiceStub(0, "token7", "2.28").start();
        try {
            // The config sits beside the spool directory rather than in it, and runOnce makes
            // runCmd return after one pass, with a short 200 ms pending-records timeout.
            Path config = spoolDir.resolveSibling(spoolDir.getFileName() + "-agent.yaml");
            Files.writeString(config, "mlopsUrl: " + stub.getUrl() + "\napiToken: token7\nrunOnce: true\n"
                    + "agentPendingRecordsTimeoutMs: 200\nchannelConfigs:\n  - type: FS_SPOOL\n    details:\n"
                    + "      name: fs\n      spoolDirectoryPath: " + spoolDir + "\n");
            assertEquals(0, new Agent().runCmd(new String[] {"--config", config.toString()}));

            // Each data type is posted to its own path under the deployment, and body() insists on
            // exactly one post per path.
            String prefix = "/api/v2/deployments/depL7/";
            JsonObject stats = body(stub, prefix + "predictionRequests/fromJSON/").getAsJsonObject()
                    .getAsJsonArray("data").get(0).getAsJsonObject();
            assertEquals(12, stats.get("numPredictions").getAsInt());
            assertEquals(3.5, stats.get("executionTime").getAsDouble());
            JsonObject inputs = body(stub, prefix + "predictionInputs/fromJSON/").getAsJsonArray().get(0)
                    .getAsJsonObject();
            assertEquals(0.75, inputs.getAsJsonArray("predictions").get(0).getAsDouble());
            assertEquals("p1", inputs.getAsJsonArray("associationIds").get(0).getAsString());
            assertEquals("p1", body(stub, prefix + "actuals/fromJSON/").getAsJsonObject().getAsJsonArray("data")
                    .get(0).getAsJsonObject().get("associationId").getAsString());
            assertTrue(body(stub, prefix + "predictionStats/fromJSON/").toString().contains("\"age\""));
        } finally {
            stub.stop();
        }
    }

    /**
     * Fails with the stub's whole request log as the message when a path got anything other than
     * one POST.
     */
    private static JsonElement body(MLOpsServiceStub stub, String path) {
        List<MLOpsServiceStub.Received> posts = stub.received("POST", path);
        assertEquals(1, posts.size(), stub.received().toString());
        return JsonParser.parseString(posts.get(0).body);
    }

    @Test
    void l8SamplingKeepsSameAssociationIdsForPredictionsAndActuals() {
        AutoSampling sampling = new AutoSampling();
        List<Object> ids = new ArrayList<>();
        List<Object> predictions = new ArrayList<>();
        List<Map<String, Object>> actuals = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            ids.add("id" + i);
            predictions.add((double) i);
            actuals.add(MLOps.getActualMap("id" + i, i, false, "2024-01-01T00:00:00Z"));
        }
        Map<String, List<Object>> features = new HashMap<>();
        features.put("assoc", ids);

        // The test expects every kept id to pass shouldbeSampled at 0.3f and bounds their count
        // loosely between 20 and 110 of the 200.
        AutoSampling.SampledData sampled = sampling.sampleFeaturesAndPredictions(features, predictions, "assoc", 30);
        List<String> keptIds = sampled.getAssociationIds("assoc");
        List<Object> keptActualIds = sampling.sampleActuals(actuals, "associationId", 30).stream()
                .map(a -> a.get("associationId")).collect(Collectors.toList());

        assertTrue(keptIds.size() > 20 && keptIds.size() < 110, "kept " + keptIds.size());
        // Predictions and actuals are sampled in separate calls, yet the test expects the same ids
        // in the same order, so the choice follows from the association id.
        assertEquals(keptIds, keptActualIds);
        assertEquals(keptIds.size(), sampled.size());
        assertTrue(sampling.shouldbeSampled(keptIds.get(0), 0.3f));
        // A rate of 0 keeps nothing, so no association id list is returned at all.
        assertNull(sampling.sampleFeaturesAndPredictions(features, predictions, "assoc", 0).getAssociationIds("assoc"));
    }
}
