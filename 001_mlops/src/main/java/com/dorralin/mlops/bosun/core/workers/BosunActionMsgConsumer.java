/*
 * Executes deployment actions (launch, relaunch, stop and replace model) taken from per-deployment
 * message queues. processQueueItem locks a deployment, takes the message at the head of its queue
 * and passes it through changeDeploymentState, which uses actionToDeploymentState to pick the next
 * state and decide whether the plugin call runs at all. For launch, relaunch and replace,
 * getCurrentModel first fetches the model artifact under a timeout. The matching plugin method
 * then runs under a BosunTimeoutEnforcer, a response goes on the shared response queue, and the
 * returned health drives a second state change. On every exit path the deployment is re-added to
 * the global queue if it still has messages, and is then unlocked.
 */
package com.dorralin.mlops.bosun.core.workers;

import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.BosunModelPackage;
import com.dorralin.mlops.bosun.core.BosunTimeoutEnforcer;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.deployment.BosunDeploymentState;
import com.dorralin.mlops.bosun.core.messages.BosunMsg;
import com.dorralin.mlops.bosun.core.messages.BosunMsgType;
import com.dorralin.mlops.bosun.core.messages.ReplaceModelMsg;
import com.dorralin.mlops.bosun.core.messages.ReplaceModelStatusResponseMsg;
import com.dorralin.mlops.bosun.core.messages.StatusResponseMsg;
import com.dorralin.mlops.bosun.core.messages.StopDeploymentMsg;
import com.dorralin.mlops.bosun.core.messages.StopDeploymentResponseMsg;
import com.dorralin.mlops.bosun.core.modelConnector.BosunModelConnector;
import com.dorralin.mlops.bosun.core.modelConnector.BosunModelConnectorFactory;
import com.dorralin.mlops.bosun.core.modelConnector.BosunModelInfo;
import com.dorralin.mlops.bosun.core.plugin.BosunPlugin;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginFactory;
import com.dorralin.mlops.bosun.core.plugin.externalCommand.StatusBuilder;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunDeploymentStatus;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker for action messages. Items taken from the inherited request queue are BosunDeployment
 * objects, not messages, and each one is handled by processQueueItem.
 */
public class BosunActionMsgConsumer extends BosunMsgWorker {
  private static final Logger logger = LoggerFactory.getLogger(BosunActionMsgConsumer.class);
  public static final String THREAD_PREFIX = "ActionWorker";
  /**
   * Every response is added here, whether the action was skipped, failed, hit a download failure
   * or returned a plugin result; nothing is returned to the caller.
   */
  public PriorityBlockingQueue<Object> responseQueue;
  /**
   * Bounds the per-second polling in waitForStateChange and each BosunTimeoutEnforcer run, both
   * the model download and the plugin action.
   */
  private long actionWorkerTimeoutSec;
  /**
   * Passed to queryDeploymentStatus when the state machine must ask the environment about a
   * deployment in UNKNOWN or ERRORED state.
   */
  private long statusTimeoutSec;

  /**
   * Constructs the BosunActionMsgConsumer object
   *
   * @param index the index of action worker
   * @param requestQueue the message queue of objects that should be processed
   * @param statusResponseQueue the message queue for sending out the status/action response
   *     messages
   * @param actionWorkerTimeoutSec the action worker timeout, in seconds
   * @param statusTimeoutSec the status timeout, in seconds
   */
  public BosunActionMsgConsumer(
      int index,
      LinkedBlockingQueue<Object> requestQueue,
      PriorityBlockingQueue<Object> statusResponseQueue,
      long actionWorkerTimeoutSec,
      long statusTimeoutSec) {
    // The thread name is the prefix plus the index, so index 3 gives "ActionWorker-3".
    super(THREAD_PREFIX + "-" + index, requestQueue);
    this.actionWorkerTimeoutSec = actionWorkerTimeoutSec;
    this.responseQueue = statusResponseQueue;
    this.statusTimeoutSec = statusTimeoutSec;
  }

