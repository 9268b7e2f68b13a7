/*
 * Holds one deployment's local view: identity and MLOps-side fields parsed from JSON with Gson, a
 * locally tracked state, metadata (key/value config, URLs, relaunch and stop request timestamps),
 * a message queue and a reentrant lock. updateWith copies fields from another instance, such as
 * one freshly parsed, into this one under the lock, and keeps the local state unless the source
 * carries a known one. queryDeploymentStatus runs the plugin's status call through
 * BosunTimeoutEnforcer and narrows the result to this deployment, falling back to a FAILING,
 * ERRORED status. Relaunch and stop requests are detected by comparing the stored timestamps with
 * earlier ones that the caller keeps.
 */
package com.dorralin.mlops.bosun.core.deployment;

import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.BosunModelPackage;
import com.dorralin.mlops.bosun.core.BosunTimeoutEnforcer;
import com.dorralin.mlops.bosun.core.messages.BosunMsg;
import com.dorralin.mlops.bosun.core.plugin.BosunPlugin;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPEAction;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunDeploymentStatus;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;
import com.google.gson.Gson;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosunDeployment {
  private static final Logger logger = LoggerFactory.getLogger(BosunDeployment.class);
  private static final String GET_DEPLOYMENT_STATUS_ACTION = "Get Deployment Status";
  /**
   * Number of interruptions fetchActionAtQueueHead tolerates while waiting on the queue before it
   * gives up and returns null.
   */
  private static final int MAX_BOSUN_MSG_RETRIEVAL_ATTEMPTS = 3;
  /**
   * Sole key of the map built by getModelArtifactInfo.
   */
  public static final String MODEL_PATH_KEY = "modelPath";
  /**
   * Each additionalMetadata element must hold both this key and KV_VALUE, or setKvConfigFromMap
   * skips it.
   */
  private static final String KV_KEY = "key";
  private static final String KV_VALUE = "value";
  private String deploymentId;
  private MLOpsDeploymentStatus mlopsStatus;
  private String label;
  private String description;
  private String creationTime;
  /**
   * Locally tracked state, starting as UNKNOWN in the JSON and string constructors; changed by
   * updateState, updateWith and updateStateBasedOnPeriodicStatus.
   */
  private BosunDeploymentState state;
  /**
   * State as reported by MLOps, parsed only in the JSON constructors; a string that matches no
   * state becomes UNKNOWN.
   */
  private BosunDeploymentState mlopsState;
  private BosunPredictionEnvironment predictionEnvironment;
  private BosunModelPackage modelPackage;
  /**
   * Guards updateWith; callers can also hold it through lock, tryLock and unlock, and because it
   * is reentrant a holder may still call updateWith.
   */
  private ReentrantLock lock;
  private String dashboardUrl;
  private String externalPredictionsUrl;
  private Map<String, String> kvConfig;
  /**
   * Set only from metadata timestamps; stays null until one is seen, which isRelaunchRequested
   * treats as no request.
   */
  private Instant relaunchRequestTimestamp;
  private Instant stopRequestTimestamp;
  public boolean launchedOnce;

  /**
   * FIFO of messages for this deployment; fetchActionAtQueueHead removes from the head.
   */
  private LinkedBlockingQueue<BosunMsg> perDeploymentActionQueue;

  private static final List<BosunDeploymentState> actionStates =
      new ArrayList<>(
          Arrays.asList(
              BosunDeploymentState.LAUNCHING,
              BosunDeploymentState.RELAUNCHING,
              BosunDeploymentState.REPLACING_MODEL,
              BosunDeploymentState.SHUTTING_DOWN));

  // Local state builder, no MLOps control.
  public BosunDeployment(String deploymentId, BosunDeploymentState state) {
    this.deploymentId = deploymentId;
    this.state = state;
    this.kvConfig = new HashMap<>();
  }

  // MLOps deployment info from REST call.
  public BosunDeployment(BosunDeploymentResponseStruct responseStruct) {
    this.deploymentId = responseStruct.id;
    this.mlopsStatus = MLOpsDeploymentStatus.getStatus(responseStruct.status);
    this.label = responseStruct.label;
    this.creationTime = responseStruct.createdAt;
    this.mlopsState = BosunDeploymentState.fromString(responseStruct.state);
    // Starting as UNKNOWN means updateWith, given this instance as its source, keeps the target's
    // existing state.
    this.state = BosunDeploymentState.UNKNOWN;
    this.description = responseStruct.description;
    this.perDeploymentActionQueue = new LinkedBlockingQueue<>();
    this.modelPackage = new BosunModelPackage(responseStruct.modelPackage);
    this.lock = new ReentrantLock();
    this.kvConfig = new HashMap<>();
    this.launchedOnce = false;
  }

  /**
   * Builds from plain strings, so creationTime, mlopsState and modelPackage stay null.
   */
  public BosunDeployment(String deploymentId, String label, String description, String status) {
    this.deploymentId = deploymentId;
    this.mlopsStatus = MLOpsDeploymentStatus.getStatus(status);
    this.label = label;
    this.description = description;
    this.state = BosunDeploymentState.UNKNOWN;
    this.perDeploymentActionQueue = new LinkedBlockingQueue<>();
    this.lock = new ReentrantLock();
    this.kvConfig = new HashMap<>();
    this.launchedOnce = false;
  }

  public BosunDeployment(String responseStr) {
    // Parses a single-deployment response; the model package is built from its id and name only.
    DRDeploymentStruct deploymentStruct = new Gson().fromJson(responseStr, DRDeploymentStruct.class);
    this.deploymentId = deploymentStruct.id;
    this.mlopsStatus = MLOpsDeploymentStatus.getStatus(deploymentStruct.status);
    this.label = deploymentStruct.label;
    this.creationTime = deploymentStruct.createdAt;
    this.mlopsState = BosunDeploymentState.fromString(deploymentStruct.state);
    this.state = BosunDeploymentState.UNKNOWN;
    this.description = deploymentStruct.description;
    this.perDeploymentActionQueue = new LinkedBlockingQueue<>();
    this.lock = new ReentrantLock();
    this.kvConfig = new HashMap<>();
    this.launchedOnce = false;
    this.modelPackage = new BosunModelPackage(
        deploymentStruct.modelPackage.id,
        deploymentStruct.modelPackage.name);
  }

  // ********************* Static Methods **********************
  public static List<BosunDeployment> parseDeploymentsInPE(String responseStr) {
    // The count field is only logged; each element of data becomes a deployment in list order,
    // with state UNKNOWN.
    PEDeploymentResponseStruct responseStruct =
        new Gson().fromJson(responseStr, PEDeploymentResponseStruct.class);
    logger.debug("Found " + responseStruct.count + " deployments in the PE");

    List<BosunDeployment> deployments = new ArrayList<>();
    for (BosunDeploymentResponseStruct deploymentResponseStruct : responseStruct.data) {
      logger.debug(
          "Found Deployment: '"
              + deploymentResponseStruct.label
              + "' with ID: '"
              + deploymentResponseStruct.id
              + "' status: '"
              + deploymentResponseStruct.status
              + "'");
      BosunDeployment deployment = new BosunDeployment(deploymentResponseStruct);
      deployments.add(deployment);
    }
    return deployments;
  }

  /**
   * True when a relaunch timestamp exists and is newer than the caller's previous one. Example:
   * previous null and current set gives true; previous 10:00 and current 10:05 gives true; equal
   * timestamps or a null current give false.
   */
  public boolean isRelaunchRequested(Instant prevRelaunchRequestTimestamp) {
    if (prevRelaunchRequestTimestamp == null) {
      return getRelaunchRequestTimestamp() != null;
    }
    if (getRelaunchRequestTimestamp() != null) {
      return getRelaunchRequestTimestamp().isAfter(prevRelaunchRequestTimestamp);
    }
    return false;
  }

  /**
   * Same rule as isRelaunchRequested, applied to the stop request timestamp.
   */
  public boolean isStopRequested(Instant prevStopRequestTimestamp) {
    if (prevStopRequestTimestamp == null) {
      return getStopRequestTimestamp() != null;
    }
    if (getStopRequestTimestamp() != null) {
      return getStopRequestTimestamp().isAfter(prevStopRequestTimestamp);
    }
    return false;
  }

  public void setPredictionEnvironment(BosunPredictionEnvironment predictionEnvironment) {
    this.predictionEnvironment = predictionEnvironment;
  }

  /**
   * Blocks until acquired; each call must be matched by unlock on the same thread, as updateWith
   * does in a finally block.
   */
  public void lock() {
    lock.lock();
  }

  public void unlock() {
    lock.unlock();
  }

  /**
   * True when any thread holds the lock, not only the caller.
   */
  public boolean isLocked() {
    return lock.isLocked();
  }

  // ********************* Regular Getters & Setters *********************
  public String getDeploymentId() {
    return deploymentId;
  }

  public MLOpsDeploymentStatus getMlopsStatus() {
    return mlopsStatus;
  }

  public String getLabel() {
    return label;
  }

  public String getDescription() {
    return description;
  }

  public BosunDeploymentState getMlopsState() {
    return mlopsState;
  }

  public LinkedBlockingQueue<BosunMsg> getPerDeploymentActionQueue() {
    return perDeploymentActionQueue;
  }

  /**
   * Delegates to the model package, so one must have been set by a constructor or setModelPackage.
   */
  public String getCurrentModelId() {
    return modelPackage.getModelId();
  }

  /**
   * Builds a new single-entry map on each call, holding the model location under MODEL_PATH_KEY.
   */
  public Map<String, Object> getModelArtifactInfo() {
    Map<String, Object> modelArtifactInfo = new HashMap<>();
    modelArtifactInfo.put(MODEL_PATH_KEY, modelPackage.modelLocationForConfig());
    return modelArtifactInfo;
  }

  /**
   * Returns the field itself, so changes by the caller or a later setKvConfigFromMap are visible
   * through it.
   */
  public Map<String, String> getKVConfig() {
    return kvConfig;
  }

  public BosunDeploymentState getDeploymentState() {
    return state;
  }

  /**
   * Returns null at once on an empty queue instead of blocking. Otherwise take waits for the head;
   * each interruption counts as one attempt, and after three it logs and returns null.
   */
  public BosunMsg fetchActionAtQueueHead() {
    if (perDeploymentActionQueue.isEmpty()) {
      logger.error("Requesting message from empty queue");
      return null;
    }
    int attempts = 0;
    while (attempts < MAX_BOSUN_MSG_RETRIEVAL_ATTEMPTS) {
      try {
        return perDeploymentActionQueue.take();
      } catch (InterruptedException e) {
        attempts++;
      }
    }
    logger.error("Failed to fetch action from per deployment queue, too many interruptions");
    return null;
  }

  public boolean msgQueueEmpty() {
    return perDeploymentActionQueue.isEmpty();
  }

  public String printModelInfo() {
    return modelPackage.printModelInfo();
  }

  public BosunModelPackage getModelPackage() {
    return modelPackage;
  }

  public BosunPredictionEnvironment getPredictionEnvironment() {
    return predictionEnvironment;
  }

  public void updateState(BosunDeploymentState newState) {
    this.state = newState;
  }

  /**
   * The timeout is in seconds. The plugin may answer with a status for the whole prediction
   * environment, from which this deployment's entry is picked by ID, or with a deployment status.
   * Any other result, including null from the enforcer, becomes failedStatus.
   */
  public BosunDeploymentStatus queryDeploymentStatus(long timeout) {
    BosunPredictionEnvironment predEnv = getPredictionEnvironment();
    final BosunPlugin plugin = predEnv.getBosunPlugin();
    final Object pluginContext = predEnv.getPluginContext();
    BosunPluginActionInterface actionInterface =
        new BosunPluginActionInterface(getPredictionEnvironment(), this);

    Callable<Object> deploymentStatusTask =
        new Callable<Object>() {
          @Override
          public BosunDeploymentStatus call() throws Exception {
            return plugin.getDeploymentStatus(pluginContext, actionInterface);
          }
        };
    BosunTimeoutEnforcer enforcer =
        new BosunTimeoutEnforcer(
            deploymentStatusTask, this, GET_DEPLOYMENT_STATUS_ACTION);

    Object status = enforcer.executeAction(timeout, TimeUnit.SECONDS);

    if (status instanceof BosunPEStatus) {
      return ((BosunPEStatus) status).getStatusForDeployment(getDeploymentId());
    } else if (status instanceof BosunDeploymentStatus) {
      return (BosunDeploymentStatus) status;
    } else {
      return failedStatus(
          "Failed to get status for deployment label '"
              + getLabel()
              + "' ID: '"
              + getDeploymentId()
              + "'");
    }
  }

  /**
   * Status with FAILING health and ERRORED state, stamped with the current time and the current
   * model ID.
   */
  public BosunDeploymentStatus failedStatus(String error) {
    return new BosunDeploymentStatus.Builder()
        .setHealth(BosunHealth.FAILING)
        .setMessage(error)
        .setId(getDeploymentId())
        .setModelId(getCurrentModelId())
        .setState(BosunDeploymentState.ERRORED)
        .setTimestamp(System.currentTimeMillis())
        .build();
  }

  /**
   * Copies the MLOps-side fields under the lock. state is taken from the source only when it is
   * not UNKNOWN, which it is for a freshly parsed deployment. mlopsState and creationTime are not
   * copied.
   */
  public void updateWith(BosunDeployment mlopsDeployment) {
    // Holding the lock lets other lock holders see the copied fields as one set rather than partly
    // updated.
    lock();
    try {
      setMlopsStatus(mlopsDeployment.getMlopsStatus());
      setLabel(mlopsDeployment.getLabel());
      setDescription(mlopsDeployment.getDescription());
      setModelPackage(mlopsDeployment.getModelPackage());
      // Shares the source's references instead of copying them, including its kvConfig map.
      setMetadata(mlopsDeployment);

      // Example: this instance is READY and the source was freshly parsed as UNKNOWN, so the state
      // stays READY; a source in STOPPED would set STOPPED.
      if (mlopsDeployment.getDeploymentState() != BosunDeploymentState.UNKNOWN) {
        this.state = mlopsDeployment.getDeploymentState();
      }
    } finally {
      unlock();
    }
  }

  /**
   * After this call both instances point to the same kvConfig map, so setKvConfigFromMap on either
   * clears and refills it for both.
   */
  public void setMetadata(BosunDeployment mlopsDeployment) {
    this.kvConfig = mlopsDeployment.getKVConfig();
    this.externalPredictionsUrl = mlopsDeployment.externalPredictionsUrl;
    this.relaunchRequestTimestamp = mlopsDeployment.getRelaunchRequestTimestamp();
    this.stopRequestTimestamp = mlopsDeployment.getStopRequestTimestamp();
    this.dashboardUrl = mlopsDeployment.dashboardUrl;
  }

  public String printString() {
    return "'" + getLabel() + "' ID: '" + getDeploymentId() + "'";
  }

  public void setModelPackage(BosunModelPackage modelPackage) {
    this.modelPackage = modelPackage;
  }

  private void setDescription(String description) {
    this.description = description;
  }

  private void setLabel(String label) {
    this.label = label;
  }

  public void setMlopsStatus(MLOpsDeploymentStatus mlopsStatus) {
    this.mlopsStatus = mlopsStatus;
  }

  public BosunModelPackage.ModelExecutionType getModelExecutionType() {
    return modelPackage.getModelExecutionType();
  }

  /**
   * Clears first, so a null list leaves an empty map. Entries lacking "key" or "value" are logged
   * and skipped, and a repeated key keeps the later value. Example:
   * [{key:a,value:1},{key:a,value:2},{key:b}] gives {a=2}.
   */
  public void setKvConfigFromMap(List<Map<String, String>> additionalMetadata) {
    kvConfig.clear();
    if (additionalMetadata == null) {
      return;
    }

    for (Map<String, String> kvEntry : additionalMetadata) {
      if (!kvEntry.containsKey(KV_KEY) || !kvEntry.containsKey(KV_VALUE)) {
        logger.error("Invalid KV entry, Ignoring: " + kvEntry.toString());
        continue;
      }
      kvConfig.put(kvEntry.get(KV_KEY), kvEntry.get(KV_VALUE));
    }
  }

  public void updateMetadata(String metadataResponse) {
    BosunDeploymentMetadataStruct metadataStruct =
        new Gson().fromJson(metadataResponse, BosunDeploymentMetadataStruct.class);
    // Both URLs are overwritten even when the response leaves them null.
    this.dashboardUrl = metadataStruct.dashboardUrl;
    this.externalPredictionsUrl = metadataStruct.externalPredictionsUrl;
    // Timestamps are replaced only when present, so a missing one keeps the previous value.
    if (metadataStruct.lastRelaunchRequestTimestamp != null) {
      // A space between date and time is turned into "T" to fit ISO_OFFSET_DATE_TIME; the string
      // must still carry an offset, or parsing throws DateTimeParseException.
      this.relaunchRequestTimestamp =
          DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(
              metadataStruct.lastRelaunchRequestTimestamp.replace(" ", "T"), Instant::from);
    }
    if (metadataStruct.lastStopRequestTimestamp != null) {
      this.stopRequestTimestamp =
          DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(
              metadataStruct.lastStopRequestTimestamp.replace(" ", "T"), Instant::from);
    }
    // Replaces kvConfig with the response's additionalMetadata, leaving it empty when that is
    // absent.
    setKvConfigFromMap(metadataStruct.additionalMetadata);
  }

  /**
   * Reads parameters.launchParameters.additionalMetadata through unchecked casts. A missing
   * launchParameters map throws NullPointerException, and a value of another type throws
   * ClassCastException. A missing additionalMetadata empties kvConfig.
   */
  public void setLaunchParametersFromAction(BosunPEAction action) {
    Map<String, Object> actionParameters = action.getParameters();
    Map<String, Object> launchParameters =
        (Map<String, Object>) actionParameters.get("launchParameters");
    List<Map<String, String>> kvPairs =
        (List<Map<String, String>>) launchParameters.get("additionalMetadata");
    setKvConfigFromMap(kvPairs);
  }

  public Instant getRelaunchRequestTimestamp() {
    return relaunchRequestTimestamp;
  }

  public Instant getStopRequestTimestamp() {
    return stopRequestTimestamp;
  }

  public boolean isLaunchedOnce() {
    return this.launchedOnce;
  }

  /**
   * One-way form of setLaunchedOnce; only setLaunchedOnce(false) clears the flag.
   */
  public void setLaunchedAtLeastOnce() {
    this.launchedOnce = true;
  }

  public void setLaunchedOnce(boolean launchedOnce) {
    this.launchedOnce = launchedOnce;
  }

  /**
   * Updates and logs only on an actual change, so repeated identical periodic statuses stay
   * silent.
   */
  public void updateStateBasedOnPeriodicStatus(BosunDeploymentStatus deploymentStatus) {
    if (getDeploymentState() != deploymentStatus.getState()) {
      logger.info(
          "Deployment '"
              + getLabel()
              + "' ID: '"
              + getDeploymentId()
              + "' is in state: '"
              + getDeploymentState().toString()
              + "', changing state to '"
              + deploymentStatus.getState().toString()
              + "'");
      updateState(deploymentStatus.getState());
    }
  }

  public boolean isStopped() {
    return getDeploymentState() == BosunDeploymentState.STOPPED;
  }

  /**
   * Does not wait; returns true when acquired, including when the calling thread already holds the
   * lock.
   */
  public boolean tryLock() {
    return lock.tryLock();
  }

  /**
   * Status for a stopped deployment, with UNKNOWN health and no action info.
   */
  public BosunDeploymentStatus buildStoppedStatus() {
    return new BosunDeploymentStatus.Builder()
        .setTimestamp(System.currentTimeMillis())
        .setHealth(BosunHealth.UNKNOWN)
        .setMessage("Deployment is stopped")
        .setId(deploymentId)
        .setState(BosunDeploymentState.STOPPED)
        .setModelId(getCurrentModelId())
        .setActionInfo(null)
        .build();
  }

  public boolean isLockedByCurrentThread() {
    return lock.isHeldByCurrentThread();
  }

  // ********************* Nested Classes *********************
  public static class PEDeploymentResponseStruct {
    private int count;
    private String next;
    private String previous;
    private List<BosunDeploymentResponseStruct> data;
  }

  public static class BosunDeploymentResponseStruct {
    private String status;
    private String state;
    private String id;
    private String label;
    private String createdAt;
    private String description;
    private DeploymentModelPackageStruct modelPackage;
  }

  /**
   * Passed whole to BosunModelPackage by the list-response constructor.
   */
  public static class DeploymentModelPackageStruct {
    public ModelDescriptionStruct modelDescription;
    public String modelExecutionType;
    public String id;
    public String name;
    public String modelId;
  }

  public static class ModelDescriptionStruct {
    public String buildEnvironmentType;
    public String modelName;
    public String location;
    public String description;
  }

  /**
   * Timestamps stay strings here and are parsed into Instants by updateMetadata.
   */
  public static class BosunDeploymentMetadataStruct {
    public String dashboardUrl;
    public String externalPredictionsUrl;
    public List<Map<String, String>> additionalMetadata;
    public String lastRelaunchRequestTimestamp;
    public String lastStopRequestTimestamp;
  }

  /**
   * Shape of a single-deployment response, whose model package holds only id and name.
   */
  public static class DRDeploymentStruct {
    private String status;
    private String state;
    private String id;
    private String label;
    private String createdAt;
    private String description;
    private DRDeploymentModelPackageStruct modelPackage;
  }

  public static class DRDeploymentModelPackageStruct {
    private String id;
    private String name;
  }
}
