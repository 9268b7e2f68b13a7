package com.dorralin.mlops.bosun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.stubs.BosunServiceRoutes;
import com.dorralin.mlops.stubs.ConsulStub;
import com.dorralin.mlops.stubs.MLOpsServiceStub;
import com.dorralin.mlops.stubs.StubPlatformPlugin;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The management agent's jobs, each run as a user runs it: {@code Agent --manage --config
 * bosun.yaml} in its own JVM, against the MLOps stand-in with its Bosun endpoints, with
 * stubs/bosun_plugin.py as the platform and stubs/bosun_model_connector.py as the model connector.
 */
class BosunJobsTest {
    private static final String PE1 = "5f0000000000000000000001";
    private static final String PE2 = "5f0000000000000000000002";

    @TempDir
    Path dir;
    private MLOpsServiceStub mlops;
    private BosunServiceRoutes routes;
    private final List<Process> agents = new ArrayList<>();

    @BeforeEach
    void startService() throws IOException {
        mlops = new MLOpsServiceStub(0, "TOKEN", "2.28").start();
        Files.copy(Path.of("stubs/bosun-sample/mlops-state.json"), dir.resolve("mlops-state.json"));
        routes = BosunServiceRoutes.register(mlops, dir.resolve("mlops-state.json").toFile());
    }

    @AfterEach
    void stopAll() throws InterruptedException {
        for (Process agent : agents) {
            agent.destroy();
            if (!agent.waitFor(20, TimeUnit.SECONDS)) {
                agent.destroyForcibly();
            }
        }
        mlops.stop();
    }

    @Test
    void startRegistersElectsAssignsAndLaunchesOrEndsOnAConfigError() throws Exception {
        addSecondPE();
        synchronized (routes) {
            for (int i = 3; i <= 6; i++) {
                JsonObject d = routes.section("deployments").getAsJsonObject("d1").deepCopy();
                d.addProperty("id", "d" + i);
                d.addProperty("predictionEnvironmentId", i % 2 == 0 ? PE2 : PE1);
                routes.section("deployments").add("d" + i, d);
            }
        }
        Process agent = startAgent(config("  - id: \"" + PE2 + "\"\n" + pluginLines()), dir.resolve("agent.log"));
        // the first periodic status finds each deployment notFound on the platform; all are still launched
        waitFor(() -> List.of("d1", "d2", "d3", "d4", "d5", "d6").stream()
                .allMatch(d -> "ready".equals(pluginDeployment(d, "state"))));
        waitFor(() -> routes.section("deployments").getAsJsonObject("d2").getAsJsonObject("metadata")
                .has("externalPredictionsUrl"));
        String log = Files.readString(dir.resolve("agent.log"));
        assertTrue(log.contains("Coordinator elected as leader"), log);
        assertTrue(agent.isAlive());

        Process bad = startAgent(config("").replace("type: \"native\"", "type: \"bogus\""), dir.resolve("bad.log"));
        assertTrue(bad.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, bad.exitValue());
        assertTrue(Files.readString(dir.resolve("bad.log"))
                .contains("Failed to initialize the management agent: Model connector type 'bogus' not supported"));
    }