  /**
   * Polls the deployment state once per second and returns as soon as it differs from state, or
   * after about actionWorkerTimeoutSec polls. The caller goes on either way, so a timed-out wait
   * still leads to the transition. Example: with a timeout of 30, a deployment stuck in
   * SHUTTING_DOWN returns after roughly 30 seconds.
   */
  private void waitForStateChange(BosunDeployment deployment, BosunDeploymentState state) {
    for (int i = 0; i < actionWorkerTimeoutSec; i++) {
      BosunDeploymentState currentState = deployment.getDeploymentState();
      if (currentState != state) {
        return;
      }
      // An exception from sleep undoes the loop increment, so that attempt is not counted toward
      // the timeout.
      try {
        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
      } catch (Exception ex) {
        // continue
        i--;
      }
    }
  }

  /**
   * Maps the current state and an action to a DeploymentStateTransition. Along the way it may
   * block, query status or mark the deployment launched. Intent actions (LAUNCH, RELAUNCH, STOP,
   * REPLACE_MODEL) arrive before the plugin runs. Outcome actions (the success and failed
   * variants) arrive after it, and no outcome branch sets continueWithAction.
   */
  private DeploymentStateTransition actionToDeploymentState(
      BosunDeployment deployment, BosunDeploymentAction action) {
    BosunDeploymentState currentState = deployment.getDeploymentState();
    BosunDeploymentState newState = currentState;
    // These defaults mean the state is left alone and the action does not run. Any combination not
    // handled below, including INVALID, ends with these values after a log line.
    boolean skipTransition = true;
    boolean continueWithAction = false;
    String invalidStateTransitionError =
        "Deployment in state: '"
            + currentState.toString()
            + "' cannot process received action '"
            + action.toString()
            + "'";

    switch (action) {
      // A success is accepted from STOPPED or ERRORED as well as from the matching in-progress
      // state. From any other state, such as READY, it only logs an error and nothing changes.
      case LAUNCH_SUCCESS:
        switch (currentState) {
          case STOPPED:
          case LAUNCHING:
          case ERRORED:
            newState = BosunDeploymentState.READY;
            skipTransition = false;
            break;
          default:
            logger.error(invalidStateTransitionError);
            break;
        }
        break;
      case RELAUNCH_SUCCESS:
        switch (currentState) {
          case STOPPED:
          case RELAUNCHING:
          case ERRORED:
            newState = BosunDeploymentState.READY;
            skipTransition = false;
            break;
          default:
            logger.error(invalidStateTransitionError);
            break;
        }
        break;
      case REPLACE_MODEL_SUCCESS:
        switch (currentState) {
          case REPLACING_MODEL:
            newState = BosunDeploymentState.READY;
            skipTransition = false;
            // Marks the deployment as launched once its model replacement has succeeded.
            deployment.setLaunchedAtLeastOnce();
            break;
          default:
            logger.error(invalidStateTransitionError);
            break;
        }
        break;
      case STOP_SUCCESS:
        switch (currentState) {
          case SHUTTING_DOWN:
            newState = BosunDeploymentState.STOPPED;
            skipTransition = false;
            break;
          default:
            logger.error(invalidStateTransitionError);
            break;
        }
        break;
      // Failures move to ERRORED from any current state, without checking what that state is.
      case REPLACE_MODEL_FAILED:
      case STOP_FAILED:
      case LAUNCH_FAILED:
      case RELAUNCH_FAILED:
        newState = BosunDeploymentState.ERRORED;
        skipTransition = false;
        break;
      case LAUNCH:
        switch (currentState) {
          case ERRORED:
          case STOPPED:
          case NOT_FOUND:
            newState = BosunDeploymentState.LAUNCHING;
            skipTransition = false;
            continueWithAction = true;
            break;
          // A launch cannot start while the deployment is going down. The worker blocks until the
          // state leaves SHUTTING_DOWN or the wait times out, then moves to LAUNCHING either way.
          case SHUTTING_DOWN:
            // we have to wait for the dep to go down before launching it
            waitForStateChange(deployment, currentState);
            newState = BosunDeploymentState.LAUNCHING;
            skipTransition = false;
            continueWithAction = true;
            break;
          // The state is unknown, so the environment is asked directly. An OK health means the
          // deployment is already running, so it becomes READY and the plugin launch is skipped;
          // any other health proceeds to LAUNCHING.
          case UNKNOWN:
            // we have to query status
            BosunDeploymentStatus currentDeploymentStatus =
                deployment.queryDeploymentStatus(statusTimeoutSec);
            if (currentDeploymentStatus.getHealth() == BosunHealth.OK) {
              logger.info(
                  "Found deployment '"
                      + deployment.getLabel()
                      + "' ID: '"
                      + deployment.getDeploymentId()
                      + "' in good health, - \""
                      + currentDeploymentStatus.toString()
                      + "\", skipping the launch");
              deployment.setLaunchedAtLeastOnce();
              newState = BosunDeploymentState.READY;
            } else {
              newState = BosunDeploymentState.LAUNCHING;
              continueWithAction = true;
            }
            skipTransition = false;
            break;
          // Already launching, replacing or running, so neither the state nor the action changes
          // and the caller sends a skipped response. RELAUNCHING is not listed here and falls to
          // the default error.
          case LAUNCHING:
          case REPLACING_MODEL:
          case READY:
            // skip change
            break;
          default:
            logger.error(invalidStateTransitionError);
            break;
        }
        break;
      // Relaunch is accepted from every settled state, including READY. From an in-progress state
      // it first waits for that state to end.
      case RELAUNCH:
        switch (currentState) {
          case UNKNOWN:
          case ERRORED:
          case STOPPED:
          case NOT_FOUND:
          case READY:
            newState = BosunDeploymentState.RELAUNCHING;
            skipTransition = false;
            continueWithAction = true;
            break;
          case LAUNCHING:
          case SHUTTING_DOWN:
          case REPLACING_MODEL:
            waitForStateChange(deployment, currentState);
            newState = BosunDeploymentState.RELAUNCHING;
            skipTransition = false;
            continueWithAction = true;
            break;
          default:
            logger.error(invalidStateTransitionError);
            break;
        }
        break;
      case STOP:
        switch (currentState) {
          case LAUNCHING:
          case READY:
          case REPLACING_MODEL:
          case RELAUNCHING:
            newState = BosunDeploymentState.SHUTTING_DOWN;
            skipTransition = false;
            continueWithAction = true;
            break;
          // Example: a STOP for an ERRORED deployment whose queried health is UNKNOWN is treated
          // as not found and marked STOPPED without calling the plugin. Any other health goes to
          // SHUTTING_DOWN and the stop runs.
          case UNKNOWN:
          case ERRORED:
            // need to query status
            BosunDeploymentStatus currentDeploymentStatus =
                deployment.queryDeploymentStatus(statusTimeoutSec);
            if (currentDeploymentStatus.getHealth() == BosunHealth.UNKNOWN) {
              logger.info(
                  "Deployment '"
                      + deployment.getLabel()
                      + "' ID: '"
                      + deployment.getDeploymentId()
                      + "' not found, - \""
                      + currentDeploymentStatus.toString()
                      + "\", skipping the stop action");
              newState = BosunDeploymentState.STOPPED;
            } else {
              newState = BosunDeploymentState.SHUTTING_DOWN;
              continueWithAction = true;
            }
            skipTransition = false;
            break;
          // Already stopping or stopped, so the stop is skipped and the caller reports it as
          // skipped.
          case SHUTTING_DOWN:
          case STOPPED:
            newState = currentState;
            skipTransition = true;
            break;
          default:
            logger.error(invalidStateTransitionError);
            break;
        }
        break;
      // ERRORED is included, so a new model can be pushed to a failed deployment.
      case REPLACE_MODEL:
        switch (currentState) {
          case ERRORED:
          case READY:
            newState = BosunDeploymentState.REPLACING_MODEL;
            skipTransition = false;
            continueWithAction = true;
            break;
          case LAUNCHING:
          case REPLACING_MODEL:
            waitForStateChange(deployment, currentState);
            newState = BosunDeploymentState.REPLACING_MODEL;
            skipTransition = false;
            continueWithAction = true;
            break;
          // An UNKNOWN health here marks the deployment STOPPED instead of attempting the
          // replacement.
          case UNKNOWN:
            // need to query status
            BosunDeploymentStatus currentDeploymentStatus =
                deployment.queryDeploymentStatus(statusTimeoutSec);
            if (currentDeploymentStatus.getHealth() == BosunHealth.UNKNOWN) {
              logger.info(
                  "Deployment '"
                      + deployment.getLabel()
                      + "' ID: '"
                      + deployment.getDeploymentId()
                      + "' not found, - \""
                      + currentDeploymentStatus.toString()
                      + "\", skipping the replace model action");
              newState = BosunDeploymentState.STOPPED;
            } else {
              newState = BosunDeploymentState.REPLACING_MODEL;
              continueWithAction = true;
            }
            skipTransition = false;
            break;
          // The action is skipped as in the default case, but with a message naming the action and
          // state.
          case SHUTTING_DOWN:
          case STOPPED:
            newState = currentState;
            skipTransition = true;
            logger.error(
                "Cannot perform action: '"
                    + action.toString()
                    + "' when deployment is in state '"
                    + currentState.toString()
                    + "'");
            break;
          default:
            logger.error(invalidStateTransitionError);
            break;
        }
        break;
      // Reached for INVALID and DOWNLOAD_MODEL, which have no state rules.
      default:
        logger.warn("Cannot handle action '" + action.toString() + "', skipping change");
    }
    return new DeploymentStateTransition(newState, skipTransition, continueWithAction);
  }

