/*
 * Drives the monitoring agent end to end: the reporting library or a raw spooler writes records
 * into a filesystem spool, and the agent runs from its command line, in a separate JVM, or through
 * the embedded entry point. The assertions then read what the service stub received and what the
 * agent reports about itself. Each test gets a fresh spool directory and a stub on a free port
 * with a fixed token, stopped after the test. The tests cover run-once draining, service mode with
 * a flush on termination, environment defaults, the status server, per-type aggregation limits,
 * API version gating, dry runs, acknowledgement and the skipping of bad records.
 */
package com.dorralin.mlops.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.api.MLOpsActualsData;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.metrics.ActualsData;
import com.dorralin.mlops.common.metrics.AggregatedStats;
import com.dorralin.mlops.common.metrics.Event;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.RecordSpoolerFactory;
import com.dorralin.mlops.metrics.PredictionsStatsScRegression;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;
import com.dorralin.mlops.stubs.MLOpsServiceStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The monitoring agent's jobs, run from its command line, its config file and its embedded entry
 * point against the MLOps service stand-in, on spools filled by the reporting library.
 */
public class AgentTest {
    private static final String TOKEN = "secret-token";

    @TempDir
    Path dir;

    private Path spool;
    private MLOpsServiceStub stub;

    @BeforeEach
    void startStub() throws Exception {
        spool = Files.createDirectory(dir.resolve("spool"));
        // At 2.28 the agent posts every data type in a1, while the gating test lowers the version.
        stub = new MLOpsServiceStub(0, TOKEN, "2.28").start();
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    private String channelConfig() {
        return "spooler_type=FILESYSTEM;directory=" + spool + ";max_file_size=1048576;max_num_files=5";
    }

    /**
     * Deployment stats of 10, 20 and 30 predictions through the reporting library. Each test uses
     * its own deployment id, since the agent's stats are process-wide.
     */
    private void spoolDeploymentStats(String deploymentId) throws Exception {
        MLOps mlops = MLOps.getInstance().setDeploymentId(deploymentId).setModelId("model1")
                .setChannelConfig(channelConfig()).setSyncReporting().init();
        mlops.reportDeploymentStats(10, 1L);
        mlops.reportDeploymentStats(20, 2L);
        mlops.reportDeploymentStats(30, 3L);
        mlops.shutdown();
    }

    /**
     * One record of every other type: predictions data and actuals from the reporting library, an
     * event and prediction stats (the form the agent reads) written to the spool directly.
     */
    private void spoolOtherTypes(String deploymentId) throws Exception {
        List<FeatureDescriptor> featureTypes = Arrays.asList(new FeatureDescriptor("age", FeatureType.NUMERIC));
        MLOps mlops = MLOps.getInstance().setDeploymentId(deploymentId).setModelId("model1")
                .setChannelConfig(channelConfig()).setSyncReporting()
                .setFeatureTypes(featureTypes).init();
        Map<String, List<Object>> features = new HashMap<>();
        features.put("age", Arrays.asList(30, 40));
        // Two rows with ids a1 and a2 give one predictions-data record and the single actual gives
        // one actuals record; with the event and stats below that makes four records, or seven
        // together with spoolDeploymentStats.
        mlops.reportPredictionsData(features, Arrays.asList(0.1, 0.2), Arrays.asList("a1", "a2"), null);
        mlops.reportActuals(Collections.singletonList(MLOps.getActualMap("a1", 1.0, true, "2024-01-01T00:00:00Z")));
        mlops.shutdown();
        StatsAggregator aggregator = new StatsAggregator();
        Map<String, List<Double>> predictions = new HashMap<>();
        predictions.put("target", Arrays.asList(0.5, 1.5));
        Map<String, List<Object>> statsFeatures = new HashMap<>();
        statsFeatures.put("age", Arrays.asList(20.0, 30.0));
        aggregator.aggregate(statsFeatures, featureTypes, predictions, 10, 5);
        PredictionStats stats = new AggregatedStats(deploymentId, "model1", aggregator, "batch1")
                .convertToPredictionStats(deploymentId, "model1");

        Event event = new Event("2024-01-01T00:00:00Z", "model replaced", null, deploymentId, "modelReplaced", null);
        spoolRaw(deploymentId, DataType.EVENT, event.toJson());
        spoolRaw(deploymentId, DataType.PREDICTION_STATS, stats.toJson());
    }

    /** Records of one type whose bodies are written to the spool as given. */
    private void spoolRaw(String deploymentId, DataType type, String... bodies) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_FILESYSTEM_DIRECTORY", spool.toString());
        // Writing with ENQUEUE and the channel's size limits lets tests plant bodies the library
        // never produces, such as "not json".
        config.setValue("MLOPS_SPOOLER_ACTION", "ENQUEUE");
        config.setValue("MLOPS_FILESYSTEM_MAX_FILE_SIZE", "1048576");
        config.setValue("MLOPS_FILESYSTEM_MAX_NUM_FILES", "5");
        RecordSpooler spooler = RecordSpoolerFactory.create(config, SpoolerType.FILESYSTEM);
        spooler.open();
        List<Record> records = new ArrayList<>();
        for (String body : bodies) {
            records.add(new Record.Builder().setDeploymentId(deploymentId).setDataType(type)
                    .setDataFormat(DataFormat.JSON).setData(body.getBytes()).build());
        }
        spooler.enqueue(records);
        spooler.close();
    }