    @Test
    void ordersFromTheActionQueueRunThePluginAndReportBack() throws Exception {
        startAgent(config(""), dir.resolve("agent.log"));
        waitFor(() -> "ready".equals(pluginDeployment("d2", "state")));
        synchronized (routes) {
            JsonObject d3 = routes.section("deployments").getAsJsonObject("d1").deepCopy();
            d3.addProperty("id", "d3");
            d3.addProperty("label", "third");
            routes.section("deployments").add("d3", d3);
            routes.section("deployments").getAsJsonObject("d1").addProperty("modelPackageId", "mp3");
        }
        synchronized (routes) {
            // one dequeue: a bad replace must not drop the orders after it
            routes.enqueueAction(PE1, "a0", "replaceModel", "d2", Map.of("newModelPackageId", "mp404"));
            routes.enqueueAction(PE1, "a1", "replaceModel", "d1", Map.of("newModelPackageId", "mp3"));
            routes.enqueueAction(PE1, "a2", "stopDeployment", "d2", Map.of("stopTrigger", "deactivate"));
            routes.enqueueAction(PE1, "a3", "launchDeployment", "d3", Map.of("launchTrigger", "create",
                    "launchParameters", Map.of("additionalMetadata", List.of(Map.of("key", "k", "value", "v")))));
        }
        List<String> ids = List.of("a0", "a1", "a2", "a3");
        waitFor(() -> ids.stream().map(a -> routes.actionStatus(PE1, a)).allMatch(s -> "success".equals(s) || "failed".equals(s)));
        assertEquals(List.of("failed", "success", "success", "success"),
                ids.stream().map(a -> routes.actionStatus(PE1, a)).collect(Collectors.toList()));
        assertEquals("m3", pluginDeployment("d1", "modelId"));
        assertEquals("stopped", pluginDeployment("d2", "state"));
        assertEquals("ready", pluginDeployment("d3", "state"));
        waitFor(() -> routes.section("deploymentStatus").has("d3")
                && routes.section("deployments").getAsJsonObject("d3").getAsJsonObject("metadata").has("externalPredictionsUrl"));
    }

    @Test
    void withoutAnActionQueueOrdersAreFoundByPolling() throws Exception {
        mlops.setApiVersion("2.24");
        Process agent = startAgent(config(""), dir.resolve("agent.log"));
        waitFor(() -> "ready".equals(pluginDeployment("d1", "state")) && "ready".equals(pluginDeployment("d2", "state")));
        synchronized (routes) {
            routes.section("deployments").getAsJsonObject("d1").addProperty("modelPackageId", "mp3");
            routes.section("deployments").getAsJsonObject("d2").addProperty("status", "inactive");
        }
        waitFor(() -> "m3".equals(pluginDeployment("d1", "modelId")) && "stopped".equals(pluginDeployment("d2", "state")));
        synchronized (routes) {
            routes.section("deployments").getAsJsonObject("d1").getAsJsonObject("metadata")
                    .addProperty("lastRelaunchRequestTimestamp", "2026-01-02 03:04:05+00:00");
        }
        waitFor(() -> pluginActions().contains("deployment_relaunch d1 m3"));
        agent.destroy();
        assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
        // one PE: its plug-in is told once that the agent stops
        assertEquals(1, pluginActions().stream().filter(a -> a.startsWith("plugin_stop")).count());
    }

    @Test
    void periodicStatusReachesTheServiceWithACommandFromTheEnvironment() throws Exception {
        String config = config("").replace("    command: \"python3 " + script("bosun_plugin.py") + " --state-dir "
                + dir + "\"\n", "");
        ProcessBuilder builder = agentCommand(config, dir.resolve("agent.log"));
        builder.environment().put("MLOPS_BOSUN_PLUGIN_EXTERNAL_COMMAND",
                "python3 " + script("bosun_plugin.py") + " --state-dir " + dir);
        agents.add(builder.start());
        waitFor(() -> routes.section("peStatus").has(PE1) && routes.section("peStatus").getAsJsonObject(PE1)
                .getAsJsonArray("deployments").size() == 2);
        int puts = mlops.received("PUT", "/status/").size();
        waitFor(() -> mlops.received("PUT", "/status/").size() >= puts + 2);
        JsonObject status = routes.section("peStatus").getAsJsonObject(PE1);
        assertEquals("passing", status.get("health").getAsString());
        assertTrue(pluginActions().contains("pe_status null null"));
    }

    @Test
    void runningDeploymentsUnknownToTheServiceAreStoppedAtStart() throws Exception {
        Files.writeString(dir.resolve("plugin_state.json"), "{\"deployments\": {\"ghost\": {\"peId\": \"" + PE1
                + "\", \"state\": \"ready\", \"modelId\": \"m9\"}}, \"log\": []}");
        startAgent(config(""), dir.resolve("agent.log"));
        waitFor(() -> "stopped".equals(pluginDeployment("ghost", "state")) && "ready".equals(pluginDeployment("d1", "state")));
        assertTrue(pluginActions().contains("deployment_stop ghost null"), pluginActions().toString());
    }