  /**
   * Sends an error response for the action.
   *
   * @param deployment Current Deployment object to uniquely identify the deployment
   * @param bosunMsg the message for which the error response needs to be generated
   * @param error the string logging for the failed action
   */
  private void sendErrorResponse(BosunDeployment deployment, BosunMsg bosunMsg, String error) {
    // Uses the deployment's own prediction environment, while sendResponseMessage uses the one
    // carried by the message.
    BosunPredictionEnvironment predEnv = deployment.getPredictionEnvironment();
    logger.error(error);
    // Only queues a failure response; the deployment state is not changed here.
    BosunPEStatus peStatus =
        StatusBuilder.combinedStatusFailedAction(deployment, bosunMsg, error);
    StatusResponseMsg statusResponseMsg =
        new StatusResponseMsg(predEnv, deployment, peStatus, bosunMsg.getMsgType());
    responseQueue.add(statusResponseMsg);
  }

  /**
   * Fetches the model artifact and returns its path, or returns null after a failure response has
   * already been queued. The execution type, location and download info all come from
   * modelPackage, which for a replacement is the new package.
   */
  private String getCurrentModel(
          BosunDeployment deployment, BosunMsg bosunMsg, boolean downloadFromRegistry, BosunModelPackage modelPackage) {
    String modelPath = null;
    // The connector is resolved from the factory's configuration on each call.
    final BosunModelConnector modelConnector = BosunModelConnectorFactory.getConfiguredModelConnector();
    String modelFormat = null;
    BosunPredictionEnvironment predEnv = deployment.getPredictionEnvironment();

    // Dedicated models need a format the prediction environment supports, and external models need
    // a non-empty location. Other execution types pass with a null format. Neither check moves the
    // deployment state, unlike the download failures further down.
    if (modelPackage.getModelExecutionType() == BosunModelPackage.ModelExecutionType.DEDICATED) {
      modelFormat = predEnv.getModelFormatSupportedForDRModels();
      if (modelFormat == null) {
        sendErrorResponse(
            deployment, bosunMsg, "No supported model format found for DorraLin Models");
        return null;
      }
    } else if (modelPackage.getModelExecutionType() == BosunModelPackage.ModelExecutionType.EXTERNAL) {
      String modelLocation = modelPackage.getModelLocation();
      if (modelLocation == null || modelLocation.isEmpty()) {
        sendErrorResponse(
            deployment,
            bosunMsg,
            "Model 'Location' needs to be set on the external model package");
        return null;
      }
    }

    final BosunModelInfo modelInfo =
        new BosunModelInfo(modelPackage, deployment.getDeploymentId(), modelFormat, downloadFromRegistry);
    // Wrapped in a Callable so BosunTimeoutEnforcer can bound the download by
    // actionWorkerTimeoutSec and label it DOWNLOAD_MODEL.
    Callable<Object> task =
        new Callable<Object>() {
          @Override
          public String call() throws Exception {
            return modelConnector.getModel(modelInfo);
          }
        };
    BosunTimeoutEnforcer enforcer =
        new BosunTimeoutEnforcer(task, deployment, BosunDeploymentAction.DOWNLOAD_MODEL.toString());
    Object getModelObject = enforcer.executeAction(actionWorkerTimeoutSec, TimeUnit.SECONDS);

    // The enforcer result is a String path, a BosunPEStatus describing a failure, or null. A null
    // result is given a built failed-action status so both failure cases are reported the same
    // way.
    if ((getModelObject == null) || (getModelObject instanceof BosunPEStatus)) {
      String error;
      BosunPEStatus peStatus;
      if (getModelObject == null) {
        error = "Unhandled case: modelPath should not be null. Check model connector code";
        peStatus =
            StatusBuilder.combinedStatusFailedAction(deployment, bosunMsg, error);
      } else {
        peStatus = (BosunPEStatus) getModelObject;
        error = "Download model failed: " + peStatus.getFirstDeploymentStatus().getMessage();
      }
      logger.error(error);
      responseQueue.add(
              new StatusResponseMsg(deployment.getPredictionEnvironment(), deployment, peStatus, bosunMsg.getMsgType()));
      // Feeds the failure status into the outcome path. For example, a non-OK health during
      // REPLACE_MODEL yields REPLACE_MODEL_FAILED, and the deployment moves to ERRORED instead of
      // staying in REPLACING_MODEL.
      changeDeploymentState(deployment, bosunMsg.getMsgType(), peStatus.getFirstDeploymentStatus());
      return null;
    } else if (getModelObject instanceof String) {
      // A result of any other type leaves modelPath null, which the caller treats as a failure; no
      // response is queued here for that case.
      modelPath = (String) getModelObject;
    }

    return modelPath;
  }

