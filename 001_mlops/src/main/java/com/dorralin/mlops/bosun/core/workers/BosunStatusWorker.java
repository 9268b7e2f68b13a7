/*
 * Turns each status request taken from the worker queue into a status response for one prediction
 * environment. processQueueItem looks up the plugin for the request's PE id and asks it for the PE
 * status under a time limit. It then reconciles that status with the environment's deployments:
 * stopped ones get a built stopped status, and running ones update their own state from what the
 * plugin reported. If the plugin reported no deployments at all, each deployment that can be
 * locked without waiting is queried directly instead. The finished status is added to the shared
 * response queue.
 */
package com.dorralin.mlops.bosun.core.workers;

import com.dorralin.mlops.bosun.core.BosunTimeoutEnforcer;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.deployment.BosunDeploymentState;
import com.dorralin.mlops.bosun.core.messages.StatusRequestMsg;
import com.dorralin.mlops.bosun.core.messages.StatusResponseMsg;
import com.dorralin.mlops.bosun.core.plugin.BosunPlugin;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginFactory;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunDeploymentStatus;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosunStatusWorker extends BosunMsgWorker {
    private static final Logger logger = LoggerFactory.getLogger(BosunStatusWorker.class);

    public static final String THREAD_PREFIX = "StatusWorker";
    private static final String GET_PE_STATUS_ACTION = "Get PE Status";
    /**
     * Supplied by the caller through the constructor; this class only adds finished responses to
     * it and never takes from it.
     */
    public PriorityBlockingQueue<Object> responseQueue;
    /**
     * Time limit in seconds, used both for the plugin's PE status call and for each direct
     * deployment query in the fallback pass.
     */
    private long statusWorkerTimeoutSec;

    public BosunStatusWorker(BlockingQueue<Object> requestQueue,
                             PriorityBlockingQueue<Object> statusResponseQueue,
                             long statusWorkerTimeoutSec) {
        super(THREAD_PREFIX, requestQueue);
        this.statusWorkerTimeoutSec = statusWorkerTimeoutSec;
        this.responseQueue = statusResponseQueue;
    }

    /**
     * This method will be invoked for each item in the queue.  It is responsible for processing the item and
     * finding plugins capable of doing work.
     */
    @Override
    public void processQueueItem(Object queueItem) {
        // A queue item of any other type throws ClassCastException here, which the base run loop
        // catches and logs before moving on.
        StatusRequestMsg statusRequestMsg = (StatusRequestMsg) queueItem;
        BosunPredictionEnvironment predEnv = statusRequestMsg.getPredictionEnvironment();
        String peId =  statusRequestMsg.getPeId();
        Object pluginContext = statusRequestMsg.getPluginContext();

        // Find the correct plugin that can handle the status request
        BosunPlugin plugin;
        try {
            // When no plugin matches the PE id, the error is logged and the request is dropped
            // with no response written.
            plugin = BosunPluginFactory.getPluginForPEID(peId);
        }
        catch (Exception err) {
            logger.error("Failed to process status request for PE ID: '" + peId + "' Error: " + err.getMessage());
            return;
        }

        BosunPluginActionInterface statusActionInterface = new BosunPluginActionInterface(predEnv);
        BosunPEStatus peStatus;
        boolean pluginReturnedNoStatuses;
        try {
            // Periodic PE status
            Callable<Object> peStatusTask = new Callable<Object>() {
                @Override
                public BosunPEStatus call() throws Exception {
                    return plugin.getPEStatus(pluginContext, statusActionInterface);
                }
            };
            // The plugin call is handed to the enforcer together with statusWorkerTimeoutSec in
            // seconds, and its result is cast to BosunPEStatus.
            BosunTimeoutEnforcer enforcer = new BosunTimeoutEnforcer(peStatusTask,
                                                                     null,
                                                                     GET_PE_STATUS_ACTION);
            peStatus = (BosunPEStatus) enforcer.executeAction(this.statusWorkerTimeoutSec, TimeUnit.SECONDS);
            // Checked before the loop below adds stopped statuses, so the fallback decision
            // depends only on what the plugin itself returned.
            pluginReturnedNoStatuses = peStatus.getDeployments().size() == 0;

            for (BosunDeployment deployment : predEnv.getDeployments()) {
                if (deployment.isStopped()) {
                    BosunDeploymentStatus deploymentStatus = deployment.buildStoppedStatus();
                    peStatus.addDeploymentStatus(deploymentStatus);
                }
                else {
                    // Deployments the plugin did not report are left untouched in this pass; the
                    // direct queries further down run only when the plugin reported none at all.
                    BosunDeploymentStatus deploymentStatus = peStatus.getStatusForDeployment(deployment.getDeploymentId());
                    if (deploymentStatus == null) {
                        continue;
                    }
                    // A missing model id is filled from the deployment's own current model id
                    // before the deployment updates its state from the status.
                    if (deploymentStatus.getCurrentModelId() == null) {
                        deploymentStatus.setCurrentModelId(deployment.getCurrentModelId());
                    }
                    deployment.updateStateBasedOnPeriodicStatus(deploymentStatus);
                }
            }
        } finally {
            // Runs even when the plugin call throws, releasing any deployment lock this thread
            // still holds so that later requests are not blocked by it.
            for (BosunDeployment deployment : predEnv.getDeployments()) {
                if (deployment.isLockedByCurrentThread()) {
                    logger.debug(getThreadName() + " unlocking deployment@1: " + deployment.toString());
                    deployment.unlock();
                }
            }
        }

        // Plugin returned no deployment statuses, so query each deployment directly
        if (pluginReturnedNoStatuses && predEnv.getDeployments().size() > 0) {
            for (BosunDeployment deployment : predEnv.getDeployments()) {
                // tryLock does not wait: a deployment locked elsewhere is skipped and gets no
                // status in this response.
                if (!deployment.tryLock())
                    continue;

                logger.debug(getThreadName() + " locking deployment@2: " + deployment.toString());
                try {
                    BosunDeploymentStatus deploymentStatus;
                    if (deployment.isStopped()) {
                        // The first pass already added a status for every stopped deployment, so
                        // an existing STOPPED entry would make a second one a duplicate; the
                        // continue still goes through the finally that unlocks.
                        BosunDeploymentStatus existing = peStatus.getStatusForDeployment(deployment.getDeploymentId());
                        if (existing != null && existing.getState() == BosunDeploymentState.STOPPED) {
                            continue;
                        }

                        deploymentStatus = deployment.buildStoppedStatus();
                    }
                    else {
                        // Uses the same time limit as the plugin call, and the result then updates
                        // the deployment's state just as a plugin-reported status would.
                        deploymentStatus = deployment.queryDeploymentStatus(this.statusWorkerTimeoutSec);
                        if (deploymentStatus.getCurrentModelId() == null) {
                            deploymentStatus.setCurrentModelId(deployment.getCurrentModelId());
                        }
                        deployment.updateStateBasedOnPeriodicStatus(deploymentStatus);
                    }
                    peStatus.addDeploymentStatus(deploymentStatus);
                } finally {
                    logger.debug(getThreadName() + " unlocking deployment@2: " + deployment.toString());
                    deployment.unlock();
                }
            }
        }

        // The second constructor argument is passed as null, and the message type is carried over
        // from the original request.
        StatusResponseMsg statusResponseMsg = new StatusResponseMsg(predEnv,
                                                                    null,
                                                                    peStatus,
                                                                    statusRequestMsg.getMsgType());

        logger.debug("Writing status response for PE ID: '" + peId + "'");
        // PriorityBlockingQueue is unbounded, so add never blocks; readers see items in the
        // queue's priority order rather than in arrival order.
        this.responseQueue.add(statusResponseMsg);
    }
}