    @Test
    void healthServerAnswersHealthWorkerAndConfig() throws Exception {
        int port = freePort();
        Process agent = startAgent(config(""), dir.resolve("agent.log"), "--server-port", String.valueOf(port));
        waitFor(() -> get(port, "/health").startsWith("200 ") && get(port, "/health").contains("\"runningActionWorkers\":2"));
        assertTrue(get(port, "/health").contains("\"isCoordinatorRunning\":true"));
        assertTrue(get(port, "/health/worker").startsWith("200 "));
        assertTrue(get(port, "/health/worker?workerId=someone-else").startsWith("400 "));
        String config = get(port, "/config");
        assertTrue(config.startsWith("200 ") && config.contains("\"serverPort\": " + port), config);
        assertTrue(!config.contains("TOKEN"), config);
        assertTrue(agent.isAlive());
    }

    @Test
    void twoAgentsShareThePredictionEnvironmentsThroughConsul() throws Exception {
        addSecondPE();
        ConsulStub consul = new ConsulStub(0).start();
        try {
            String config = config("  - id: \"" + PE2 + "\"\n" + pluginLines()) + "configurationService:\n"
                    + "  type: \"consul\"\n  tag: \"t\"\n  connectionDetail: \"" + consul.getUrl() + "\"\n";
            startAgent(config, dir.resolve("a.log"), "--server-port", String.valueOf(freePort()));
            startAgent(config, dir.resolve("b.log"), "--server-port", String.valueOf(freePort()));
            waitFor(() -> "ready".equals(pluginDeployment("d1", "state")) && "ready".equals(pluginDeployment("d2", "state")));
            waitFor(() -> consul.kv().keySet().stream().filter(k -> k.startsWith("bosun-t/workUnitByWorkerId/"))
                    .count() == 2);
            List<String> assigned = new ArrayList<>(consul.kv().keySet());
            assigned.removeIf(k -> !k.startsWith("bosun-t/workUnitByWorkerId/"));
            assertEquals(2, assigned.size(), assigned.toString());
            assertTrue(!assigned.get(0).split("/")[2].equals(assigned.get(1).split("/")[2]), "one PE per agent");
            assertTrue(consul.lockHolder("bosun-t/leader") != null);
            String leaders = Files.readString(dir.resolve("a.log")) + Files.readString(dir.resolve("b.log"));
            assertEquals(1, leaders.split("Coordinator elected as leader", -1).length - 1);
            assertEquals(2, consul.serviceIds().size());
        } finally {
            for (Process agent : agents) {
                agent.destroy();
                agent.waitFor(20, TimeUnit.SECONDS);
            }
            consul.stop();
        }
    }