  /**
   * Called from the finally block of processQueueItem, so it runs on every exit path, including
   * early returns and exceptions.
   */
  private void putDeploymentBackInGlobalQueue(BosunDeployment deployment) {
    // need to put the deployment back in global queue if there are more messages
    if (!deployment.msgQueueEmpty()) {
      // Re-adds the deployment to the inherited global queue only while it still has messages; a
      // deployment whose queue is empty is not re-added here.
      logger.debug(
          "Queue for deployment '"
              + deployment.getLabel()
              + "' is not empty, adding it  back to the global queue");
      msgQueue.add(deployment);
    } else {
      logger.debug(
          "Queue for deployment '"
              + deployment.getLabel()
              + "' is empty, not adding it  back to the global queue");
    }
    // Unlocks only after the re-add, and only if the deployment is actually locked.
    if (deployment.isLocked()) {
      logger.debug(getThreadName() + " unlocking deployment: " + deployment.toString());
      deployment.unlock();
    }
  }

  // return a boolean saying if we should continue with the given action or skip it
  private boolean changeDeploymentState(
      BosunDeployment deployment,
      BosunMsgType msgType,
      BosunDeploymentStatus deploymentStatus) {
    // A null status maps the message type to its intent action, while a non-null status lets its
    // health choose the success or failure outcome. Example: at the end of processQueueItem, a
    // LAUNCH whose result holds no entry for this deployment maps to LAUNCH again. From LAUNCHING
    // that is a skip, so the state stays LAUNCHING.
    DeploymentStateTransition stateTransition;
    if (deploymentStatus == null) {
      stateTransition =
          actionToDeploymentState(deployment, BosunDeploymentAction.getAction(msgType));
    } else {
      stateTransition =
          actionToDeploymentState(
              deployment, BosunDeploymentAction.getAction(msgType, deploymentStatus));
    }
    BosunDeploymentState currentState = deployment.getDeploymentState();

    // When the transition is skipped, the state is left unchanged and the log reports the current
    // state.
    if (stateTransition.skipTransition) {
      logger.info(
          "Deployment '"
              + deployment.getLabel()
              + "' ID: '"
              + deployment.getDeploymentId()
              + "' is already in state: '"
              + currentState.toString()
              + "' for action '"
              + msgType.toString()
              + "', skipping state transition");
    } else {
      logger.info(
          "Deployment '"
              + deployment.getLabel()
              + "' ID: '"
              + deployment.getDeploymentId()
              + "' is in state: '"
              + currentState.toString()
              + "', changing state to '"
              + stateTransition.newState.toString()
              + "'");
      deployment.updateState(stateTransition.newState);
    }
    // Only intent actions can return true. Outcome actions always return false, and the second
    // call in processQueueItem ignores the value.
    return stateTransition.continueWithAction;
  }

