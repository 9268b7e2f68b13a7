package com.dorralin.mlops.bosun.core.workers;

import com.dorralin.mlops.bosun.core.Bosun;
import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.BosunModelPackage;
import com.dorralin.mlops.bosun.core.client.BosunMLOpsClient;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.deployment.BosunDeploymentState;
import com.dorralin.mlops.bosun.core.deployment.MLOpsDeploymentStatus;
import com.dorralin.mlops.bosun.core.messages.BosunMsg;
import com.dorralin.mlops.bosun.core.messages.BosunMsgType;
import com.dorralin.mlops.bosun.core.messages.LaunchDeploymentMsg;
import com.dorralin.mlops.bosun.core.messages.RelaunchDeploymentMsg;
import com.dorralin.mlops.bosun.core.messages.ReplaceModelMsg;
import com.dorralin.mlops.bosun.core.messages.ReplaceModelStatusResponseMsg;
import com.dorralin.mlops.bosun.core.messages.StatusRequestMsg;
import com.dorralin.mlops.bosun.core.messages.StatusResponseMsg;
import com.dorralin.mlops.bosun.core.messages.StopDeploymentMsg;
import com.dorralin.mlops.bosun.core.messages.StopDeploymentResponseMsg;
import com.dorralin.mlops.bosun.core.plugin.BosunPlugin;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginFactory;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPEAction;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPERegistry;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunDeploymentStatus;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.DRMLOpsConnectionException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorraLin worker class that does the following:
 * - Polls the MLOps service for the prediction environments and their deployments
 * and keeps itself synced, launching or stopping deployments accordingly.
 * - Requests health/status data from the Plugin and updates the same to MLOps Service periodically.
 * - Executes actions for Launch, Stop, Delete and Model substitution
 */
public class BosunDRWorker extends BosunMsgWorker {
    private static final Logger logger = LoggerFactory.getLogger(BosunDRWorker.class);
    public static final String THREAD_PREFIX = "DRWorker";
    public static final String DEPLOYMENT_PREDICTION_URL_KEY = "predictionUrl";
    public static final String DEPLOYMENT_OLD_MODEL_IN_USE_KEY = "oldModelInUse";

    private long statusUpdateIntervalSec;
    private long mlopsPollIntervalSec;
    private long statusTimeoutSec;
    private boolean bosunActionQueueSupported;
    /**
     * Holds BosunDeployment objects, one entry for each message waiting on that deployment's own
     * queue.
     */
    public BlockingQueue<Object> actionQueue;
    public BlockingQueue<Object> statusQueue;
    private BosunMLOpsClient bosunMLOpsClient;
    private BosunPERegistry peRegistry;
    /**
     * PEs kept across polls, with entries updated in place. The poll timer, the status timer and
     * the worker thread all use this same list.
     */
    private List<BosunPredictionEnvironment> predEnvMonitorList;
    private Timer mlopsPollTimer;
    private Timer statusRequestTimer;

    /**
     * Creates the worker from the values collected by the "Builder" class
     * @param builder builder object
     */
    public BosunDRWorker(Builder builder) {
        // Items of the response queue reach processQueueItem and are cast to StatusResponseMsg, so
        // only status responses belong on it.
        super(THREAD_PREFIX, builder.responseQueue);

        statusUpdateIntervalSec = builder.statusUpdateIntervalSec;
        bosunMLOpsClient = builder.bosunMLOpsClient;
        peRegistry = builder.peRegistry;
        statusQueue = builder.statusQueue;
        actionQueue = builder.actionQueue;
        mlopsPollIntervalSec = builder.mlopsPollIntervalSec;
        statusTimeoutSec = builder.statusTimeoutSec;

        // Read once. It fixes, for the worker's lifetime, which of the two sync modes
        // buildPEMonitorList uses and whether handleStatusData reverts replaced models.
        bosunActionQueueSupported = bosunMLOpsClient.isBosunActionSupported();
        // Must exist before the constructor calls buildPEMonitorList below.
        predEnvMonitorList = new CopyOnWriteArrayList<>();

        // Construct the initial PE monitoring list
        buildPEMonitorList();

        // Setup the poll of MLOps Service
        setupMLOpsPoll();

        // Setup the status request timer
        setupPeriodicStatusRequest();
    }

    // Returns the number PEs under monitoring
    public int numberOfPEsBeingWatched() {
        return predEnvMonitorList.size();
    }

    /**
     * Setup a polling thread that queries MLOps service for changes regularly
     */
    public void setupMLOpsPoll() {
        TimerTask mlopsPollTask = new TimerTask() {
            @Override
            public void run() {
                pollMLOpsService();
            }
        };

        Timer pollTimer = mlopsPollTimer = new Timer("MLOps Poll Timer");
        logger.info("Starting MLOps Service poll for new information every "+ mlopsPollIntervalSec + " seconds");
        // Fixed-delay scheduling with no initial delay. The first poll runs at once on this
        // Timer's own thread, right after the constructor's own buildPEMonitorList. A zero or
        // negative interval makes schedule throw IllegalArgumentException and construction fails.
        // For example, an interval of 60 s becomes a period of 60000 ms.
        pollTimer.schedule(mlopsPollTask, 0, TimeUnit.SECONDS.toMillis(mlopsPollIntervalSec));
    }

    /**
     * Sets up a status request thread that is executed regularly and request the status of each monitored PE
     */
    public void setupPeriodicStatusRequest() {
        TimerTask statusRequestTask = new TimerTask() {
            @Override
            public void run() {
                requestStatus();
            }
        };

        Timer pollTimer = statusRequestTimer = new Timer("Status Request Timer");
        logger.info("Starting periodic status request thread, interval: "+ statusUpdateIntervalSec + " seconds");
        // Same scheduling rules as the MLOps poll: the interval must be positive, and the first
        // status request goes out immediately from this Timer's own thread.
        pollTimer.schedule(statusRequestTask, 0, TimeUnit.SECONDS.toMillis(statusUpdateIntervalSec));
    }

    /**
     * Discover and initialize the plugin (from the configuration provided)
     * @param predEnv prediction environment object
     */
    public void initNewPredictionEnvironment(BosunPredictionEnvironment predEnv) {
        // On either failure the PE is left with no plugin and no context, and callers go on
        // monitoring it.
        BosunPlugin plugin;
        // Get the plugin associated with the PE ID from the plugin factory.
        // The plugin is attached to the PE and used for all actions on it.
        try {
            plugin = BosunPluginFactory.getPluginForPEID(predEnv.getId());
        } catch (Exception e) {
            logger.error("Failed to get plugin for Pred Env ID: '" + predEnv.getId() + "', Error: " + e.getMessage());
            return;
        }

        // Call the plugin load method to create/load the PE context that
        // is used by the plugin to perform all of its tasks/actions
        Object peContext = null;
        try {
            Map<String, Object> peConfig = BosunPluginFactory.getPluginConfig(predEnv.getId());
            peContext = plugin.load(predEnv.getId(), peConfig);
        } catch (Exception e) {
            logger.error("Failed to load the plugin for Pred Env ID: '" + predEnv.getId() + "', Error: " + e.getMessage());
            return;
        }

        // Both are set only after lookup and load have both succeeded.
        predEnv.setPluginContext(peContext);
        predEnv.setBosunPlugin(plugin);
    }

    /**
     * Queues the action to launch the specified deployment
     * @param predEnv MLOps service Prediction Environment object
     * @param deployment MLOps service Deployment object that needs to be launched
     */
    public void launchDeployment(BosunPredictionEnvironment predEnv, BosunDeployment deployment) {
        launchDeployment(predEnv, deployment, null);
    }

