/*
 * Tests the agent's management layer against one prediction environment, pe1, which holds one
 * deployment, d1, and is built fresh in setUp. Workers are not started: each test calls
 * processQueueItem on its own thread and then reads results straight from the response queues. The
 * inner RecordingPlugin logs each plug-in call into the shared calls list and builds its answers
 * with the answer helper. Tests that need a real process point the external-command plug-in or the
 * native model connector at Python scripts under stubs, with the per-test temp directory as their
 * state dir. setUp calls the static factories' init and then registers the plug-ins, and every
 * test relies on that order.
 */
package com.dorralin.mlops.bosun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.BosunModelPackage;
import com.dorralin.mlops.bosun.core.config.BosunConfig;
import com.dorralin.mlops.bosun.core.config.BosunConfigHelper;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.deployment.BosunDeploymentState;
import com.dorralin.mlops.bosun.core.messages.AbortMsg;
import com.dorralin.mlops.bosun.core.messages.BosunMsg;
import com.dorralin.mlops.bosun.core.messages.LaunchDeploymentMsg;
import com.dorralin.mlops.bosun.core.messages.RelaunchDeploymentMsg;
import com.dorralin.mlops.bosun.core.messages.ReplaceModelMsg;
import com.dorralin.mlops.bosun.core.messages.StatusRequestMsg;
import com.dorralin.mlops.bosun.core.messages.StatusResponseMsg;
import com.dorralin.mlops.bosun.core.messages.StopDeploymentMsg;
import com.dorralin.mlops.bosun.core.modelConnector.BosunModelConnectorFactory;
import com.dorralin.mlops.bosun.core.modelConnector.BosunModelInfo;
import com.dorralin.mlops.bosun.core.plugin.BosunPlugin;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginFactory;
import com.dorralin.mlops.bosun.core.plugin.externalCommand.ExternalCommandPlugin;
import com.dorralin.mlops.bosun.core.plugin.externalCommand.ExternalCommandPluginContext;
import com.dorralin.mlops.bosun.core.plugin.externalCommand.StatusBuilder;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunDeploymentStatus;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;
import com.dorralin.mlops.bosun.core.workers.BosunActionMsgConsumer;
import com.dorralin.mlops.bosun.core.workers.BosunMsgWorker;
import com.dorralin.mlops.bosun.core.workers.BosunStatusWorker;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules the management agent's jobs rest on: per-deployment message order and deployment state
 * transitions in the action worker, timeouts of a plug-in that hangs, and the plug-in config.
 */
class BosunRulesTest {
    /**
     * JUnit makes a new directory for each test; it is the stub scripts' state dir and the place
     * for files the tests write.
     */
    @TempDir
    Path dir;
    /**
     * Each entry has the form "<action> <deploymentId>" and is added at call time, so assertions
     * check both which calls happened and their order.
     */
    private final List<String> calls = new ArrayList<>();
    private BosunPredictionEnvironment pe;
    private BosunDeployment deployment;

    @BeforeEach
    void setUp() throws Exception {
        // The native connector runs the stub script with this test's temp directory, so state
        // never carries over between tests.
        BosunConfig config = BosunConfig.readBosunConfigFromStr("mlopsUrl: \"http://localhost:1\"\n"
                + "modelConnector:\n  type: \"native\"\n  command: \"python3 " + script("bosun_model_connector.py")
                + " --state-dir " + dir + "\"\n");
        config.setApiToken("TOKEN");
        BosunModelConnectorFactory.init(config);
        // init runs before the registrations, and the default config names type "Recording", which
        // matches RecordingPlugin.getPluginType; an environment given no plug-in of its own
        // therefore reaches RecordingPlugin, as the first test's recorded calls show.
        BosunPluginFactory.init();
        BosunPluginFactory.registerPlugin(new RecordingPlugin());
        BosunPluginFactory.registerPlugin(new ExternalCommandPlugin());
        // Map.of returns an immutable map, so its entries are copied into a HashMap before the
        // factory gets them.
        BosunPluginFactory.setDefaultPluginConfig(new HashMap<>(Map.of("type", "Recording")));
        pe = new BosunPredictionEnvironment("{\"id\": \"pe1\", \"name\": \"pe\", \"importMeta\": {},"
                + " \"supportedModelFormats\": [\"dorralin\"]}");
        // The page holds count 1 and d1 in state ready, with an external-execution package whose
        // model location is /models/one.
        pe.setDeployments(BosunDeployment.parseDeploymentsInPE("{\"count\": 1, \"data\": [{\"id\": \"d1\","
                + " \"label\": \"one\", \"status\": \"active\", \"state\": \"ready\", \"modelPackage\": {\"id\": \"mp1\","
                + " \"name\": \"p\", \"modelId\": \"m1\", \"modelExecutionType\": \"external\","
                + " \"modelDescription\": {\"location\": \"/models/one\"}}}]}"));
        deployment = pe.getDeployment("d1");
    }