  /**
   * Picks the response subtype by message type, so replace responses carry the old and new model
   * packages and stop responses carry the deleted flag.
   */
  private void sendResponseMessage(
      BosunDeployment deployment,
      BosunMsg bosunMsg,
      BosunPEStatus peStatus) {
    BosunPredictionEnvironment predEnv = bosunMsg.getPredictionEnvironment();
    StatusResponseMsg statusResponseMsg;

    switch (bosunMsg.getMsgType()) {
      case REPLACE_MODEL:
        ReplaceModelMsg msg = (ReplaceModelMsg) bosunMsg;
        statusResponseMsg =
            new ReplaceModelStatusResponseMsg(
                predEnv,
                deployment,
                peStatus,
                msg.getOldModelPackage(),
                msg.getNewModelPackage());
        break;
      case STOP_DEPLOYMENT:
        boolean deploymentDeleted = ((StopDeploymentMsg) bosunMsg).isDeploymentDeleted();
        statusResponseMsg =
            new StopDeploymentResponseMsg(predEnv, deployment, peStatus, deploymentDeleted);
        break;
      default:
        statusResponseMsg =
            new StatusResponseMsg(predEnv, deployment, peStatus, bosunMsg.getMsgType());
        break;
    }

    responseQueue.add(statusResponseMsg);
  }