    /**
     * Queues the action to launch the specified deployment
     * @param predEnv MLOps service Prediction Environment object
     * @param deployment MLOps service Deployment object that needs to be launched
     * @param actionId  Bosun Action ID
     */
    public void launchDeployment(BosunPredictionEnvironment predEnv, BosunDeployment deployment, String actionId) {
        // actionId is null when the launch comes from MLOps polling rather than from an
        // action-queue action.
        LaunchDeploymentMsg launchDeploymentMsg = new LaunchDeploymentMsg(predEnv, deployment, actionId);

        // The message goes on the deployment's own queue first, and only then is the deployment
        // put on the global actionQueue. A consumer taking it from actionQueue therefore already
        // finds its message. actionQueue holds deployments, not messages, so a deployment appears
        // once per message added. BlockingQueue.add throws IllegalStateException instead of
        // waiting when a bounded queue is full.
        BlockingQueue<BosunMsg> perDeploymentQueue = deployment.getPerDeploymentActionQueue();
        logger.debug("Adding launch message for deployment: '" + deployment.getLabel() + "'");
        perDeploymentQueue.add(launchDeploymentMsg);

        logger.debug("Adding deployment with launch msg in global queue: '" + deployment.getLabel() + "'");
        actionQueue.add(deployment);
    }

    /**
     * Queues the action to re-launch the specified deployment
     * @param predEnv MLOps service Prediction Environment object
     * @param deployment MLOps service Deployment object that needs to be re-launched
     */
    private void reLaunchDeployment(BosunPredictionEnvironment predEnv, BosunDeployment deployment) {
        reLaunchDeployment(predEnv, deployment, null);
    }

    /**
     * Queues the action to re-launch the specified deployment
     * @param predEnv MLOps service Prediction Environment object
     * @param deployment MLOps service Deployment object that needs to be re-launched
     * @param actionId Bosun Action ID
     */
    private void reLaunchDeployment(BosunPredictionEnvironment predEnv, BosunDeployment deployment, String actionId) {
        RelaunchDeploymentMsg relaunchDeploymentMsg = new RelaunchDeploymentMsg(predEnv, deployment, actionId);
        // Same ordering as launchDeployment: message on the deployment's queue, then the
        // deployment on actionQueue.
        BlockingQueue<BosunMsg> perDeploymentQueue = deployment.getPerDeploymentActionQueue();
        logger.debug("Adding relaunch message for deployment: '" + deployment.getLabel() + "'");
        perDeploymentQueue.add(relaunchDeploymentMsg);

        logger.debug("Adding deployment with relaunch msg in global queue: '" + deployment.getLabel() + "'");
        actionQueue.add(deployment);
    }

    /**
     * Queues the action to stop a running deployment.
     * @param predEnv MLOps service Prediction Environment object
     * @param deployment MLOps service Deployment object that needs to be stopped
     */
    public void stopDeployment(BosunPredictionEnvironment predEnv, BosunDeployment deployment) {
        stopDeployment(predEnv, deployment, false);
    }

    /**
     * Queues the action to stop a running deployment.
     * @param predEnv MLOps service Prediction Environment object
     * @param deployment MLOps service Deployment object that needs to be stopped
     * @param deploymentDeleted a flag that specifies whether the deployment is deleted or just inactive
     */
    public void stopDeployment(BosunPredictionEnvironment predEnv, BosunDeployment deployment, boolean deploymentDeleted) {
        stopDeployment(predEnv, deployment, deploymentDeleted, null);
    }

    /**
     * Queues the action to stop a running deployment.
     * @param predEnv MLOps service Prediction Environment object
     * @param deployment MLOps service Deployment object that needs to be stopped
     * @param deploymentDeleted a flag that specifies whether the deployment is deleted or just inactive
     * @param actionId Bosun Action ID
     */
    public void stopDeployment(BosunPredictionEnvironment predEnv, BosunDeployment deployment, boolean deploymentDeleted, String actionId) {
        StopDeploymentMsg stopDeploymentMsg = new StopDeploymentMsg(predEnv, deployment, deploymentDeleted, actionId);

        // Same ordering as launchDeployment: message on the deployment's queue, then the
        // deployment on actionQueue.
        BlockingQueue<BosunMsg> perDeploymentQueue = deployment.getPerDeploymentActionQueue();
        logger.debug("Adding stop message for deployment: '" + deployment.getLabel() + "'");
        perDeploymentQueue.add(stopDeploymentMsg);

        logger.debug("Adding deployment with stop msg in global queue: '" + deployment.getLabel() + "'");
        actionQueue.add(deployment);
    }

    /**
     * Queues the action to replace the model running in a deployment.
     * @param predEnv MLOps service Prediction Environment object
     * @param deployment MLOps service Deployment object that needs the model replaced
     * @param oldModelPackage the currently running model package
     * @param newModelPackage new model package, to be substituted
     * @param actionId Bosun Action ID
     */
    public void replaceModelInDeployment(BosunPredictionEnvironment predEnv, BosunDeployment deployment,
                                         BosunModelPackage oldModelPackage, BosunModelPackage newModelPackage,
                                         String actionId) {
        ReplaceModelMsg replaceModelMsg = new ReplaceModelMsg(predEnv, deployment, oldModelPackage, newModelPackage, actionId);

        // Same ordering as launchDeployment: message on the deployment's queue, then the
        // deployment on actionQueue.
        BlockingQueue<BosunMsg> perDeploymentQueue = deployment.getPerDeploymentActionQueue();
        logger.debug("Adding replace model message for deployment: '" + deployment.getLabel() + "'");
        perDeploymentQueue.add(replaceModelMsg);

        logger.debug("Adding deployment with replace model msg in global queue: '" + deployment.getLabel() + "'");
        actionQueue.add(deployment);
    }

    /**
     * Updates the current monitoring data being maintained in this agent.
     * @param bosunPE bosun state of the Prediction Environment maintained in agent
     * @param mlopsPE MLOps state of the Prediction Environment, most current as per polling
     */
    public void updateMonitorList(BosunPredictionEnvironment bosunPE, BosunPredictionEnvironment mlopsPE) {
        // Prediction Environment does not exist in bosun yet
        if (bosunPE == null && mlopsPE != null) {
            // A PE not yet tracked was already added as the MLOps object itself by
            // buildInitialDeploymentState. In every other case the tracked bosunPE stays in the
            // list and is updated in place, and mlopsPE is only read.
            return;
        }

        // Check to see if the deployments currently running in bosun still exists at MLOps Service
        Iterator<BosunDeployment> deploymentIterator = bosunPE.getDeployments().iterator();
        // From here on bosunPE must be non-null. When mlopsPE is null, because the PE is gone at
        // MLOps, every deployment is removed but the PE stays in the monitor list.
        while (deploymentIterator.hasNext()) {
            BosunDeployment bosunDeployment = deploymentIterator.next();
            BosunDeployment mlopsDeployment = null;
            if (mlopsPE != null) {
                mlopsDeployment = mlopsPE.getDeployment(bosunDeployment.getDeploymentId());
            }
            if (mlopsDeployment == null) {
                // Deployment got deleted at MLOps Service
                deploymentIterator.remove();
                bosunPE.removeDeployment(bosunDeployment);
            } else {
                // Update the bosun deployment with any new information from MLOps Service
                bosunDeployment.updateWith(mlopsDeployment);
            }
        }

        // Add any new deployments that we do not know about yet
        if (mlopsPE != null) {
            // Runs after the removal pass, so deployments added here are not merged in the same
            // call.
            for (BosunDeployment mlopsDeployment : mlopsPE.getDeployments()) {
                BosunDeployment bosunDeployment = bosunPE.getDeployment(mlopsDeployment.getDeploymentId());
                if (bosunDeployment == null) {
                    // New deployment to be added
                    bosunPE.addDeployment(mlopsDeployment);
                }
            }
        }
    }