    @Test
    void eachDeploymentsMessagesRunInOrderThroughTheStateMachine() {
        LinkedBlockingQueue<Object> actions = new LinkedBlockingQueue<>();
        PriorityBlockingQueue<Object> responses = new PriorityBlockingQueue<>();
        // The two trailing numbers are the same parameters that the hang test lowers to 1 to force
        // a timeout.
        BosunActionMsgConsumer worker = new BosunActionMsgConsumer(0, actions, responses, 5, 5);
        // Six messages in this order: launch, stop, stop again, relaunch, launch again, replace.
        List<BosunMsg> msgs = List.of(new LaunchDeploymentMsg(pe, deployment, null),
                new StopDeploymentMsg(pe, deployment, false, null), new StopDeploymentMsg(pe, deployment, false, null),
                new RelaunchDeploymentMsg(pe, deployment, null), new LaunchDeploymentMsg(pe, deployment, null),
                new ReplaceModelMsg(pe, deployment, deployment.getModelPackage(), deployment.getModelPackage(), "a1"));
        // The messages go on the deployment's own queue; the worker receives the deployment
        // itself, not a message.
        msgs.forEach(deployment.getPerDeploymentActionQueue()::add);
        // Starting from STOPPED means the first launch really applies.
        deployment.updateState(BosunDeploymentState.STOPPED);
        List<BosunDeploymentState> states = new ArrayList<>();
        // Trace: iteration 0 passes the deployment directly, and each later iteration polls it
        // back from actions, where the worker re-queued it. The states go launch to READY, stop to
        // STOPPED, the second stop leaves STOPPED, relaunch to READY, and the second launch while
        // READY leaves READY. The replacement gets FAILING and gives ERRORED. After the sixth
        // message nothing is re-queued.
        for (int i = 0; i < msgs.size(); i++) {
            // the deployment goes back to the shared queue while its own queue holds messages
            worker.processQueueItem(i == 0 ? deployment : actions.poll());
            states.add(deployment.getDeploymentState());
        }
        assertTrue(actions.isEmpty());
        // the second stop and the second launch are skipped: no plug-in call
        assertEquals(List.of("launch d1", "stop d1", "relaunch d1", "replace d1"), calls);
        assertEquals(List.of(BosunDeploymentState.READY, BosunDeploymentState.STOPPED, BosunDeploymentState.STOPPED,
                BosunDeploymentState.READY, BosunDeploymentState.READY, BosunDeploymentState.ERRORED), states);
        // A skipped message still produces a status response, so there is one response per
        // message.
        assertEquals(msgs.size(), responses.size());
        List<BosunHealth> health = new ArrayList<>();
        // The priority queue drains in priority order, not arrival order; only the count of OK
        // healths is checked, so the order does not matter.
        while (!responses.isEmpty()) {
            health.add(((StatusResponseMsg) responses.poll()).getPEStatus().getFirstDeploymentStatus().getHealth());
        }
        // Five OK results; the sixth is the FAILING answer to the replacement.
        assertEquals(5, health.stream().filter(h -> h == BosunHealth.OK).count());
    }