  /**
   * Method to process a message from a deployment objects' message queue
   *
   * @param queueItem the deployment object to be processed
   */
  @Override
  public void processQueueItem(Object queueItem) {
    // The cast relies on the global queue holding only BosunDeployment objects.
    BosunDeployment deployment = (BosunDeployment) queueItem;

    logger.debug("Processing deployment: '" + deployment.getLabel() + "' action");

    // one action worker should work on a deployment at a time
    deployment.lock();
    logger.debug(getThreadName() + " locking deployment: " + deployment.toString());

    // The lock is taken before the try, and the finally block both re-queues and unlocks, so every
    // return inside still releases the deployment.
    try {
      // Only the head message is handled per call. Later messages are handled on later passes,
      // after the deployment is re-added to the global queue.
      BosunMsg bosunMsg = deployment.fetchActionAtQueueHead();
      if (bosunMsg == null) {
        logger.error("Failed to get deployment action for deployment '" + deployment.getLabel() + "'");
        return;
      }

      logger.debug(
          "Got the message: '"
              + bosunMsg.getMsgType().toString()
              + "' from per deployment queue of the deployment '"
              + deployment.getLabel()
              + "'");
      final String peId = bosunMsg.getPeId();
      final Object pluginContext = bosunMsg.getPluginContext();
      final BosunPlugin plugin;

      try {
        // If the plugin for the PE ID cannot be resolved, no response is queued and the state is
        // not changed.
        plugin = BosunPluginFactory.getPluginForPEID(peId);
      } catch (Exception ex) {
        logger.error(
                "Failed to process status request for PE ID: '" + peId + "' Error: " + ex.getMessage());
        return;
      }

      final BosunPredictionEnvironment predEnv = bosunMsg.getPredictionEnvironment();
      final BosunPluginActionInterface actionInterface =
          new BosunPluginActionInterface(predEnv, deployment);

      boolean deploymentDeleted = false;
      // The first state change happens before any work. It can move the deployment into an
      // in-progress state (for example STOPPED to LAUNCHING) and decides whether the plugin is
      // called.
      boolean continueWithAction = changeDeploymentState(deployment, bosunMsg.getMsgType(), null);
      if (!continueWithAction) {
        // sending response message for the skipped actions
        logger.info("Skipping action: '" + bosunMsg.getMsgType().toString() + "'");
        // Skipped actions still get a response, so the sender learns the action was not performed.
        BosunPEStatus peStatus =
            StatusBuilder.combinedStatusSkippedAction(deployment, bosunMsg);
        sendResponseMessage(deployment, bosunMsg, peStatus);
        return;
      }

      actionInterface.setActionId(bosunMsg.getActionId());

      // Only these three types need a model artifact; STOP goes straight to the plugin call.
      if (bosunMsg.getMsgType() == BosunMsgType.LAUNCH_DEPLOYMENT
          || bosunMsg.getMsgType() == BosunMsgType.RELAUNCH_DEPLOYMENT
          || bosunMsg.getMsgType() == BosunMsgType.REPLACE_MODEL) {
        // get model
        // In case of "replace model", we use the info of new model otherwise
        // the current model info
        final BosunModelPackage modelPackage;
        if (bosunMsg.getMsgType() == BosunMsgType.REPLACE_MODEL) {
          ReplaceModelMsg replaceModelMsg = (ReplaceModelMsg) bosunMsg;
          modelPackage = replaceModelMsg.getNewModelPackage();
          actionInterface.setNewModelId(replaceModelMsg.getNewModelId());
        } else {
          modelPackage = deployment.getModelPackage();
        }
        // When this is null, getCurrentModel has already queued any failure response, so this path
        // only logs.
        final String modelPath =
                getCurrentModel(deployment, bosunMsg, bosunMsg.downloadFromRegistry(), modelPackage);
        if (modelPath == null) {
          logger.error(
              "Failed to get model for action: '"
                  + bosunMsg.getMsgType().toString()
                  + "' ");
          return;
        }
        logger.info(
            "Action worker got model path: '"
                + modelPath
                + "' for action: '"
                + bosunMsg.getMsgType().toString()
                + "'");
        actionInterface.setModelArtifactPath(modelPath);
      }

      Callable<Object> task;
      String action;
      // A message with an action ID gets a response even for a deleted deployment; see the check
      // after the plugin call.
      boolean bosunActionQueueSupported = (bosunMsg.getActionId() != null);

      // Each case captures the plugin, its context and the action interface in a Callable so the
      // timeout enforcer can run it.
      switch (bosunMsg.getMsgType()) {
        case LAUNCH_DEPLOYMENT:
          task =
              new Callable<Object>() {
                @Override
                public BosunPEStatus call() throws Exception {
                  return plugin.launchDeployment(pluginContext, actionInterface);
                }
              };
          action = BosunDeploymentAction.LAUNCH.toString();
          break;
        case RELAUNCH_DEPLOYMENT:
          task =
              new Callable<Object>() {
                @Override
                public BosunPEStatus call() throws Exception {
                  return plugin.relaunchDeployment(pluginContext, actionInterface);
                }
              };
          action = BosunDeploymentAction.RELAUNCH.toString();
          break;
        case STOP_DEPLOYMENT:
          task =
              new Callable<Object>() {
                @Override
                public BosunPEStatus call() throws Exception {
                  return plugin.stopDeployment(pluginContext, actionInterface);
                }
              };
          action = BosunDeploymentAction.STOP.toString();
          // Set only for stops; for other types it stays false, and the response is always sent.
          deploymentDeleted = ((StopDeploymentMsg) bosunMsg).isDeploymentDeleted();
          break;
        case REPLACE_MODEL:
          task =
              new Callable<Object>() {
                @Override
                public BosunPEStatus call() throws Exception {
                  return plugin.replaceModel(pluginContext, actionInterface);
                }
              };
          action = BosunDeploymentAction.REPLACE_MODEL.toString();
          break;
        default:
          logger.warn(
              "Invalid action message '" + bosunMsg.getMsgType().toString() + "', ignoring");
          return;
      }

      // Runs the plugin call bounded by actionWorkerTimeoutSec, and the result is cast to
      // BosunPEStatus.
      BosunTimeoutEnforcer enforcer = new BosunTimeoutEnforcer(task, deployment, action);
      BosunPEStatus peStatus =
          (BosunPEStatus) enforcer.executeAction(actionWorkerTimeoutSec, TimeUnit.SECONDS);
      logger.debug("Received status response for '" + action + "' - " + peStatus.toString());

      // For a deleted deployment, a response is sent only when the message carries an action ID
      if (!deploymentDeleted || bosunActionQueueSupported) {
        // Example: a stop for a deleted deployment without an action ID sends nothing, while the
        // same stop with an action ID sends a StopDeploymentResponseMsg.
        sendResponseMessage(deployment, bosunMsg, peStatus);
      }

      // Picks this deployment's entry from the plugin's combined status. A null entry makes the
      // next state change repeat the intent mapping instead of applying an outcome.
      BosunDeploymentStatus status = peStatus.getStatusForDeployment(deployment.getDeploymentId());
      // The second state change applies the outcome. An OK health moves to READY after launch,
      // relaunch or replace, or to STOPPED after a stop, when the current state allows it. Any
      // other health moves to ERRORED.
      changeDeploymentState(deployment, bosunMsg.getMsgType(), status);
    } finally {
      putDeploymentBackInGlobalQueue(deployment);
    }
  }

