/*
 * Starts and stops the management agent's worker side and coordinator from one set of static
 * fields. initialize() builds the configuration service, then acts on the role flags: it registers
 * this process as a worker, starts the coordinator thread, and starts the worker threads. The DR
 * worker shares the action and status queues with the action and status workers, and all of them
 * share the DR queue. run() blocks until shutdown() clears the running flag, and a shutdown hook
 * calls shutdown() on exit. HealthController reads actionWorkers, bosunCoordinator and bosunWorker
 * directly.
 */
package com.dorralin.mlops.bosun.core;

import com.dorralin.mlops.bosun.core.client.BosunMLOpsClient;
import com.dorralin.mlops.bosun.core.config.BosunConfig;
import com.dorralin.mlops.bosun.core.configurationService.ConfigurationService;
import com.dorralin.mlops.bosun.core.configurationService.ConfigurationServiceFactory;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.modelConnector.BosunModelConnectorFactory;
import com.dorralin.mlops.bosun.core.plugin.BosunPlugin;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginFactory;
import com.dorralin.mlops.bosun.core.plugin.externalCommand.ExternalCommandPlugin;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPERegistry;
import com.dorralin.mlops.bosun.core.workers.BosunActionMsgConsumer;
import com.dorralin.mlops.bosun.core.workers.BosunDRWorker;
import com.dorralin.mlops.bosun.core.workers.BosunStatusWorker;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.exceptions.DRBosunException;
import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bosun {
    private static final Logger logger = LoggerFactory.getLogger(Bosun.class);

    /**
     * One unbounded FIFO queue is passed to every action worker and to the DR worker.
     */
    private static LinkedBlockingQueue<Object> actionMsgQueue;
    /**
     * Volatile and assigned only after all workers are started, so other threads see either null
     * or the complete array.
     */
    public static volatile BosunActionMsgConsumer[] actionWorkers;
    /**
     * A PriorityBlockingQueue built without a comparator orders by natural ordering, so objects
     * put on it must be Comparable.
     */
    private static PriorityBlockingQueue<Object> statusMsgQueue;
    private static BosunStatusWorker statusWorker;
    private static PriorityBlockingQueue<Object> drMsgQueue;
    private static BosunDRWorker drWorker;
    private static BosunMLOpsClient bosunMLOpsClient;
    /**
     * Volatile because shutdown() runs on the shutdown-hook thread while run() polls the flag on
     * the caller's thread.
     */
    private static volatile boolean running;
    /**
     * Filled by scanRunningDeployments before the DR worker exists, and handed to it once during
     * setup.
     */
    private static List<BosunRunningDeploymentContext> runningDeployments;
    public static BosunCoordinator bosunCoordinator;
    private static ConfigurationService confService;
    public static BosunWorker bosunWorker;

    private static void initializeMessageQueues() {
        // Must run before the workers are set up, since they receive these queue objects at
        // construction.
        actionMsgQueue = new LinkedBlockingQueue<>();
        statusMsgQueue = new PriorityBlockingQueue<>();
        drMsgQueue = new PriorityBlockingQueue<>();
    }

    private static void setupActionWorkers(int actionWorkerThreadCount, long actionWorkerTimeoutSec, long statusTimeoutSec) {
        // Threads are built and started into a local array, and the shared field is published
        // afterwards. A count of 3 gives workers 0, 1 and 2; a count of zero gives an empty array
        // and no action workers.
        BosunActionMsgConsumer[] workers = new BosunActionMsgConsumer[actionWorkerThreadCount];
        for (int index = 0; index < actionWorkerThreadCount; index++) {
            workers[index] = new BosunActionMsgConsumer(index, actionMsgQueue, drMsgQueue, actionWorkerTimeoutSec,
                                                        statusTimeoutSec);
            workers[index].start();
        }
        actionWorkers = workers;
    }

    private static void setupStatusWorker(long statusWorkerTimeoutSec) {
        // Takes the status and DR queues, so it must follow initializeMessageQueues().
        statusWorker = new BosunStatusWorker(statusMsgQueue, drMsgQueue, statusWorkerTimeoutSec);
        statusWorker.start();
    }

    private static void setupDRClientWorker(long statusUpdateIntervalSec, long mlopsPollIntervalSec, BosunPERegistry peRegistry,
                                            long statusWorkerTimeoutSec) {
        // Relies on bosunMLOpsClient and the three queues already existing; runBosunWorkers sets
        // up both before calling this.
        drWorker = new BosunDRWorker.Builder()
                                    .setBosunMLOpsClient(bosunMLOpsClient)
                                    .setActionQueue(actionMsgQueue)
                                    .setStatusQueue(statusMsgQueue)
                                    .setResponseQueue(drMsgQueue)
                                    .setMlopsPollIntervalSec(mlopsPollIntervalSec)
                                    .setStatusUpdateIntervalSec(statusUpdateIntervalSec)
                                    .setPERegistry(peRegistry)
                                    .setStatusTimeout(statusWorkerTimeoutSec)
                                    .build();
        // Running deployments are handed over before the thread starts.
        drWorker.handleRunningDeployments(runningDeployments);
        drWorker.start();
    }

    private static void initializePluginInfra(BosunConfig bosunConfig) throws Exception {
        // init() runs before any registration, and the external command plugin is registered ahead
        // of plugins loaded from the directory.
        BosunPluginFactory.init();

        logger.info("Registering ExternalCommand plugin");
        BosunPluginFactory.registerPlugin(new ExternalCommandPlugin());

        if (bosunConfig.getPluginsDir() != null) {
            BosunPluginFactory.loadBosunPluginsFromDirectory(bosunConfig.getPluginsDir());
        } else {
            logger.info("Management Agent internal plugin directory was not provided .. skipping");
        }
        // The default plugin config and the prediction-environment contexts are set last, after
        // every plugin is registered; the contexts take the MLOps URL and the API token.
        BosunPluginFactory.setDefaultPluginConfig(bosunConfig.getDefaultPlugin());
        BosunPluginFactory.setupPredEnvContexts(
                bosunConfig.getConfiguredPredictionEnvironments(),
                bosunConfig.getMlopsUrl(),
                bosunConfig.getApiToken()
        );
    }

    public static void setupBosunDRClient(BosunConfig bosunConfig) throws DRCommonException {
        // Stays null when SSL verification is on, and is passed to the HTTP client builder as is.
        SSLContext sc = null;
        logger.info("verifySSL: " + bosunConfig.getVerifySSL());
        if (!bosunConfig.getVerifySSL()) {
            try {
                logger.warn("\n\n*******************************************************************\n" +
                            "Warning!!!!!:\n" +
                            "Skipping SSL certificate check.\n" +
                            "This is a very dangerous thing to do\n" +
                            "To use a secure channel, set verifySSL to true in the agent config file.\n" +
                            "*********************************************************************\n\n");
                sc = MLOpsHttpClient.bypassCertificatesSSLCtx();
            } catch (Exception e) {
                // Any failure while building the bypass context becomes a DRCommonException
                // carrying the original exception's text.
                throw new DRCommonException("Error getting SSL context to skip SSL checks: " + e.toString());
            }
        }
        MLOpsHttpClient httpClient = new MLOpsHttpClient.Builder()
                                            .retry(bosunConfig.getHttpRetry())
                                            .timeoutInMills(bosunConfig.getHttpTimeout())
                                            .sslContext(sc)
                                            .build();
        // Replaces any earlier client; the DR worker built afterwards takes this one through its
        // builder.
        bosunMLOpsClient = new BosunMLOpsClient(bosunConfig, httpClient);
    }

    public static void shutdown() {
        logger.info("Shutting down Management Agent");
        // Every step is null-guarded because the hook also runs after a partial setup, for example
        // on System.exit(1) in a worker-only process that has no coordinator.
        if (actionWorkers != null) {
            for (BosunActionMsgConsumer consumer: actionWorkers) {
                consumer.stop();
            }
        }
        if (statusWorker != null) {
            statusWorker.stop();
        }
        if (drWorker != null) {
            drWorker.stop("Management Agent Shutdown");
        }
        if (bosunCoordinator != null) {
            bosunCoordinator.shutdown();
        }
        if (confService != null) {
            // A deregistration failure is logged and not rethrown, so the running flag is still
            // cleared.
            try {
                confService.deregisterWorker(bosunWorker);
            } catch (DRBosunException e) {
                logger.warn("Failed to deregister worker: " + e.getMessage());
            }
        }
        running = false;
        logger.info("Management Agent shutdown complete");
    }

    private static void scanRunningDeployments(Collection<String> peIdsToMonitor) {
        // Replaces the list on each call, so only the latest scan is kept.
        runningDeployments = new ArrayList<>();
        for (String peId : peIdsToMonitor) {
            BosunPlugin plugin;
            Map<String, Object> peConfig;
            // A PE whose plugin or config lookup throws is logged and skipped, and the scan goes
            // on with the remaining PEs.
            try {
                plugin = BosunPluginFactory.getPluginForPEID(peId);
                peConfig = BosunPluginFactory.getPluginConfig(peId);
            } catch (Exception e) {
                logger.error("Failed to process status request for PE ID: '" + peId + "' Error: " + e.getMessage());
                continue;
            }
            // Each PE's plugin is loaded once, and that context object is stored with every
            // deployment found for the PE; two deployments on one PE share one context.
            Object peContext = plugin.load(peId, peConfig);
            List<BosunDeployment> deploymentsList = plugin.getRunningDeployments(
                    peContext, new BosunPluginActionInterface(peId)
            );
            // A null or empty result means nothing is running on that PE.
            if (deploymentsList == null || deploymentsList.isEmpty()) {
                continue;
            }
            for (BosunDeployment runningDeployment : deploymentsList) {
                logger.info("Found deployment with ID: '" + runningDeployment.getDeploymentId() + "' running in state: '"
                        + runningDeployment.getDeploymentState().toString() + "'");
                runningDeployments.add(new BosunRunningDeploymentContext(
                        peId, runningDeployment, plugin, peContext
                ));
            }
        }
        if (runningDeployments.isEmpty()) {
            logger.info("No running deployments found");
        }
    }

    public static void initialize(BosunConfig bosunConfig) {
        // The hook is registered before anything can fail, so the System.exit(1) below also runs
        // shutdown() on whatever was already started.
        Runtime.getRuntime().addShutdownHook(new Thread(Bosun::shutdown));
        try {
            confService = ConfigurationServiceFactory.createFromConfig(bosunConfig);
            // The order is worker registration, then the coordinator thread, then the worker
            // threads; a process with both roles goes through all three steps.
            if (bosunConfig.isWorker()) {
                initializeWorker();
            }
            if (bosunConfig.isCoordinator()) {
                initializeManager(bosunConfig);
            }
            if (bosunConfig.isWorker()) {
                runBosunWorkers(bosunConfig);
            }
        } catch (Exception e) {
            // Any setup failure logs the message and stack trace, then ends the process with
            // status 1, so running is set only after a full setup.
            logger.error("Failed to initialize the management agent: " + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            logger.error(sw.toString());
            System.exit(1);
        }
        running = true;
    }

    private static void initializeManager(BosunConfig bosunConfig) throws Exception {
        // The coordinator runs on its own thread, and the thread handle is not kept; only the
        // coordinator object is, for health checks and shutdown().
        bosunCoordinator = new BosunCoordinator(confService, bosunConfig);
        Thread managerThread = new Thread(bosunCoordinator);
        managerThread.start();
    }

    private static void initializeWorker() throws Exception {
        bosunWorker = new BosunWorker();
        // Registration with the configuration service comes before PE-registry init, which
        // receives both the worker and the service.
        confService.registerWorker(bosunWorker);
        BosunPERegistry.getInstance().init(bosunWorker, confService);
    }

    /**
     * Running deployments are scanned before queues and threads exist, once the coordinator has
     * handed this worker its first PEs (waiting at most one poll interval). The MLOps client is
     * built before the DR worker that uses it.
     */
    private static void runBosunWorkers(BosunConfig bosunConfig) throws Exception {
        BosunModelConnectorFactory.init(bosunConfig);
        initializePluginInfra(bosunConfig);
        Collection<String> peIdsToMonitor = BosunPERegistry.getInstance().getPEs();
        // Sleeps one second per step, up to getMlopsPollIntervalSec() steps (10 means about 10
        // seconds), and stops as soon as the registry reports any PE. An interval of zero skips
        // the wait.
        for (int i = 0; peIdsToMonitor.isEmpty() && i < bosunConfig.getMlopsPollIntervalSec(); i++) {
            Thread.sleep(1000);
            peIdsToMonitor = BosunPERegistry.getInstance().getPEs();
        }
        scanRunningDeployments(peIdsToMonitor);
        initializeMessageQueues();
        setupActionWorkers(bosunConfig.getNumActionWorkers(), bosunConfig.getActionWorkerTimeoutSec(),
                           bosunConfig.getStatusWorkerTimeoutSec());
        setupStatusWorker(bosunConfig.getStatusWorkerTimeoutSec());
        setupBosunDRClient(bosunConfig);
        setupDRClientWorker(bosunConfig.getStatusUpdateIntervalSec(), bosunConfig.getMlopsPollIntervalSec(),
                            BosunPERegistry.getInstance(), bosunConfig.getStatusWorkerTimeoutSec());
    }

    public static void run(BosunConfig bosunConfig) {
        // Blocks the calling thread for the agent's lifetime.
        initialize(bosunConfig);
        // Polls the flag once a second and ignores interruptions, so only shutdown() ends the
        // loop.
        while (Bosun.running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Read-only holder that pairs a deployment found at startup with its PE id, the plugin that
     * reported it and that plugin's loaded context.
     */
    public static class BosunRunningDeploymentContext {
        private String peId;
        private BosunDeployment deployment;
        private BosunPlugin plugin;
        private Object peContext;

        public BosunRunningDeploymentContext(String peId, BosunDeployment deployment, BosunPlugin plugin, Object peContext) {
            this.peId = peId;
            this.deployment = deployment;
            this.plugin = plugin;
            this.peContext = peContext;
        }

        public BosunDeployment getDeployment() {
            return deployment;
        }

        public BosunPlugin getPlugin() {
            return plugin;
        }

        public Object getPeContext() {
            return peContext;
        }

        public String getPeId() {
            return peId;
        }
    }
}