    private Path writeConfig(String extra) throws Exception {
        Path file = dir.resolve("agent.yaml");
        // The extra text goes between the fixed top-level keys and channelConfigs, so it must be
        // whole top-level YAML lines, each ending in a newline.
        Files.writeString(file, "mlopsUrl: " + stub.getUrl() + "\napiToken: " + TOKEN + "\n"
                + "agentPendingRecordsTimeoutMs: 200\n" + extra
                + "channelConfigs:\n  - type: FS_SPOOL\n    details:\n      name: fs\n"
                + "      spoolDirectoryPath: " + spool + "\n");
        return file;
    }

    /**
     * Gathers numPredictions from every deployment-stats body the stub received, across all posts,
     * and sorts them so the tests do not depend on batching or posting order.
     */
    static List<Integer> postedNumPredictions(MLOpsServiceStub stub) {
        List<Integer> numbers = new ArrayList<>();
        for (MLOpsServiceStub.Received r : stub.received("POST", "/predictionRequests/fromJSON/")) {
            for (var item : JsonParser.parseString(r.body).getAsJsonObject().getAsJsonArray("data")) {
                numbers.add(item.getAsJsonObject().get("numPredictions").getAsInt());
            }
        }
        Collections.sort(numbers);
        return numbers;
    }

    /**
     * Polls every 50 ms until the condition holds or time runs out, then asserts it once more so
     * that a timeout fails with its own message.
     */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within " + timeoutMs + " ms");
    }

    /**
     * Binding port 0 lets the OS choose a port, which the socket releases on close so the status
     * server can take it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The agent as a user starts it, in its own JVM, on the classpath of this test. */
    private Process startAgentProcess(Map<String, String> env, String... args) throws Exception {
        String classPath = System.getProperty("java.class.path");
        // Under a test runner whose class loader is a URLClassLoader, that loader's URLs form the
        // classpath instead of the java.class.path property.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            classPath = Arrays.stream(((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs())
                    .map(url -> url.getPath()).collect(Collectors.joining(File.pathSeparator));
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, Agent.class.getName()));
        command.addAll(Arrays.asList(args));
        // Output and errors go to agent.log, which the assertions print when they fail; the given
        // variables are added to the inherited environment.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("agent.log").toFile());
        builder.environment().putAll(env);
        return builder.start();
    }

    @Test
    void a1RunOnceDrainsPostsAndWritesStats() throws Exception {
        spoolDeploymentStats("dep1");
        spoolOtherTypes("dep1");
        Path stats = dir.resolve("stats.json");
        Path config = writeConfig("runOnce: true\nstatsPath: " + stats + "\n");

        Agent agent = new Agent();
        // Returns 0 after one pass because of runOnce, with the agent no longer active and no
        // exception recorded.
        assertEquals(0, agent.runCmd(new String[] {"--config", config.toString()}));

        assertNull(agent.gotException());
        assertFalse(agent.isActive());
        // The three deployment stats may arrive in any grouping; each other type is posted once,
        // the event through the global remote events path.
        assertEquals(Arrays.asList(10, 20, 30), postedNumPredictions(stub));
        assertEquals(1, stub.received("POST", "/deployments/dep1/predictionInputs/fromJSON/").size());
        assertEquals(1, stub.received("POST", "/deployments/dep1/actuals/fromJSON/").size());
        assertEquals(1, stub.received("POST", "/deployments/dep1/predictionStats/fromJSON/").size());
        assertEquals(1, stub.received("POST", "/api/v2/remoteEvents/").size());
        // The stats file counts per deployment and per channel: three deployment-stats records and
        // one prediction-stats record for dep1, under the channel named fs in the config.
        JsonObject written = JsonParser.parseString(Files.readString(stats)).getAsJsonObject();
        JsonObject perDeployment = written.getAsJsonObject("statsCounterPerDeployment").getAsJsonObject("dep1");
        assertEquals(3, perDeployment.get("deployment-stats").getAsInt());
        assertEquals(1, perDeployment.get("prediction-stats").getAsInt());
        assertTrue(written.getAsJsonObject("statsCounterPerChannel").has("fs"), written.toString());
    }

    @Test
    void a2ServiceKeepsPollingAndFlushesOnSigterm() throws Exception {
        // Nothing is sent by count or by time while running, so only the shutdown hook's flush posts.
        Path config = writeConfig("runOnce: false\nagentMaxAggregatedRecords: 1000\n"
                + "aggregatorOverwrites:\n  - type: DEPLOYMENT_STATS\n    agentPendingRecordsTimeoutMs: 600000\n");
        // The agent runs in its own JVM so that destroy() can end it with SIGTERM on Unix-like
        // systems and its shutdown hook runs.
        Process agent = startAgentProcess(Map.of(), "--config", config.toString());
        try {
            // The first sleep lets the agent start polling before any record exists, and the
            // second gives it time to read the new ones.
            Thread.sleep(3000);
            spoolDeploymentStats("dep2");
            Thread.sleep(3000);
            assertTrue(agent.isAlive());
            assertTrue(stub.received("POST", "/predictionRequests/").isEmpty());
        } finally {
            agent.destroy();
            // Waiting up to 30 seconds gives the hook time to post before the stub's log is
            // checked.
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
        }
        assertEquals(Arrays.asList(10, 20, 30), postedNumPredictions(stub), Files.readString(dir.resolve("agent.log")));
    }

    @Test
    void a3DefaultConfigFromEnvironmentWithOverrides() throws Exception {
        spoolDeploymentStats("dep3");
        // With no config file, the service URL and token come from the environment, and the
        // command-line ids replace dep3 and model1 in what is posted, sending it to dep9 with
        // model9.
        Process agent = startAgentProcess(Map.of("MLOPS_SERVICE_URL", stub.getUrl(), "MLOPS_API_TOKEN", TOKEN),
                "--spool-dir", spool.toString(), "--deployment-id", "dep9", "--model-id", "model9");
        // The test expects this run to exit on its own, with status 0, within a minute.
        assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, agent.exitValue());
        List<MLOpsServiceStub.Received> posts = stub.received("POST", "/deployments/dep9/predictionRequests/");
        assertEquals(1, posts.size(), Files.readString(dir.resolve("agent.log")));
        assertTrue(posts.get(0).body.contains("\"modelId\":\"model9\""), posts.get(0).body);

        // A bad option prints the usage and fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // An unknown option returns -1 and prints the usage banner.
            assertEquals(-1, new Agent().runCmd(new String[] {"--no-such-option"}));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("usage: DorraLin Agent"), printed.toString());
    }

    @Test
    void a4HelpAndVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Both options return 0; the version string is printed last, so the captured output
            // ends with it.
            assertEquals(0, new Agent().runCmd(new String[] {"--help"}));
            assertEquals(0, new Agent().runCmd(new String[] {"--version"}));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("--spool-dir"), printed.toString());
        assertTrue(printed.toString().trim().endsWith(com.dorralin.mlops.common.constants.Constants.getVersion()));
    }

    @Test
    void a5StatusServer() throws Exception {
        spoolDeploymentStats("dep5");
        // The server port is chosen before the agent starts, so the test knows where to send
        // requests.
        int port = freePort();
        AgentEntryPoint entryPoint = new AgentEntryPoint();
        entryPoint.startAgentCmd(new String[] {"--config", writeConfig("runOnce: false\n").toString(),
                "--server-port", String.valueOf(port)});
        try {
            // Posting the three records is checked first; the status server may answer later, so
            // get() returns null until it does and waitFor keeps asking.
            waitFor(() -> postedNumPredictions(stub).size() == 3, 20000);
            HttpClient http = HttpClient.newHttpClient();
            String base = "http://localhost:" + port;
            waitFor(() -> get(http, base + "/stats") != null, 20000);
            assertTrue(get(http, base + "/stats").contains("deployment-stats"));
            String config = get(http, base + "/config");
            assertTrue(config.contains(stub.getUrl()), config);
            // The /config view shows the service URL but must not reveal the API token.
            assertFalse(config.contains(TOKEN), config);
            JsonArray channels = JsonParser.parseString(get(http, base + "/config/channels")).getAsJsonArray();
            assertEquals("fs", channels.get(0).getAsJsonObject().get("name").getAsString());
        } finally {
            entryPoint.shutdown();
        }
    }

    /**
     * Returns the body only for status 200, and null for any other status or failure, which lets
     * waitFor poll a server that is still starting.
     */
    private static String get(HttpClient http, String url) {
        try {
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void a6EmbeddedEntryPoint() throws Exception {
        spoolDeploymentStats("dep6");
        // The embedded entry point takes the same settings as JSON, with the 200 ms timeout so the
        // three records are posted soon after they are read.
        String json = "{\"mlopsUrl\": \"" + stub.getUrl() + "\", \"apiToken\": \"" + TOKEN + "\","
                + " \"agentPendingRecordsTimeoutMs\": 200, \"channelConfigs\": [{\"type\": \"FS_SPOOL\","
                + " \"details\": {\"name\": \"fs\", \"spoolDirectoryPath\": \"" + spool + "\"}}]}";
        AgentEntryPoint entryPoint = new AgentEntryPoint();
        entryPoint.startAgent(json);
        try {
            // The record count is read from the instance, while isActive, gotException and
            // getAgentStats are called on the class.
            waitFor(() -> entryPoint.getNumRecordsProcessed() == 3, 20000);
            assertTrue(AgentEntryPoint.isActive());
            assertNull(AgentEntryPoint.gotException());
            waitFor(() -> postedNumPredictions(stub).size() == 3, 20000);
            assertTrue(AgentEntryPoint.getAgentStats().contains("statsCounterPerDeployment"));
        } finally {
            entryPoint.shutdown();
        }
        // After shutdown the agent is inactive and every record has been posted.
        assertFalse(AgentEntryPoint.isActive());
        assertEquals(Arrays.asList(10, 20, 30), postedNumPredictions(stub));
    }

    @Test
    void aggregationFlushesByCountAndByTimeoutAndOnShutdown() throws Exception {
        spoolDeploymentStats("dep7");
        MLOps.getInstance().setDeploymentId("dep7").setModelId("model1").setChannelConfig(channelConfig())
                .setSyncReporting().init()
                .reportActuals(Collections.singletonList(MLOps.getActualMap("a1", 1.0, true, "2024-01-01T00:00:00Z")));
        MLOps.getInstance().shutdown();
        // Globally the limits are batches of two and a ten-minute timeout; actuals override them
        // with a 1000-record limit and a 300 ms timeout, so actuals go out by time while
        // deployment stats go out by count.
        String json = "{\"mlopsUrl\": \"" + stub.getUrl() + "\", \"apiToken\": \"" + TOKEN + "\","
                + " \"agentMaxAggregatedRecords\": 2, \"agentPendingRecordsTimeoutMs\": 600000,"
                + " \"aggregatorOverwrites\": [{\"type\": \"ACTUALS_DATA\", \"agentMaxAggregatedRecords\": 1000,"
                + " \"agentPendingRecordsTimeoutMs\": 300}],"
                + " \"channelConfigs\": [{\"type\": \"FS_SPOOL\","
                + " \"details\": {\"name\": \"fs\", \"spoolDirectoryPath\": \"" + spool + "\"}}]}";
        AgentEntryPoint entryPoint = new AgentEntryPoint();
        entryPoint.startAgent(json);
        try {
            // Two deployment stats fill the batch; the actuals go out when their 300 ms are up.
            waitFor(() -> postedNumPredictions(stub).size() == 2, 20000);
            waitFor(() -> stub.received("POST", "/deployments/dep7/actuals/").size() == 1, 20000);
            // The extra 1.5 seconds show that the third deployment stat is held, since neither its
            // count nor its ten-minute timeout has been reached.
            Thread.sleep(1500);
            assertEquals(Arrays.asList(10, 20), postedNumPredictions(stub));
        } finally {
            entryPoint.shutdown();
        }
        // Shutdown flushes the held record.
        assertEquals(Arrays.asList(10, 20, 30), postedNumPredictions(stub));
    }

    @Test
    void serviceVersionGatesDataTypesAndTokenAndOldVersionAreRejected() throws Exception {
        spoolDeploymentStats("dep8");
        spoolOtherTypes("dep8");
        // At 2.19, deployment stats and actuals are posted, while predictions data, prediction
        // stats and events are withheld.
        stub.setApiVersion("2.19");
        Path config = writeConfig("runOnce: true\n");
        Agent agent = new Agent();
        agent.runCmd(new String[] {"--config", config.toString()});
        assertNull(agent.gotException());
        assertEquals(Arrays.asList(10, 20, 30), postedNumPredictions(stub));
        assertEquals(1, stub.received("POST", "/actuals/fromJSON/").size());
        assertTrue(stub.received("POST", "/predictionInputs/").isEmpty());
        assertTrue(stub.received("POST", "/predictionStats/").isEmpty());
        assertTrue(stub.received("POST", "/remoteEvents/").isEmpty());

        // At 2.17 the agent refuses the service and names 2.18 as the minimum.
        stub.setApiVersion("2.17");
        agent = new Agent();
        agent.runCmd(new String[] {"--config", config.toString()});
        assertTrue(agent.gotException().contains("API version '2.18' and above"), agent.gotException());

        stub.setApiVersion("2.28");
        agent = new Agent();
        // The --api-token option overrides the config file's token, and the stub's refusal
        // surfaces as an initialization error.
        agent.runCmd(new String[] {"--config", config.toString(), "--api-token", "wrong"});
        assertTrue(agent.gotException().startsWith("Error initializing MLOps connection"), agent.gotException());
    }

    @Test
    void dryRunPostsNothing() throws Exception {
        spoolDeploymentStats("dep9");
        spoolOtherTypes("dep9");
        Agent agent = new Agent();
        agent.runCmd(new String[] {"--config", writeConfig("runOnce: true\n").toString(), "--dry-run"});
        assertNull(agent.gotException());
        // The seven records are the three deployment stats and the four other types; a dry run
        // processes them all, yet the stub receives no request of any kind.
        assertEquals(7, agent.getNumRecordsProcessed());
        assertTrue(stub.received().isEmpty(), stub.received().toString());
    }

    @Test
    void recordsAreAckedOnlyAfterTheirPost() throws Exception {
        spoolDeploymentStats("dep10");
        // With enableAckDequeue, a record counts as acknowledged only once it is posted, so the
        // dry run leaves all three for the next run.
        Path config = writeConfig("runOnce: true\nenableAckDequeue: true\n");
        // A dry run reads the records but posts nothing, so it acks nothing.
        new Agent().runCmd(new String[] {"--config", config.toString(), "--dry-run"});
        assertTrue(postedNumPredictions(stub).isEmpty());

        // The real run posts all three records and acknowledges them.
        new Agent().runCmd(new String[] {"--config", config.toString()});
        assertEquals(Arrays.asList(10, 20, 30), postedNumPredictions(stub));

        // A third run finds nothing new, so the totals stay 10, 20 and 30 with no repeats.
        new Agent().runCmd(new String[] {"--config", config.toString()});
        assertEquals(Arrays.asList(10, 20, 30), postedNumPredictions(stub));
    }

    @Test
    void badActualsAndEventRecordsAreSkippedAndTheRestOfTheBatchIsPosted() throws Exception {
        String actuals = new ActualsData(new MLOpsActualsData().setDeploymentId("dep11").setModelId("model1")
                .setActualsList(List.of(MLOps.getActualMap("a1", 1.0, true, "2024-01-01T00:00:00Z")))).toJson();
        String event = new Event("2024-01-01T00:00:00Z", "model replaced", null, "dep11", "modelReplaced", null).toJson();
        // Each type gets a malformed body between two good ones; the bad one is skipped, and the
        // test expects two posts of each type.
        spoolRaw("dep11", DataType.ACTUALS_DATA, actuals, "not json", actuals);
        spoolRaw("dep11", DataType.EVENT, event, "not json", event);
        new Agent().runCmd(new String[] {"--config", writeConfig("runOnce: true\n").toString()});
        assertEquals(2, stub.received("POST", "/deployments/dep11/actuals/fromJSON/").size());
        assertEquals(2, stub.received("POST", "/api/v2/remoteEvents/").size());
    }

    @Test
    void timeSeriesRecordWithTooFewAssociationIdsIsSkipped() throws Exception {
        // The first record has three rows but only two association ids alongside its time-series
        // columns, so it is skipped; the second, with ids b1 and b2, is posted alone.
        spoolRaw("dep12", DataType.PREDICTIONS_DATA,
                "{\"modelId\": \"model1\", \"timestamp\": \"2024-01-01T00:00:00Z\", \"features\": {\"age\": [1, 2, 3]},"
                + " \"predictions\": [0.1, 0.2, 0.3], \"associationIds\": [\"a1\", \"a2\"],"
                + " \"forecastDistance\": [1, 2, 3], \"rowIndex\": [0, 1, 2], \"partition\": [\"p\", \"p\", \"p\"]}",
                "{\"modelId\": \"model1\", \"timestamp\": \"2024-01-01T00:00:00Z\", \"features\": {\"age\": [30, 40]},"
                + " \"predictions\": [0.5, 0.6], \"associationIds\": [\"b1\", \"b2\"]}");
        new Agent().runCmd(new String[] {"--config", writeConfig("runOnce: true\n").toString()});
        List<MLOpsServiceStub.Received> posts = stub.received("POST", "/deployments/dep12/predictionInputs/");
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).body.contains("b2") && !posts.get(0).body.contains("a1"), posts.get(0).body);
    }

    @Test
    void regressionScRecordOfAnotherModelIsSkippedAndTheStatsArePosted() throws Exception {
        // Two records of model1 and one of model2 are spooled for dep13; the test expects a single
        // deployment-stats post that counts 3 predictions.
        spoolRaw("dep13", DataType.PREDICTIONS_STATS_SC_REGRESSION,
                new PredictionsStatsScRegression("model1", Map.of("age", 30), 0.5, "2024-01-01T00:00:00Z").toJson(),
                new PredictionsStatsScRegression("model1", Map.of("age", 40), 1.5, "2024-01-01T00:00:01Z").toJson(),
                new PredictionsStatsScRegression("model2", Map.of("age", 50), 2.5, "2024-01-01T00:00:02Z").toJson());
        new Agent().runCmd(new String[] {"--config", writeConfig("runOnce: true\n").toString()});
        assertEquals(1, stub.received("POST", "/deployments/dep13/predictionRequests/").size());
        assertEquals(Arrays.asList(3), postedNumPredictions(stub));
    }
}