    /**
     * Launches or stops the deployments of a newly discovered Prediction Environment
     * according to their state at MLOps service, then adds the PE to monitoring
     * @param mlopsPE Prediction environment read from MLOps service
     */
    public void buildInitialDeploymentState(BosunPredictionEnvironment mlopsPE) {
        logger.info("Prediction environment '" + mlopsPE.getName() + "' being added");
        for (BosunDeployment mlopsDeployment : mlopsPE.getDeployments()) {
            // Without the action queue, ACTIVE launches and INACTIVE stops. With it, a launch
            // needs both ACTIVE and READY, and a stop depends only on the STOPPED state, whatever
            // the status. Launch is checked first, and a deployment matching neither rule is left
            // alone.
            boolean shouldLaunch = mlopsDeployment.getMlopsStatus() == MLOpsDeploymentStatus.ACTIVE;
            if (bosunActionQueueSupported) {
                // Launch only if the deployment is also in the Ready state
                shouldLaunch = shouldLaunch && mlopsDeployment.getMlopsState() == BosunDeploymentState.READY;
            }
            boolean shouldStop = mlopsDeployment.getMlopsStatus() == MLOpsDeploymentStatus.INACTIVE;
            if (bosunActionQueueSupported) {
                // Use the deployment state instead
                shouldStop = mlopsDeployment.getMlopsState() == BosunDeploymentState.STOPPED;

            }
            if (shouldLaunch) {
                logger.info("Found active deployment " + mlopsDeployment.printString() + " in PE, launching it now");
                launchDeployment(mlopsPE, mlopsDeployment);
            } else if (shouldStop) {
                logger.info("Found deactivated deployment " + mlopsDeployment.printString() + " in PE, stopping it now");
                stopDeployment(mlopsPE, mlopsDeployment);
            }
        }

        // Add to monitoring
        predEnvMonitorList.add(mlopsPE);
    }

    /**
     * Ensures that the desired goal state of the deployments in a Prediction Environment
     * is consistent with what we have
     * @param bosunPE Prediction environment currently maintained in this agent
     * @param mlopsPE Prediction environment read from MLOps service
     *
     * +-----------------+--------------------------+----------------------------------------+
     * |   MLOps PE      |      Bosun PE            |                 Action                 |
     * +-----------------+--------------------------+----------------------------------------+
     * | null            | null                     | WARN: invalid invocation, ignored      |
     * +-----------------+--------------------------+----------------------------------------+
     * | null            | not null                 | Stop all active deployments            +
     * +-----------------+--------------------------+----------------------------------------+
     * | not null        | null                     | Build initial deployment state         +
     * +-----------------+--------------------------+----------------------------------------+
     * | not null        | not null                 | Sync deployments with MLOps service    +
     * +-----------------+--------------------------+----------------------------------------+
     *
     */
    public void performDeploymentAction(BosunPredictionEnvironment bosunPE,
                                        BosunPredictionEnvironment mlopsPE) {
        if (bosunPE == null && mlopsPE == null) {
            logger.warn("Invalid invocation for deployment action, ignoring");
            return;
        } else if (mlopsPE == null) {
            logger.info("Prediction environment '" + bosunPE.getName() + "' being removed");
            // Removing a PE queues stops with deploymentDeleted false, and only for ACTIVE
            // deployments. updateMonitorList then drops all of the PE's deployments while keeping
            // the PE itself.
            for (BosunDeployment bosunDeployment : bosunPE.getDeployments()) {
                if (bosunDeployment.getMlopsStatus() == MLOpsDeploymentStatus.ACTIVE) {
                    logger.info("Stopping deployment " + bosunDeployment.printString() +
                                " as PE is being deleted");

                    // PE is being deleted at MLOps Service, delete all the deployments under it.
                    stopDeployment(bosunPE, bosunDeployment);
                }
            }
        } else if (bosunPE == null) {
            buildInitialDeploymentState(mlopsPE);
        } else {
            // Carry the already loaded plugin and its context over to the new PE state
            mlopsPE.setPluginContext(bosunPE.getPluginContext());
            // The freshly polled PE has no plugin until it is copied from the tracked PE. The
            // messages queued below carry mlopsPE and need it.
            mlopsPE.setBosunPlugin(bosunPE.getBosunPlugin());

            // Prediction Environment exists in both
            for (BosunDeployment mlopsDeployment : mlopsPE.getDeployments()) {
                BosunDeployment bosunDeployment = bosunPE.getDeployment(mlopsDeployment.getDeploymentId());

                if (bosunDeployment == null) {
                    // New deployment to be added
                    if (mlopsDeployment.getMlopsStatus() == MLOpsDeploymentStatus.ACTIVE) {
                        logger.info("Found new active deployment " + mlopsDeployment.printString() + " in PE '" + mlopsPE.getName()
                            + "', launching it now");
                        launchDeployment(mlopsPE, mlopsDeployment);
                    } else {
                        logger.info("Found new deactivated deployment " + mlopsDeployment.printString() + " in PE '" + mlopsPE.getName()
                            + "', stopping it now");
                        // Ensure that the deployment is actually not running
                        stopDeployment(mlopsPE, mlopsDeployment);
                    }
                } else {
                    // launchedOnce is local knowledge the polled object cannot have, so it is
                    // carried over before any message is built from mlopsDeployment.
                    mlopsDeployment.setLaunchedOnce(bosunDeployment.isLaunchedOnce());
                    // The deployment exists in both
                    if (bosunDeployment.getMlopsStatus() == MLOpsDeploymentStatus.INACTIVE) {
                        // We are monitoring an INACTIVE deployment
                        if (mlopsDeployment.getMlopsStatus() == MLOpsDeploymentStatus.ACTIVE) {
                            // Deployment is being re-activated
                            logger.info("Deployment " + mlopsDeployment.printString() + " has been activated in PE '" +
                                mlopsPE.getName() + "', launching it now");
                            // Reactivation queues on the tracked bosunDeployment. Deactivation and
                            // model replacement below queue on the polled mlopsDeployment instead.
                            launchDeployment(mlopsPE, bosunDeployment);
                        }
                    } else if (bosunDeployment.getMlopsStatus() == MLOpsDeploymentStatus.ACTIVE) {
                        // We are monitoring an ACTIVE deployment
                        if (mlopsDeployment.getMlopsStatus() == MLOpsDeploymentStatus.INACTIVE) {
                            // Deployment is being de-activated
                            logger.info("Deployment " + mlopsDeployment.printString() + " has been deactivated in PE '" +
                                mlopsPE.getName() + "', stopping it now");
                            stopDeployment(mlopsPE, bosunDeployment);
                        } else {
                            // Deployment is active in both MLOps Service and Bosun
                            // Does the model need to be replaced?
                            if (!bosunDeployment.getCurrentModelId().contentEquals(mlopsDeployment.getCurrentModelId())) {
                                logger.info("Detected model replacement, currently running model: " +
                                    bosunDeployment.printModelInfo() + " new model info: " + mlopsDeployment.printModelInfo());
                                // The old package comes from the running deployment, the new one
                                // from MLOps. The action ID is null because this path is driven by
                                // polling, not by an action.
                                replaceModelInDeployment(mlopsPE, mlopsDeployment,
                                    bosunDeployment.getModelPackage(), mlopsDeployment.getModelPackage(), null);
                            }
                        }
                    }
                }
            }

            // Runs after the status comparisons above. A deployment can therefore get a launch or
            // stop from above and then a relaunch and/or stop from here, queued in that order.
            verifyRelaunchAndStop(mlopsPE, bosunPE);

            // Check to see if there are any deployments currently running in bosun
            // that no longer exists at MLOps Service
            for (BosunDeployment bosunDeployment : bosunPE.getDeployments()) {
                BosunDeployment mlopsDeployment = mlopsPE.getDeployment(bosunDeployment.getDeploymentId());
                if (mlopsDeployment == null) {
                    if (bosunDeployment.getMlopsStatus() == MLOpsDeploymentStatus.ACTIVE) {
                        // Deployment got deleted at MLOps Service
                        logger.info("Deployment " + bosunDeployment.printString() + " is deleted from PE '" +
                            bosunPE.getName() + "', stopping it now");
                        // Passes deploymentDeleted true, unlike the whole-PE removal above, which
                        // passes false.
                        stopDeployment(bosunPE, bosunDeployment, true);
                    }
                }
            }
        }

        // Runs last for every case that is not ignored, after all messages are queued. The
        // comparisons above thus see the tracked state as it was before this poll.
        updateMonitorList(bosunPE, mlopsPE);
    }