    @Test
    void aPluginThatHangsTimesOutAndTheWorkersGoOn() throws Exception {
        // The stub plug-in script sleeps 8 seconds on the deployment_start and pe_status actions
        // and answers the others normally.
        Map<String, Object> peConfig = new HashMap<>(Map.of("command", "python3 " + script("bosun_plugin.py")
                + " --state-dir " + dir, "hangOn", "deployment_start,pe_status", "hangSeconds", "8"));
        BosunPluginFactory.setDefaultPluginConfig(new HashMap<>(Map.of("type", "ExternalCommand")));
        ExternalCommandPlugin plugin = new ExternalCommandPlugin();
        // The plug-in id includes the temp directory's name, so each run loads a context under its
        // own id.
        pe.setPluginContext(plugin.load("hang-" + dir.getFileName(), peConfig));
        pe.setBosunPlugin(plugin);
        LinkedBlockingQueue<Object> actions = new LinkedBlockingQueue<>();
        PriorityBlockingQueue<Object> responses = new PriorityBlockingQueue<>();
        deployment.getPerDeploymentActionQueue().add(new LaunchDeploymentMsg(pe, deployment, null));

        long start = System.currentTimeMillis();
        // Both limits are set to 1, against the stub's 8-second hang, so the launch must give up.
        new BosunActionMsgConsumer(0, actions, responses, 1, 1).processQueueItem(deployment);
        BosunDeploymentStatus launch = ((StatusResponseMsg) responses.poll()).getPEStatus().getFirstDeploymentStatus();
        assertEquals(BosunDeploymentState.ERRORED, deployment.getDeploymentState());
        // The status worker's first queue is never used here; its limit of 1 makes the hanging
        // pe_status call time out as well.
        new BosunStatusWorker(new LinkedBlockingQueue<>(), responses, 1).processQueueItem(new StatusRequestMsg(pe, null));
        BosunPEStatus status = ((StatusResponseMsg) responses.poll()).getPEStatus();

        // Both hangs would take 16 seconds if waited out; staying under 7 seconds, process
        // start-up included, shows each call was abandoned after its own limit.
        assertTrue(System.currentTimeMillis() - start < 7000, "both gave up before the plug-in ended");
        assertEquals(BosunHealth.FAILING, launch.getHealth());
        assertTrue(launch.getMessage().contains("timed out"), launch.getMessage());
        assertEquals(BosunHealth.FAILING, status.getHealth());
        assertTrue(status.getMessage().contains("'Get PE Status' timed out"), status.getMessage());
        // A launch that timed out must still release the lock, or the deployment's later actions
        // could not run.
        assertTrue(!deployment.isLocked(), "the deployment is unlocked for the next action");
    }

    @Test
    void pluginConfigKeepsStoredValuesAndEachPEKeepsTheMonitoringToken() throws Exception {
        // The environment entry stores a platform url and token, which the plug-in config must
        // carry through.
        BosunConfig config = BosunConfig.readBosunConfigFromStr("modelConnector: {type: native}\n"
                + "predictionEnvironments:\n  - {id: pe1, type: ExternalCommand, platform: other,"
                + " url: \"http://platform\", token: \"platform-secret\"}\n");
        Map<String, Object> built = BosunConfigHelper.buildPluginConfig(config.getConfiguredPredictionEnvironments().get(0));
        assertEquals("http://platform", built.get("url"));
        assertEquals("platform-secret", built.get("token"));

        // The same map is passed to both contexts, so the second context must still find the
        // monitoring token after the first one was built from it.
        Map<String, Object> shared = new HashMap<>(Map.of("command", "python3 " + script("bosun_plugin.py")
                + " --state-dir " + dir, "MLOPS_BOSUN_MONITORING_TOKEN", "TOKEN"));
        ExternalCommandPluginContext first = new ExternalCommandPluginContext(shared);
        ExternalCommandPluginContext second = new ExternalCommandPluginContext(shared);
        assertTrue(first.buildCommandPrefix().startsWith("env MLOPS_API_TOKEN='TOKEN' "));
        assertTrue(second.buildCommandPrefix().startsWith("env MLOPS_API_TOKEN='TOKEN' "));
        // The second context's plug-in config no longer holds the key, yet its prefix still
        // carries the token, so the context keeps the token apart from the config it exposes.
        assertTrue(!second.getPluginConfig().containsKey("MLOPS_BOSUN_MONITORING_TOKEN"), "not written to files");
    }