    @Test
    void pluginsFromThePluginsDirAndTheDefaultPluginServeTheirPEs() throws Exception {
        addSecondPE();
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("stub-platform.jar")));
             InputStream cls = StubPlatformPlugin.class.getResourceAsStream("StubPlatformPlugin.class")) {
            jar.putNextEntry(new JarEntry("META-INF/services/com.dorralin.mlops.bosun.core.plugin.BosunPlugin"));
            jar.write(StubPlatformPlugin.class.getName().getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(StubPlatformPlugin.class.getName().replace('.', '/') + ".class"));
            jar.write(cls.readAllBytes());
        }
        String config = config("  - id: \"" + PE2 + "\"\n").replace("type: \"ExternalCommand\"", "type: \"StubPlatform\"")
                + "pluginsDir: \"" + plugins + "\"\ndefaultPlugin:\n  type: \"ExternalCommand\"\n  platform: \"other\"\n  enableMonitoring: true\n"
                + "  command: \"python3 " + script("bosun_plugin.py") + " --state-dir " + dir + "\"\n";
        startAgent(config, dir.resolve("agent.log"));
        waitFor(() -> "ready".equals(pluginDeployment("d1", "state")) && "ready".equals(pluginDeployment("d2", "state")));
        String log = Files.readString(dir.resolve("agent.log"));
        assertTrue(log.contains("Added plugin of type: 'StubPlatform'"), log);
        assertTrue(pluginActions().contains("deployment_start d2 m2 token"), pluginActions().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** A second PE like the first, serving d2. */
    private void addSecondPE() {
        synchronized (routes) {
            JsonObject pe2 = routes.section("predictionEnvironments").getAsJsonObject(PE1).deepCopy();
            pe2.addProperty("id", PE2);
            routes.section("predictionEnvironments").add(PE2, pe2);
            routes.section("deployments").getAsJsonObject("d2").addProperty("predictionEnvironmentId", PE2);
        }
    }

    private String config(String extraPEs) {
        return "mlopsUrl: \"" + mlops.getUrl() + "\"\n"
                + "verifySSL: true\nnumActionWorkers: 2\nactionWorkerTimeoutSec: 20\nstatusWorkerTimeoutSec: 20\n"
                + "statusUpdateIntervalSec: 1\nmlopsPollIntervalSec: 1\n"
                + "predictionEnvironments:\n  - id: \"" + PE1 + "\"\n" + pluginLines() + extraPEs
                + "modelConnector:\n  type: \"native\"\n  command: \"python3 " + script("bosun_model_connector.py")
                + " --state-dir " + dir + "\"\n";
    }

    private String pluginLines() {
        return "    type: \"ExternalCommand\"\n    platform: \"other\"\n    command: \"python3 "
                + script("bosun_plugin.py") + " --state-dir " + dir + "\"\n";
    }

    private static String script(String name) {
        return new File("stubs", name).getAbsolutePath();
    }

    private Process startAgent(String config, Path log, String... args) throws IOException {
        Process agent = agentCommand(config, log, args).start();
        agents.add(agent);
        return agent;
    }

    private ProcessBuilder agentCommand(String config, Path log, String... args) throws IOException {
        Path file = Files.writeString(Files.createTempFile(dir, "bosun", ".yaml"), config);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(), "com.dorralin.mlops.agent.Agent", "--manage", "--config", file.toString(),
                "--api-token", "TOKEN"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
    }

    private static String classPath() {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (BosunJobsTest.class.getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) BosunJobsTest.class.getClassLoader()).getURLs()) {
                cp.append(File.pathSeparator).append(new File(URI.create(url.toString())).getPath());
            }
        }
        return cp.toString();
    }

    private JsonObject pluginState() {
        try {
            return JsonParser.parseString(Files.readString(dir.resolve("plugin_state.json"))).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return JsonParser.parseString("{\"deployments\": {}, \"log\": []}").getAsJsonObject();
        }
    }

    private String pluginDeployment(String id, String field) {
        JsonElement d = pluginState().getAsJsonObject("deployments").get(id);
        return d == null || d.getAsJsonObject().get(field).isJsonNull() ? null : d.getAsJsonObject().get(field).getAsString();
    }

    /** The plug-in's log as "action deploymentId modelId[ token]". */
    private List<String> pluginActions() {
        List<String> actions = new ArrayList<>();
        JsonArray log = pluginState().getAsJsonArray("log");
        for (JsonElement e : log) {
            JsonObject a = e.getAsJsonObject();
            actions.add(a.get("action").getAsString() + " " + text(a.get("deploymentId")) + " " + text(a.get("modelId"))
                    + (a.has("token") && a.get("token").getAsBoolean() ? " token" : ""));
        }
        return actions;
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? "null" : e.getAsString();
    }

    private static String get(int port, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "000 " + e;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits up to a minute; fails at once, with the agents' logs, when an agent has ended. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end || agents.stream().anyMatch(a -> !a.isAlive())) {
                StringBuilder logs = new StringBuilder();
                try (var files = Files.newDirectoryStream(dir, "*.log")) {
                    for (Path log : files) {
                        String text = Files.readString(log);
                        logs.append(log).append(":\n").append(text.substring(Math.max(0, text.length() - 4000)));
                    }
                }
                throw new AssertionError("timed out or agent ended; plug-in log " + pluginActions() + "\n" + logs);
            }
            Thread.sleep(250);
        }
    }
}