    /**
     * Compares request timestamps between the polled and the tracked deployment and queues a
     * relaunch, then a stop, as requested. Deployments known only to MLOps are skipped. Both
     * messages target the polled mlopsDeployment.
     */
    public void verifyRelaunchAndStop(BosunPredictionEnvironment mlopsPE,
                                        BosunPredictionEnvironment bosunPE) {
        if (mlopsPE != null && bosunPE != null) {
            mlopsPE.setPluginContext(bosunPE.getPluginContext());
            mlopsPE.setBosunPlugin(bosunPE.getBosunPlugin());

            // Prediction Environment exists in both
            for (BosunDeployment mlopsDeployment : mlopsPE.getDeployments()) {
                BosunDeployment bosunDeployment =
                        bosunPE.getDeployment(mlopsDeployment.getDeploymentId());

                if (bosunDeployment == null) {
                    continue;
                }

                // isRelaunchRequested is given the relaunch timestamp last seen on the tracked
                // deployment.
                if (mlopsDeployment.isRelaunchRequested(bosunDeployment.getRelaunchRequestTimestamp())) {
                    logger.info("Received deployment relaunch request for the deployment " +
                            mlopsDeployment.printString() + ", launching it now");
                    reLaunchDeployment(mlopsPE, mlopsDeployment);
                }

                if (mlopsDeployment.isStopRequested(bosunDeployment.getStopRequestTimestamp())) {
                    logger.info("Received deployment stop request for the deployment " +
                            mlopsDeployment.printString() + ", stopping it now");
                    stopDeployment(mlopsPE, mlopsDeployment);
                }
            }
        }
    }