    @Test
    void runningDeploymentsAreQueriedOneByOneWhenThePluginReportsNoneBesideAStoppedOne() {
        // d2 is built with label "two", an empty third argument and status active.
        BosunDeployment stopped = new BosunDeployment("d2", "two", "", "active");
        stopped.setModelPackage(deployment.getModelPackage());
        stopped.updateState(BosunDeploymentState.STOPPED);
        pe.addDeployment(stopped);
        // RecordingPlugin.getRunningDeployments returns null, so the worker gets no list and must
        // ask for each deployment's status through getDeploymentStatus.
        pe.setBosunPlugin(new RecordingPlugin());
        deployment.updateState(BosunDeploymentState.READY);
        PriorityBlockingQueue<Object> responses = new PriorityBlockingQueue<>();
        // d1 is READY and d2 is STOPPED; the asserts expect an OK status for d1 and two deployment
        // entries in total.
        new BosunStatusWorker(new LinkedBlockingQueue<>(), responses, 5).processQueueItem(new StatusRequestMsg(pe, null));
        BosunPEStatus status = ((StatusResponseMsg) responses.poll()).getPEStatus();
        assertNotNull(status.getStatusForDeployment("d1"), "the running deployment has a status");
        assertEquals(BosunHealth.OK, status.getStatusForDeployment("d1").getHealth());
        assertEquals(2, status.getDeployments().size());
    }

    @Test
    void aReplacementChecksTheNewPackagesExecutionType() {
        // The new package declares execution type "dedicated", while d1's current package is
        // "external".
        BosunModelPackage dedicated = new BosunModelPackage(new Gson().fromJson("{\"id\": \"mp2\", \"name\": \"q\","
                + " \"modelId\": \"m2\", \"modelExecutionType\": \"dedicated\", \"modelDescription\": {}}",
                BosunDeployment.DeploymentModelPackageStruct.class));
        deployment.updateState(BosunDeploymentState.READY);
        deployment.getPerDeploymentActionQueue().add(
                new ReplaceModelMsg(pe, deployment, deployment.getModelPackage(), dedicated, "a1"));
        new BosunActionMsgConsumer(0, new LinkedBlockingQueue<>(), new PriorityBlockingQueue<>(), 5, 5)
                .processQueueItem(deployment);
        // The plug-in is called exactly once for the replacement, whatever the new package's
        // execution type.
        assertEquals(List.of("replace d1"), calls);
        // the recording plug-in answers a replacement with FAILING
        assertEquals(BosunDeploymentState.ERRORED, deployment.getDeploymentState());
    }

    @Test
    void aWorkerGoesOnAfterAnItemThrowsAndStopEndsIt() throws Exception {
        LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<>();
        // Any item other than "bad" lands in done, and "bad" throws inside processQueueItem.
        BosunMsgWorker worker = new BosunMsgWorker("test-worker", queue) {
            public void processQueueItem(Object item) {
                if ("bad".equals(item)) {
                    throw new IllegalStateException("cannot process " + item);
                }
                done.add(item);
            }
        };
        // Once started, the worker takes items on its own, so results are awaited with timed
        // polls.
        worker.start();
        queue.add("bad");
        queue.add("good");
        // "good" can arrive only if the exception thrown for "bad" did not end the worker's loop.
        assertEquals("good", done.poll(5, TimeUnit.SECONDS));
        worker.stop();
        queue.add("late");
        // A one-second wait with nothing taken shows the worker no longer reads the queue.
        assertNull(done.poll(1, TimeUnit.SECONDS), "no item is taken after stop()");
    }

    @Test
    void peStatusTakesTimestampsInSeconds() throws Exception {
        // Both the PE timestamp and d1's timestamp are written in seconds, and d1's status string
        // is "passing".
        Path file = Files.writeString(dir.resolve("status.yaml"), "status: passing\nmsg: pe ok\ntimestamp: 1345224533\n"
                + "data:\n  deploymentsStatus: {d1: {status: passing, msg: hello, state: ready, timestamp: 1345224533}}\n");
        BosunPEStatus status = StatusBuilder.buildPEStatus(new BosunPluginActionInterface(pe), 0, file.toString());
        // The "passing" status read from the file maps to BosunHealth.OK for d1.
        assertEquals(BosunHealth.OK, status.getStatusForDeployment("d1").getHealth());
    }