  /** A simple class to help us with the state change transitions for deployments */
  public static class DeploymentStateTransition {
    /**
     * Holds the decision made by actionToDeploymentState; newState is applied only when
     * skipTransition is false.
     */
    BosunDeploymentState newState;
    boolean skipTransition;
    boolean continueWithAction;

    /**
     * @param newState the state to which we want to change
     * @param skipTransition if we should skip transitioning
     * @param continueWithAction if we should continue with the action for which this state change
     *     is requested
     */
    public DeploymentStateTransition(
        BosunDeploymentState newState, boolean skipTransition, boolean continueWithAction) {
      this.newState = newState;
      this.skipTransition = skipTransition;
      this.continueWithAction = continueWithAction;
    }
  }

  /**
   * Actions known to the state machine: four intents matching message types, a success and a
   * failure outcome for each, plus INVALID and DOWNLOAD_MODEL. toString returns the display label,
   * which is also the operation name handed to BosunTimeoutEnforcer.
   */
  public enum BosunDeploymentAction {
    INVALID("Invalid"),
    LAUNCH("Launch"),
    LAUNCH_SUCCESS("Launch Success"),
    LAUNCH_FAILED(" Launch Failed"),
    RELAUNCH("Relaunch"),
    RELAUNCH_SUCCESS("Relaunch Success"),
    RELAUNCH_FAILED(" Relaunch Failed"),
    STOP("Stop"),
    STOP_SUCCESS("Stop Success"),
    STOP_FAILED("Stop Failed"),
    REPLACE_MODEL("Replace Model"),
    REPLACE_MODEL_SUCCESS("Replace Model Success"),
    REPLACE_MODEL_FAILED("Replace Model Failed"),
    DOWNLOAD_MODEL("Download Model");