    /**
     * Builds the list of Prediction Environments that we must monitor against
     */
    public void buildPEMonitorList()
    {
        // This is called from the constructor and from the poll timer. In the constructor, any
        // exception other than the caught DRHttpException escapes and fails construction. On the
        // timer, pollMLOpsService catches and logs it. A PE whose MLOps query fails is skipped and
        // retried on the next poll.
        Collection<String> peIdsToMonitor = peRegistry.getPEs();
        for (String peId : peIdsToMonitor) {
            BosunPredictionEnvironment bosunPE = getMonitoredPE(peId);
            boolean predictionEnvExistsInBosun = (bosunPE != null);
            // With the action queue, a PE that is already tracked is not re-read from MLOps at
            // all. Changes reach it only through pending actions.
            if (bosunActionQueueSupported) {
                // MLOps Server supports action queue for PE level.
                // We could have in-progress actions associated with the PE that
                // we need to execute.
                //
                if (!predictionEnvExistsInBosun) {
                    BosunPredictionEnvironment mlopsPE = null;
                    try {
                        mlopsPE = bosunMLOpsClient.getPredictionEnvironment(peId);
                    } catch (DRHttpException e) {
                        logger.warn("Could not connect to MLOps service, will retry in next iteration");
                        continue;
                    }
                    // The steps below run in order. The plugin is loaded first so that the
                    // messages queued by the next steps carry it. buildInitialDeploymentState then
                    // adds the PE and its deployments, and only after that does
                    // resumeInProgressActions look deployments up in it. A plugin load failure is
                    // only logged, and the PE is monitored anyway.
                    if (mlopsPE == null) {
                        logger.warn("Failed to query Prediction Environment with id '" + peId + "' from MLOps");
                        continue;
                    }

                    // Initialize the bosun plugin for this PE
                    initNewPredictionEnvironment(mlopsPE);

                    // Verify that the state of MLOPs Service and the Bosun agent are in sync
                    buildInitialDeploymentState(mlopsPE);

                    // Resume in-progress actions for the Prediction Environment
                    resumeInProgressActions(mlopsPE);

                    logger.info("Added Prediction Environment '" + mlopsPE.getName() + "' to monitoring list");
                    // The tracked PE is now the MLOps object, so its pending actions run against
                    // it right away in this same pass.
                    bosunPE = mlopsPE;
                }

                // Poll and execute the pending actions
                pollPEActionsAndExecute(bosunPE);
            } else {
                // Do not query for actions
                BosunPredictionEnvironment mlopsPE = null;
                boolean predictionEnvExistsAtMLOps = false;

                try {
                    mlopsPE = bosunMLOpsClient.getPredictionEnvironment(peId);
                    predictionEnvExistsAtMLOps = (mlopsPE != null);
                } catch (DRHttpException e) {
                    logger.warn("Could not connect to MLOps service, will retry in next iteration");
                    continue;
                }

                // A missing PE is not removed here. If it is still tracked,
                // performDeploymentAction stops its active deployments; if it never was, it is
                // ignored.
                if (!predictionEnvExistsAtMLOps) {
                    // Prediction Environment does not exist at MLOps Service. Bad ID or deleted
                    if (predictionEnvExistsInBosun) {
                        logger.warn("Prediction Environment '" + bosunPE.getName() + "' is deleted at MLOps Service");
                    } else {
                        logger.error("PE ID: '" + peId + "' is not found at MLOps Service and in Management Agent");
                    }
                } else {
                    // Initialisation only; the PE is added to the list later, by
                    // performDeploymentAction.
                    if (!predictionEnvExistsInBosun) {
                        // Initialize the bosun plugin for this PE
                        initNewPredictionEnvironment(mlopsPE);
                        logger.info("Added Prediction Environment '" + mlopsPE.getName() + "' to monitoring list");
                    } else {
                        logger.debug("Prediction Environment '" + mlopsPE.getName() + "' is already being monitored");
                    }
                }
                performDeploymentAction(bosunPE, mlopsPE);
            }
        }

        // An empty list pauses the calling thread for one second. In the constructor that delays
        // construction; on the timer it delays the next poll.
        if (numberOfPEsBeingWatched() == 0) {
            logger.warn("No valid prediction environments found for monitoring by Management Agent.  Verify 'predictionEnvironmentIds' are configured correctly in the config file");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                // just wake up from sleep, nothing to do in the handler
            }
        }
    }

    private void updateDeploymentToReadyState(BosunDeployment deployment) {
        logger.info("Deployment " + deployment.printString() +
                " is in state: '" + deployment.getDeploymentState().toString() +
                "', changing state to '" + BosunDeploymentState.READY.toString() + "'");
        // Unlocks in finally so an exception in updateState cannot leave the deployment locked.
        deployment.lock();
        try {
            deployment.updateState(BosunDeploymentState.READY);
        } finally {
            deployment.unlock();
        }
    }

    /**
     * A launch action found in progress is recovered as follows. RELAUNCHED always relaunches.
     * Otherwise, a deployment reporting OK or WARNING with the expected model ID is marked READY
     * and reported as a success, with no plugin work. A deployment with another model ID, or with
     * any other health, is relaunched, never plainly launched.
     */
    private void recoverLaunchAction(BosunPredictionEnvironment pe,
                                     BosunDeployment bosunDeployment,
                                     BosunDeploymentStatus deploymentStatus,
                                     BosunPEAction action) {
        String launchTriggerStr = (String) action.getParameters().get("launchTrigger");
        BosunPEAction.LaunchTrigger launchTrigger = BosunPEAction.LaunchTrigger.fromString(launchTriggerStr);

        logger.info("Recovering the 'Launch' action for deployment " + bosunDeployment.printString() +
                    " Trigger: " + launchTrigger.name());

        // Set before any branch so that whichever message is queued uses the parameters of this
        // action.
        bosunDeployment.setLaunchParametersFromAction(action);

        if (launchTrigger == BosunPEAction.LaunchTrigger.RELAUNCHED) {
            logger.info("Deployment " + bosunDeployment.printString() + " is being relaunched");
            reLaunchDeployment(pe, bosunDeployment, action.getId());
            return;
        }

        // Get the latest deployment status
        BosunHealth deploymentHealth = deploymentStatus.getHealth();
        if (deploymentHealth == BosunHealth.OK || deploymentHealth == BosunHealth.WARNING) {
            if (deploymentStatus.getCurrentModelId().contentEquals(bosunDeployment.getCurrentModelId())) {
                String message = "Deployment " + bosunDeployment.printString() +
                                 " is already running with the correct model id: '" +
                                 deploymentStatus.getCurrentModelId() +
                                 "', skipping launch action";

                BosunPEStatus peStatus = BosunPEStatus.successPEStatus(bosunDeployment, message, action.getId());
                StatusResponseMsg responseMsg =
                        new StatusResponseMsg(pe, bosunDeployment, peStatus, BosunMsgType.LAUNCH_DEPLOYMENT);

                logger.info(message);
                // The state becomes READY before the success response is queued.
                updateDeploymentToReadyState(bosunDeployment);
                msgQueue.add(responseMsg);
            } else {
                logger.info("Deployment " + bosunDeployment.printString() +
                            " is already running but with  the incorrect model id: '" +
                            deploymentStatus.getCurrentModelId() + "', relaunching the deployment");

                reLaunchDeployment(pe, bosunDeployment, action.getId());
            }
        } else {
            logger.info("Deployment " + bosunDeployment.printString() +
                        " is not running, launching it");
            reLaunchDeployment(pe, bosunDeployment, action.getId());
        }
    }

    private void recoverStopAction(BosunPredictionEnvironment pe,
                                   BosunDeployment bosunDeployment,
                                   BosunDeploymentStatus deploymentStatus,
                                   BosunPEAction action) {
        String stopTriggerStr = (String) action.getParameters().get("stopTrigger");
        BosunPEAction.StopTrigger stopTrigger = BosunPEAction.StopTrigger.fromString(stopTriggerStr);

        logger.info("Recovering the 'Stop' action for deployment " + bosunDeployment.printString() +
                " Trigger: " + stopTrigger.name());

        // Get the latest deployment status
        BosunHealth deploymentHealth = deploymentStatus.getHealth();
        // Health only changes the log line. The stop is queued in every case, with
        // deploymentDeleted true only for a DELETED trigger.
        if (deploymentHealth != BosunHealth.OK && deploymentHealth != BosunHealth.WARNING) {
            logger.info("Deployment " + bosunDeployment.printString() +
                        " is in failed state, forcing thedeployment stop");
        } else {
            logger.info("Deployment " + bosunDeployment.printString() +
                        " is running, stopping it");
        }
        stopDeployment(pe, bosunDeployment,
                stopTrigger == BosunPEAction.StopTrigger.DELETED, action.getId());
    }

    /**
     * A model replacement found in progress is recovered as follows. If the new package cannot be
     * fetched, the action fails. A healthy deployment already on the new model ID is marked READY
     * and reported as done, with the current package as old and the fetched one as new. A healthy
     * deployment on another model gets a replacement queued. An unhealthy deployment is switched
     * to the new package and relaunched.
     */
    private void recoverModelReplacementAction(BosunPredictionEnvironment pe,
                                               BosunDeployment bosunDeployment,
                                               BosunDeploymentStatus deploymentStatus,
                                               BosunPEAction action) {
        String newModelPackageId = (String) action.getParameters().get("newModelPackageId");
        BosunModelPackage newModelPackage = getModelPackage(newModelPackageId);

        if (newModelPackage == null) {
            String error = "Failed to get new model package";
            sendFailureStatusResponse(pe, bosunDeployment, error, BosunMsgType.REPLACE_MODEL, action);
            return;
        }

        // Get the latest deployment status
        BosunHealth deploymentHealth = deploymentStatus.getHealth();
        if (deploymentHealth == BosunHealth.OK || deploymentHealth == BosunHealth.WARNING) {
            if (deploymentStatus.getCurrentModelId().contentEquals(newModelPackage.getModelId())) {
                // The deployment is already replaced with the new model
                String message = "Deployment " + bosunDeployment.printString() +
                        " is already running with  the new and correct model id: '" +
                        deploymentStatus.getCurrentModelId() +
                        "', skipping the model replacement action";
                BosunPEStatus peStatus = BosunPEStatus.successPEStatus(bosunDeployment, message, action.getId());
                StatusResponseMsg statusResponseMsg =
                        new ReplaceModelStatusResponseMsg(pe, bosunDeployment, peStatus,
                                bosunDeployment.getModelPackage(), newModelPackage);

                logger.info(message);
                updateDeploymentToReadyState(bosunDeployment);
                msgQueue.add(statusResponseMsg);
            } else {
                logger.info("Deployment " + bosunDeployment.printString() +
                        " is already running but with  the incorrect model id: '" +
                        deploymentStatus.getCurrentModelId() + "', relaunching the deployment");
                replaceModelInDeployment(pe, bosunDeployment,
                    bosunDeployment.getModelPackage(), newModelPackage, action.getId());
            }
        } else {
            logger.info("Deployment " + bosunDeployment.printString() +
                    " is in failed state, relaunching it with new model");
            // The package is set before the relaunch is queued, so the relaunch starts the new
            // model.
            bosunDeployment.setModelPackage(newModelPackage);
            reLaunchDeployment(pe, bosunDeployment, action.getId());
        }
    }

    /**
     * Called once per PE, when the action-queue mode first adds it, to pick up actions that were
     * started but not finished.
     */
    private void resumeInProgressActions(BosunPredictionEnvironment bosunPE) {
        if (bosunPE == null) {
            logger.warn("Management Agent prediction environment not provided");
            return;
        }

        List<BosunPEAction> actionList;
        try {
            actionList = bosunMLOpsClient.getInProgressActions(bosunPE.getId());
        } catch (DRMLOpsConnectionException e) {
            logger.warn("Failed to fetch list of action - " + e.getMessage());
            return;
        }

        logger.info("Found " + actionList.size() + " incomplete actions");
        for (BosunPEAction action : actionList) {
            String deploymentId = action.getDeploymentId();
            BosunDeployment bosunDeployment = bosunPE.getDeployment(deploymentId);

            if (bosunDeployment == null) {
                handleActionAfterPossibleDeletion(bosunPE, action);
                continue;
            }

            // Get the latest deployment status
            BosunDeploymentStatus deploymentStatus = bosunDeployment.queryDeploymentStatus(statusTimeoutSec);
            if (deploymentStatus == null) {
                String error = "Could not query the deployment status";
                sendFailureStatusResponse(bosunPE, bosunDeployment, error,
                        BosunMsgType.fromAction(action), action);
                continue;
            }

            // Action kinds other than these three are skipped without any response.
            switch (action.getAction()) {
                case LAUNCH_DEPLOYMENT: {
                    recoverLaunchAction(bosunPE, bosunDeployment, deploymentStatus, action);
                    break;
                }
                case STOP_DEPLOYMENT: {
                    recoverStopAction(bosunPE, bosunDeployment, deploymentStatus, action);
                    break;
                }
                case REPLACE_MODEL: {
                    recoverModelReplacementAction(bosunPE, bosunDeployment, deploymentStatus, action);
                    break;
                }
            }
        }
    }

    /**
     * Returns null on an HTTP error; callers turn that null into a failed action.
     */
    private BosunModelPackage getModelPackage(String modelPackageId) {
        try {
            return bosunMLOpsClient.getModelPackage(modelPackageId);
        } catch (DRHttpException e) {
            logger.error("Failed to get model package - " + e.getMessage());
            return null;
        }
    }

    private void sendFailureStatusResponse(BosunPredictionEnvironment mlopsPE,
                                           BosunDeployment bosunDeployment, String error,
                                           BosunMsgType msgType, BosunPEAction action) {
        BosunPEStatus peStatus = BosunPEStatus.failedPEStatus(bosunDeployment, error, action);
        StatusResponseMsg responseMsg = new StatusResponseMsg(mlopsPE, bosunDeployment, peStatus, msgType);

        msgQueue.add(responseMsg);
    }

    /**
     * Reports on an action whose deployment is not tracked. A placeholder deployment with state
     * UNKNOWN and the package from buildDOAModelPackage exists only so that a status response can
     * be formed. A stop with the DELETED trigger counts as a success because the deployment is
     * already gone. Every other case is reported as failed.
     */
    private void handleActionAfterPossibleDeletion(BosunPredictionEnvironment bosunPE, BosunPEAction action) {
        BosunMsgType msgType = BosunMsgType.fromAction(action);
        String errMsg = "Could not find the deployment for action '" + action.getAction().name() + "', probably deleted?";
        BosunModelPackage modelPackage = BosunModelPackage.buildDOAModelPackage();
        BosunDeployment bosunDeployment = new BosunDeployment(action.getDeploymentId(), BosunDeploymentState.UNKNOWN);
        bosunDeployment.setModelPackage(modelPackage);

        if (action.getAction() == BosunPEAction.Action.STOP_DEPLOYMENT) {
            String stopTriggerStr = (String) action.getParameters().get("stopTrigger");
            BosunPEAction.StopTrigger stopTrigger = BosunPEAction.StopTrigger.fromString(stopTriggerStr);
            if (stopTrigger == BosunPEAction.StopTrigger.DELETED) {
                logger.warn(errMsg + " Marking this action with id '" +
                        action.getId() + "' success, because deployment is already deleted");
                BosunPEStatus peStatus = BosunPEStatus.successPEStatus(bosunDeployment, errMsg, action.getId());
                StatusResponseMsg responseMsg = new StatusResponseMsg(bosunPE, bosunDeployment, peStatus, msgType);
                msgQueue.add(responseMsg);
            } else {
                logger.warn(errMsg + " Marking this action with id '" +
                        action.getId() + "' failed");
                sendFailureStatusResponse(bosunPE, bosunDeployment, errMsg, msgType, action);
            }
        } else {
            logger.warn(errMsg + " Marking this action with id '" +
                    action.getId() + "' failed");
            sendFailureStatusResponse(bosunPE, bosunDeployment, errMsg, msgType, action);
        }
    }

    /**
     * Queues a message for each pending action of one PE, with the action ID attached. Launch by
     * ACTIVATED, stop and model replacement need the deployment to be tracked. CREATED and
     * RELAUNCHED fetch it from MLOps instead.
     */
    private void pollPEActionsAndExecute(BosunPredictionEnvironment bosunPE) {
        if (!bosunActionQueueSupported) {
            return;
        }

        if (bosunPE == null) {
            logger.warn("Management Agent prediction environment not provided");
            return;
        }

        List<BosunPEAction> actionList;
        try {
            actionList = bosunMLOpsClient.getPendingActionsOnPE(bosunPE.getId());
        } catch (DRMLOpsConnectionException e) {
            logger.warn("Failed to fetch list of action - " + e.getMessage());
            return;
        }

        if (actionList == null || actionList.size() == 0) {
            logger.debug("No action to execute.");
            return;
        }

        // Execute the actions
        for (BosunPEAction action : actionList) {
            BosunDeployment bosunDeployment;
            switch (action.getAction()) {
                case LAUNCH_DEPLOYMENT: {
                    String deploymentId = action.getDeploymentId();
                    Map<String, Object> actionParameters = action.getParameters();
                    String launchTriggerStr =
                            (String) actionParameters.get("launchTrigger");
                    BosunPEAction.LaunchTrigger launchTrigger =
                            BosunPEAction.LaunchTrigger.fromString(launchTriggerStr);

                    switch (launchTrigger) {
                        case ACTIVATED: {
                            bosunDeployment = bosunPE.getDeployment(deploymentId);
                            if (bosunDeployment == null) {
                                handleActionAfterPossibleDeletion(bosunPE, action);
                                // Inside the nested switch, continue still applies to the
                                // enclosing for loop and moves on to the next action.
                                continue;
                            }

                            logger.info("Deployment: " + bosunDeployment.printString() + " being activated");
                            launchDeployment(bosunPE, bosunDeployment, action.getId());
                            break;
                        }
                        case CREATED:
                        case RELAUNCHED: {
                            // Fetch the deployment object from MLOps and attach this PE to it
                            try {
                                bosunDeployment = bosunMLOpsClient.getDeployment(deploymentId);
                            } catch (DRMLOpsConnectionException e) {
                                logger.warn("Failed to fetch the deployment object from MLOps: " + e.getMessage() + " Continuing...");
                                continue;
                            }

                            if (bosunDeployment == null) {
                                logger.error("Could not find deployment with ID '" + deploymentId +
                                        "' at MLOps, skipping this Launch action: " + action.toString());
                                continue;
                            }

                            // The fetched deployment is not added to the PE here; updateDeployment
                            // adds it when the launch response arrives.
                            bosunDeployment.setPredictionEnvironment(bosunPE);
                            bosunDeployment.setLaunchParametersFromAction(action);

                            if (launchTrigger == BosunPEAction.LaunchTrigger.CREATED) {
                                logger.info("Deployment: " + bosunDeployment.printString() + " being created");
                                launchDeployment(bosunPE, bosunDeployment, action.getId());
                            } else {
                                logger.info("Deployment: " + bosunDeployment.printString() + " being relaunched");
                                reLaunchDeployment(bosunPE, bosunDeployment, action.getId());
                            }
                            break;
                        }
                        case UNKNOWN: {
                            bosunDeployment = new BosunDeployment(deploymentId, BosunDeploymentState.UNKNOWN);
                            String error = "Unhandled launch trigger: '" + launchTriggerStr + "'";
                            sendFailureStatusResponse(bosunPE, bosunDeployment, error,
                                    BosunMsgType.LAUNCH_DEPLOYMENT, action);
                            continue;
                        }
                    }
                    break;
                }
                case STOP_DEPLOYMENT: {
                    bosunDeployment = bosunPE.getDeployment(action.getDeploymentId());
                    if (bosunDeployment == null) {
                        handleActionAfterPossibleDeletion(bosunPE, action);
                        continue;
                    }

                    logger.info("Stopping deployment: " + bosunDeployment.printString());
                    String stopTriggerStr = (String)
                            action.getParameters().get("stopTrigger");
                    BosunPEAction.StopTrigger stopTrigger =
                            BosunPEAction.StopTrigger.fromString(stopTriggerStr);

                    switch(stopTrigger) {
                        case DEACTIVATED: {
                            logger.info("Deployment: " + bosunDeployment.printString() + " being deactivated");
                            break;
                        }
                        case DELETED: {
                            logger.info("Deployment: " + bosunDeployment.printString() + " being deleted");
                            break;
                        }
                        // Any trigger other than DEACTIVATED or DELETED is reported as failed, and
                        // nothing is stopped.
                        default: {
                            String error = "Unhandled stop trigger: '" + stopTriggerStr + "'";
                            sendFailureStatusResponse(bosunPE, bosunDeployment, error,
                                    BosunMsgType.STOP_DEPLOYMENT, action);
                            continue;
                        }
                    }

                    stopDeployment(bosunPE, bosunDeployment,
                            stopTrigger == BosunPEAction.StopTrigger.DELETED, action.getId());
                    break;
                }
                case REPLACE_MODEL: {
                    bosunDeployment = bosunPE.getDeployment(action.getDeploymentId());
                    if (bosunDeployment == null) {
                        handleActionAfterPossibleDeletion(bosunPE, action);
                        continue;
                    }

                    logger.info("Executing model replacement, currently running model: " +
                                bosunDeployment.printModelInfo());
                    String newModelPackageId =
                            (String) action.getParameters().get("newModelPackageId");
                    BosunModelPackage newModelPackage = getModelPackage(newModelPackageId);

                    if (newModelPackage == null) {
                        String error = "Failed to get new model package";
                        sendFailureStatusResponse(bosunPE, bosunDeployment, error,
                                BosunMsgType.REPLACE_MODEL, action);
                        continue;
                    }
                    replaceModelInDeployment(bosunPE, bosunDeployment,
                            bosunDeployment.getModelPackage(), newModelPackage, action.getId());
                    break;
                }
                // Other action kinds are logged and skipped without a status response.
                default: {
                    logger.debug("No action to execute");
                    break;
                }
            }
        }
    }

    /**
     * Polls the MLOps service to request changes to prediction environment
     * and their associated state/deployments.
     */
    public void pollMLOpsService() {
        logger.debug("Polling MLOps Service for new information");
        try {
            buildPEMonitorList();
        } catch (Exception e) {
            // Every exception is caught here because an exception escaping a TimerTask ends the
            // Timer's thread and cancels all its later runs, which would stop MLOps polling for
            // good.
            logger.error("Polling thread failure: " + e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            logger.error(sw.toString());
        }
    }

    /**
     * Requests status for each currently monitored Prediction Environment
     *  For each PE, a status request message is constructed and pushed into the status queue
     */
    public void requestStatus() {
        logger.debug("Pushing status request to the queue");
        // One request per monitored PE, not per deployment. This runs on the status Timer's
        // thread.
        for (BosunPredictionEnvironment predEnv : predEnvMonitorList) {
            StatusRequestMsg statusRequestMsg = new StatusRequestMsg(predEnv, null);
            logger.debug("Requesting status for PE ID: '" + predEnv.getId() + "'");
            statusQueue.add(statusRequestMsg);
        }
    }

    /**
     * Updates the deployment state with the deployment data in status response message
     * @param statusResponseMsg status response message from plugin
     */
    public void updateDeployment(StatusResponseMsg statusResponseMsg) {
        BosunMsgType requestMsgType = statusResponseMsg.getRequestMsgType();
        if (requestMsgType == BosunMsgType.STATUS_REQUEST) {
            // Nothing to update, its a standard status request message
            return;
        }

        BosunPEStatus peStatus = statusResponseMsg.getPEStatus();
        if (!peStatus.containsDeployment()) {
            logger.debug("No deployment in PE to handle status data");
            return;
        }

        BosunDeployment updatedDeployment = statusResponseMsg.getDeployment();
        String peId = statusResponseMsg.getPeId();
        String deploymentId = updatedDeployment.getDeploymentId();
        BosunPredictionEnvironment bosunPE = getMonitoredPE(peId);
        // Expects the PE to be monitored. A deployment missing from it is handled per request type
        // below.
        BosunDeployment deployment = bosunPE.getDeployment(deploymentId);

        switch(requestMsgType) {
            case LAUNCH_DEPLOYMENT:
            // A launch response for a tracked deployment also forces it to ACTIVE, so the next
            // poll's comparison treats it as running.
            case RELAUNCH_DEPLOYMENT: {
                if (deployment == null) {
                    // Could be a new deployment
                    bosunPE.addDeployment(updatedDeployment);
                } else {
                    deployment.updateWith(updatedDeployment);
                    // The deployment is launched, updating the mlops status
                    deployment.setMlopsStatus(MLOpsDeploymentStatus.ACTIVE);
                }
                break;
            }
            case STOP_DEPLOYMENT: {
                if (deployment == null) {
                    // Already deleted/removed from our state
                } else if (statusResponseMsg instanceof StopDeploymentResponseMsg) {
                    StopDeploymentResponseMsg stopDeploymentResponseMsg = (StopDeploymentResponseMsg) statusResponseMsg;
                    if (stopDeploymentResponseMsg.isDeploymentDeleted()) {
                        // Removed from the collection and through removeDeployment. A stop without
                        // deletion keeps the deployment, marked INACTIVE.
                        bosunPE.getDeployments().removeIf(_deployment -> _deployment.getDeploymentId().equals(deploymentId));
                        bosunPE.removeDeployment(deployment);
                    } else {
                        deployment.updateWith(updatedDeployment);
                        deployment.setMlopsStatus(MLOpsDeploymentStatus.INACTIVE);
                    }
                }
                break;
            }
            case REPLACE_MODEL: {
                if (deployment != null) {
                    deployment.updateWith(updatedDeployment);
                    // Only the dedicated response type carries the new package. A plain
                    // StatusResponseMsg for REPLACE_MODEL merges data but keeps the current
                    // package.
                    if (statusResponseMsg instanceof ReplaceModelStatusResponseMsg) {
                        ReplaceModelStatusResponseMsg responseMsg = (ReplaceModelStatusResponseMsg) statusResponseMsg;
                        deployment.lock();
                        try {
                            deployment.setModelPackage(responseMsg.getNewModelPackage());
                        } finally {
                            deployment.unlock();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles the status data from plugin (status/health of PEs, deployments)
     * @param statusResponseMsg status response message from plugin
     */
    public void handleStatusData(StatusResponseMsg statusResponseMsg) {
        BosunPEStatus peStatus = statusResponseMsg.getPEStatus();
        if (!peStatus.containsDeployment()) {
            logger.debug("No deployment in PE to handle status data");
            return;
        }
        BosunMsgType requestMsgType = statusResponseMsg.getRequestMsgType();
        String peId = statusResponseMsg.getPeId();
        // Only the first deployment status in the response is looked at.
        String deploymentId = peStatus.getFirstDeploymentStatus().getDeploymentId();
        // Relies on updateDeployment having run first. A deployment created by a CREATED launch
        // action is only added to the PE there. For a replacement, the new package is already set
        // there before the revert below can put the old one back.
        BosunDeployment deployment = getMonitoredDeployment(peId, deploymentId);

        if (deployment == null) {
            // The deployment is not part of the monitored state, ignore this status message
            return;
        }

        switch (requestMsgType) {
            case LAUNCH_DEPLOYMENT:
            case RELAUNCH_DEPLOYMENT: {
                Map<String, Object> data = peStatus.getData();
                // The status response has the URL information, push to MLOps service
                if (data != null && data.containsKey(DEPLOYMENT_PREDICTION_URL_KEY)) {
                    try {
                        bosunMLOpsClient.updatePredictionUrl(deploymentId,
                                (String) data.get(DEPLOYMENT_PREDICTION_URL_KEY));
                    } catch (DRMLOpsConnectionException e) {
                        // A failed URL update does not prevent the launch from being recorded
                        // below.
                        logger.error("Failed to update predictions URL for the deployment '" + deploymentId + "' launched, continuing");
                    }
                }

                // Completed a successful launch action
                deployment.lock();
                try {
                    deployment.setLaunchedAtLeastOnce();
                } finally {
                    deployment.unlock();
                }
                break;
            }
            case REPLACE_MODEL: {
                Map<String, Object> data = peStatus.getData();
                // The status response tells whether the old model is still in use
                if (data != null && data.containsKey(DEPLOYMENT_OLD_MODEL_IN_USE_KEY)) {
                    boolean value = (boolean) data.get(DEPLOYMENT_OLD_MODEL_IN_USE_KEY);

                    // Revert to the previous model at MLOps service only when the
                    // action queue is not supported
                    if (value && !bosunActionQueueSupported) {
                        // Without the action queue only. If the MLOps call fails, the method
                        // returns and the deployment keeps the new package set by
                        // updateDeployment.
                        ReplaceModelStatusResponseMsg responseMsg = (ReplaceModelStatusResponseMsg) statusResponseMsg;
                        String oldModelPackageId = responseMsg.getOldModelPackage().getId();
                        try {
                            bosunMLOpsClient.revertToOldModel(deploymentId, oldModelPackageId);
                        } catch (DRMLOpsConnectionException e) {
                            logger.error("Failed to revert the model on the deployment '" + deploymentId + "', continuing");
                            return;
                        }

                        // The old model is back in the deployment, update its state accordingly
                        deployment.lock();
                        try {
                            deployment.setModelPackage(responseMsg.getOldModelPackage());
                        } finally {
                            deployment.unlock();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles the status response message received from plugin worker
     * @param queueItem Queued BosunMsgWorker message (a StatusResponseMsg)
     */
    @Override
    public void processQueueItem(Object queueItem) {
        // Items are expected to be StatusResponseMsg; anything else fails this cast.
        StatusResponseMsg statusResponseMsg = (StatusResponseMsg) queueItem;
        String peId = statusResponseMsg.getPeId();
        BosunMsgType requestMsgType = statusResponseMsg.getRequestMsgType();
        BosunPEStatus peStatus = statusResponseMsg.getPEStatus();

        logger.debug("Received status response for PE ID: '" + peId
                + "' - " + peStatus.toString());

        // Update MLOps Service with PE status details
        try {
            // MLOps is told the status before any local state changes. If it cannot be reached,
            // the local updates below still happen and only logStatus is skipped.
            bosunMLOpsClient.sendPredictionEnvironmentStatus(peId, peStatus);
            logStatus(peId, peStatus, requestMsgType);
        } catch(DRMLOpsConnectionException e) {
            logger.warn("Could not connect to MLOps service, cannot update the status");
        }

        // The status response may inform us of the deployment being launched
        // or some of its details changed, update this deployment state
        updateDeployment(statusResponseMsg);

        // Handle status data carried in the response
        handleStatusData(statusResponseMsg);
    }

    private void logStatus(String peId, BosunPEStatus peStatus, BosunMsgType requestMsgType) {
        BosunPredictionEnvironment mlopsPE = getMonitoredPE(peId);
        // Status for a PE that is not monitored is still sent to MLOps, but is not logged here.
        if (mlopsPE == null) {
            return;
        }

        logger.debug("Received status response for action: '"
                + requestMsgType.toActionString() + "'");

        // Report the PE level action status
        peStatus.log(mlopsPE.getName());

        // Report the deployment level action status/health
        for (BosunDeploymentStatus deploymentStatus : peStatus.getDeployments()) {
            BosunDeployment deployment = getMonitoredDeployment(peId, deploymentStatus.getDeploymentId());
            if (deployment == null) {
                continue;
            }

            // A stopped deployment gets a single line instead of its health report.
            if (deployment.isStopped()) {
                logger.info("Deployment '" + deployment.getLabel() + "' is stopped");
            } else {
                deploymentStatus.log(deployment.getLabel());
            }
        }
    }

    /**
     * Shutdown the worker threads and notify the plugins of the monitored PEs.
     */
    public void stop(String reason) {
        mlopsPollTimer.cancel();
        statusRequestTimer.cancel();
        super.stop();
        for (BosunPredictionEnvironment predEnv : predEnvMonitorList) {
            BosunPlugin plugin;
            try {
                // The plugin is looked up again from the factory rather than taken from the PE, so
                // PEs whose plugin failed to load are still tried. A failed lookup skips only that
                // PE.
                plugin = BosunPluginFactory.getPluginForPEID(predEnv.getId());
            } catch (Exception e) {
                logger.error("Failed to get plugin for Pred Env ID: " +
                        predEnv.getId() + " Error: " + e.getMessage());
                continue;
            }

            // Notify the plugin of the shutdown
            plugin.onBosunShutdown(predEnv.getPluginContext(), predEnv.getDeploymentIdList(), reason);
        }
    }

    private BosunPredictionEnvironment getMonitoredPE(String peId) {
        // Linear search by ID; returns null when the PE is not monitored.
        return predEnvMonitorList.stream().filter(pe -> pe.getId()
                .equals(peId)).findAny().orElse(null);
    }

    private BosunDeployment getMonitoredDeployment(String peId, String deploymentId) {
        BosunPredictionEnvironment mlopsPE = getMonitoredPE(peId);

        if (mlopsPE == null) {
            return null;
        }

        return mlopsPE.getDeployments().stream().filter(dep ->
                dep.getDeploymentId().equals(deploymentId)).findAny().orElse(null);
    }

    /**
     * Stops every running deployment that the monitored state does not know, directly through the
     * plugin and without the action queues. This includes all deployments of a PE that is not
     * monitored, for example one skipped because MLOps could not be reached. Nothing is launched
     * here.
     */
    public void handleRunningDeployments(List<Bosun.BosunRunningDeploymentContext> runningDeployments) {
        if (runningDeployments == null || runningDeployments.isEmpty()) {
            return;
        }

        for (Bosun.BosunRunningDeploymentContext runningDeploymentContext : runningDeployments) {
            BosunDeployment runningDeployment = runningDeploymentContext.getDeployment();
            String deploymentId = runningDeployment.getDeploymentId();
            String peId = runningDeploymentContext.getPeId();
            BosunPlugin plugin = runningDeploymentContext.getPlugin();
            Object pluginContext = runningDeploymentContext.getPeContext();
            BosunDeployment mlopsDeployment = getMonitoredDeployment(peId, deploymentId);
            if (mlopsDeployment == null) {
                logger.info("No MLOps deployment found with ID: '" + deploymentId + "', stopping the running deployment now");

                plugin.stopDeployment(pluginContext, new BosunPluginActionInterface(peId, deploymentId));
                logger.info("Stopped the deployment with ID: '" + deploymentId + "'");
            }
        }
    }

    /**
     * Builder class to create a BosunDRWorker.
     */
    public static class Builder {
        /**
         * The fields are public and unchecked. The client and the PE registry are used in the
         * constructor, both intervals must be positive for the timers, and statusTimeoutSec stays
         * 0 unless setStatusTimeout is called.
         */
        public BlockingQueue<Object> responseQueue;
        public BlockingQueue<Object> actionQueue;
        public long statusUpdateIntervalSec;
        public BlockingQueue<Object> statusQueue;
        public long mlopsPollIntervalSec;
        public BosunMLOpsClient bosunMLOpsClient;
        public BosunPERegistry peRegistry;
        public long statusTimeoutSec;

        public Builder setResponseQueue(BlockingQueue<Object> responseQueue) {
            this.responseQueue = responseQueue;
            return this;
        }

        public Builder setStatusUpdateIntervalSec(long statusUpdateIntervalSec) {
            this.statusUpdateIntervalSec = statusUpdateIntervalSec;
            return this;
        }

        public Builder setActionQueue(BlockingQueue<Object> actionQueue) {
            this.actionQueue = actionQueue;
            return this;
        }

        public Builder setStatusQueue(BlockingQueue<Object> statusQueue) {
            this.statusQueue = statusQueue;
            return this;
        }

        public Builder setMlopsPollIntervalSec(long mlopsPollIntervalSec) {
            this.mlopsPollIntervalSec = mlopsPollIntervalSec;
            return this;
        }

        public Builder setBosunMLOpsClient(BosunMLOpsClient bosunMLOpsClient) {
            this.bosunMLOpsClient = bosunMLOpsClient;
            return this;
        }

        public Builder setPERegistry(BosunPERegistry peRegistry) {
            this.peRegistry = peRegistry;
            return this;
        }

        public BosunDRWorker build() {
            // Building starts both timers and runs the first PE sync on the calling thread.
            return new BosunDRWorker(this);
        }

        public Builder setStatusTimeout(long statusTimeoutSec) {
            this.statusTimeoutSec = statusTimeoutSec;
            return this;
        }
    }
}