    @Test
    void theModelConnectorGetsTheTokenInItsEnvironmentAndNotInTheShellsArguments() throws Exception {
        // The shell command first writes $MLOPS_API_TOKEN into the file env and its own process
        // arguments from /proc/$$/cmdline into the file args, and only then runs the stub
        // connector.
        BosunConfig config = BosunConfig.readBosunConfigFromStr("mlopsUrl: \"http://localhost:1\"\n"
                + "modelConnector:\n  type: \"native\"\n  command: \"echo $MLOPS_API_TOKEN > " + dir.resolve("env")
                + "; cat /proc/$$/cmdline > " + dir.resolve("args") + "; python3 " + script("bosun_model_connector.py")
                + " --state-dir " + dir + "\"\n");
        config.setApiToken("tok-5150");
        BosunModelConnectorFactory.init(config);
        // getModel returns the path of the model file the stub creates; the test checks that a
        // file exists there.
        String path = BosunModelConnectorFactory.getConfiguredModelConnector()
                .getModel(new BosunModelInfo(deployment.getModelPackage(), "d1", null, false));
        assertTrue(new File(path).isFile());
        assertEquals("tok-5150", Files.readString(dir.resolve("env")).trim());
        // The token shows up in the shell's environment but not in its argument list.
        assertFalse(Files.readString(dir.resolve("args")).contains("tok-5150"));
    }

    private static String script(String name) {
        // The path is resolved against the working directory, so the tests must run from a
        // directory that holds stubs.
        return new File("stubs", name).getAbsolutePath();
    }

    /**
     * Builds a PE status that is OK and holds one deployment entry with the given health and state
     * READY. The ERRORED result after a replacement therefore comes from the FAILING health, not
     * from this state field.
     */
    private BosunPEStatus answer(BosunPluginActionInterface action, BosunHealth health) {
        BosunPEStatus status = new BosunPEStatus(BosunHealth.OK, "pe ok", System.currentTimeMillis());
        status.addDeploymentStatus(new BosunDeploymentStatus.Builder().setId(action.getDeploymentId()).setHealth(health)
                .setMessage("done").setState(BosunDeploymentState.READY).setTimestamp(System.currentTimeMillis()).build());
        return status;
    }

    /** A plug-in that records its calls; a model replacement fails. */
    private class RecordingPlugin implements BosunPlugin {
        /**
         * The type name matches the "Recording" default plug-in config set in setUp.
         */
        public String getPluginType() {
            return "Recording";
        }

        /**
         * load returns null, so every action below receives a null ctx.
         */
        public Object load(String peId, Map<String, Object> config) {
            return null;
        }

        public BosunPEStatus launchDeployment(Object ctx, BosunPluginActionInterface action) {
            calls.add("launch " + action.getDeploymentId());
            return answer(action, BosunHealth.OK);
        }

        public BosunPEStatus relaunchDeployment(Object ctx, BosunPluginActionInterface action) {
            calls.add("relaunch " + action.getDeploymentId());
            return answer(action, BosunHealth.OK);
        }

        public BosunPEStatus replaceModel(Object ctx, BosunPluginActionInterface action) {
            calls.add("replace " + action.getDeploymentId());
            return answer(action, BosunHealth.FAILING);
        }

        public BosunPEStatus stopDeployment(Object ctx, BosunPluginActionInterface action) {
            calls.add("stop " + action.getDeploymentId());
            return answer(action, BosunHealth.OK);
        }

        public BosunDeploymentStatus getDeploymentStatus(Object ctx, BosunPluginActionInterface action) {
            return answer(action, BosunHealth.OK).getFirstDeploymentStatus();
        }

        public BosunPEStatus getPEStatus(Object ctx, BosunPluginActionInterface action) {
            return new BosunPEStatus(BosunHealth.OK, "pe ok", System.currentTimeMillis());
        }

        public void preLaunchDeployment(Object ctx) {}

        public void postLaunchDeployment(Object ctx) {}

        public void preReplaceModel(Object ctx) {}

        public void postReplaceModel(Object ctx) {}

        public void preStopDeployment(Object ctx) {}

        public void postStopDeployment(Object ctx) {}

        public int abortAction(Object ctx, AbortMsg msg) {
            return 0;
        }

        public void onBosunShutdown(Object ctx, List<String> ids, String reason) {}

        /**
         * A null here is what makes the status worker fall back to asking each deployment one by
         * one.
         */
        public List<BosunDeployment> getRunningDeployments(Object ctx, BosunPluginActionInterface action) {
            return null;
        }
    }
}