    private final String name;

    BosunDeploymentAction(String s) {
      name = s;
    }

    /**
     * Maps a message type to the intent action checked before the plugin runs. Other message types
     * give INVALID, which actionToDeploymentState skips.
     */
    public static BosunDeploymentAction getAction(BosunMsgType msgType) {
      switch (msgType) {
        case LAUNCH_DEPLOYMENT:
          return LAUNCH;
        case RELAUNCH_DEPLOYMENT:
          return RELAUNCH;
        case STOP_DEPLOYMENT:
          return STOP;
        case REPLACE_MODEL:
          return REPLACE_MODEL;
        default:
          return INVALID;
      }
    }

    /**
     * Maps a message type and its resulting status to an outcome. Only BosunHealth.OK counts as
     * success and every other health is a failure; a null status gives INVALID.
     */
    public static BosunDeploymentAction getAction(
        BosunMsgType msgType, BosunDeploymentStatus status) {
      if (status == null) {
        return INVALID;
      }
      switch (msgType) {
        case LAUNCH_DEPLOYMENT:
          if (status.getHealth() == BosunHealth.OK) {
            return LAUNCH_SUCCESS;
          } else {
            return LAUNCH_FAILED;
          }
        case RELAUNCH_DEPLOYMENT:
          if (status.getHealth() == BosunHealth.OK) {
            return RELAUNCH_SUCCESS;
          } else {
            return RELAUNCH_FAILED;
          }
        case STOP_DEPLOYMENT:
          if (status.getHealth() == BosunHealth.OK) {
            return STOP_SUCCESS;
          } else {
            return STOP_FAILED;
          }
        case REPLACE_MODEL:
          if (status.getHealth() == BosunHealth.OK) {
            return REPLACE_MODEL_SUCCESS;
          } else {
            return REPLACE_MODEL_FAILED;
          }
        default:
          return INVALID;
      }
    }

    @Override
    public String toString() {
      return this.name;
    }
  }
}
