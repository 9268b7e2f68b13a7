/*
 * Turns the YAML status file a plugin command writes into status objects. readStatusOfCommand
 * parses the file into a map and substitutes an unknown/errored map when the file is absent. The
 * build methods read its status, msg, state and timestamp keys, let a non-zero exit code override
 * them to failing and errored, and pass any nested data map to the status object's
 * handleStatusMap. Combined statuses are a BosunPEStatus carrying one BosunDeploymentStatus,
 * assembled by the private PEStatusBuilder, and buildPEStatus also expands a deploymentsStatus
 * entry into one deployment status per id. The failed and skipped variants build the same shapes
 * without reading a file.
 */
package com.dorralin.mlops.bosun.core.plugin.externalCommand;

import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.deployment.BosunDeploymentState;
import com.dorralin.mlops.bosun.core.messages.BosunMsg;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.ActionInfo;
import com.dorralin.mlops.bosun.core.status.BosunDeploymentStatus;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;
import com.dorralin.mlops.bosun.core.status.BosunStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class StatusBuilder {

    private static final Logger logger = LoggerFactory.getLogger(StatusBuilder.class);
    public static final String STATUS_HEALTH_KEY = "status";
    public static final String STATUS_MESSAGE_KEY = "msg";
    public static final String STATUS_TIMESTAMP_KEY = "timestamp";
    public static final String STATUS_STATE_KEY = "state";
    public static final String STATUS_DATA_KEY = "data";

    /**
     * Only a missing file is caught. Parse errors from SnakeYAML propagate to the caller.
     */
    public static Map<String, Object> readStatusOfCommand(String statusFileName) {
        Yaml yaml = new Yaml();

        // Read and parse status in yaml format
        File statusFile = new File(statusFileName);
        try {
            InputStream inputStream = new FileInputStream(statusFile);
            try {
                Map<String, Object> statusMap = yaml.load(inputStream);
                logger.debug("Got status: " + statusMap.toString());
                return statusMap;
            } finally {
                try {
                    // Closing in finally releases the stream whether parsing returns or throws,
                    // and a close failure is only logged.
                    inputStream.close();
                } catch (IOException e) {
                    logger.debug("Failed to close status file: " + statusFileName);
                }
            }
        } catch (FileNotFoundException f) {
            // The fallback sets the timestamp to the current time, so the later Number casts on
            // the timestamp still succeed. Health and state are parsed from "unknown" and
            // "errored".
            return new HashMap<String, Object>() {{
                put(STATUS_HEALTH_KEY, "unknown");
                put(STATUS_MESSAGE_KEY, "Status file not found");
                put(STATUS_TIMESTAMP_KEY, System.currentTimeMillis());
                put(STATUS_STATE_KEY, "errored");
            }};
        }
    }

    /**
     * The file's health is used for both the PE and the deployment. With health OK, msg "done" and
     * action "deploy", exit 0 gives "Deployment deploy succeeded, Msg: done". Exit 1 gives FAILING
     * health, "Deployment deploy Failed: Error: done" and state ERRORED.
     */
    private static BosunPEStatus buildStatusFromFile(
            int exitCode, BosunPluginActionInterface actionInterface,
            String action, Map<String, Object> statusMap, ActionInfo actionInfo) {

        BosunHealth health = BosunHealth.fromString((String)statusMap.get(STATUS_HEALTH_KEY));
        String statusMessage = (String)statusMap.getOrDefault(STATUS_MESSAGE_KEY, "");
        // The word is chosen from the file's health before the exit-code override, and on a
        // non-zero exit the whole message is replaced anyway.
        String actionStatus = (health == BosunHealth.OK ? "succeeded" : "failed");
        String deploymentStatusMessage = "Deployment " + action + " " + actionStatus
                + ", Msg: " + statusMessage;
        BosunDeploymentState state = BosunDeploymentState.fromString((String)statusMap.get(STATUS_STATE_KEY));
        if( exitCode != 0 ) {
            health = BosunHealth.FAILING;
            deploymentStatusMessage = "Deployment " + action + " Failed: Error: " + statusMessage;
            state = BosunDeploymentState.ERRORED;
        }
        // The timestamp must be present and load as a number.
        long timestamp = ((Number)statusMap.get(STATUS_TIMESTAMP_KEY)).longValue();

        return new PEStatusBuilder()
                .setTimestamp(timestamp)
                .setPeHealth(health)
                .setDeploymentId(actionInterface.getDeploymentId())
                .setModelId(actionInterface.getDeploymentModelId())
                .setDeploymentHealth(health)
                .setState(state)
                .setDeploymentStatusMessage(deploymentStatusMessage)
                .setPeStatusMessage("PE Health: " + statusMessage)
                .setActionInfo(actionInfo)
                .build();
    }

    /**
     * Steps run in order: read the map, derive action info from it, build the combined status,
     * then attach any data map to the PE-level status rather than to the deployment status.
     */
    public static BosunPEStatus buildCombinedStatus(
            int exitCode, BosunPluginActionInterface actionInterface,
            String action, String statusFileName) {

        Map<String, Object> statusMap = readStatusOfCommand(statusFileName);
        ActionInfo actionInfo = ActionInfo.buildActionInfo(action, actionInterface, statusMap);
        BosunPEStatus status = buildStatusFromFile(exitCode, actionInterface, action, statusMap, actionInfo);

        addStatusData(statusMap, status);
        return status;
    }

    /**
     * Data whose value is not a Map is ignored without a log line. The cast to a String-keyed map
     * is unchecked.
     */
    private static void addStatusData(Map<String, Object> statusMap, BosunStatus status) {
        // Check if data object exists, if so pull it out and add to peStatus
        if( statusMap.containsKey(STATUS_DATA_KEY) ) {
            Object extraData = statusMap.get(STATUS_DATA_KEY);
            if( extraData instanceof Map) {
                logger.debug("Received data with status: " + statusMap.toString());
                status.handleStatusMap((Map<String, Object>)extraData);
            }
        }
    }

    /**
     * The caller has already checked that the deploymentsStatus key exists. Each entry is built
     * with exit code 0 and action "pe_status", so messages read like "Deployment pe_status
     * succeeded, Msg: hello world", and each entry needs its own numeric timestamp.
     */
    private static void processDeploymentsStatusData(BosunPEStatus peStatus) {
        Map<String, Object> ds = (Map<String, Object>)peStatus.getData().get("deploymentsStatus");
        // If the deployments status is empty, skip this step
        if( ds.size() == 0 )
            return;
        // Process the deployments status, object looks like
        //    {deploymentId: {status: ok, msg: hello world, timestamp: 1345224533}}
        for (String deploymentId : ds.keySet()) {
            logger.debug("Getting status for deployment: " + deploymentId);
            BosunDeploymentStatus deploymentStatus = buildDeploymentStatusFromMap(0, deploymentId,
                    "pe_status", (Map<String, Object>) ds.get(deploymentId));
            peStatus.addDeploymentStatus(deploymentStatus);
        }
    }

    // Builds the status of the PE from the status file
    public static BosunPEStatus buildPEStatus(
            BosunPluginActionInterface actionInterface, int exitCode, String statusFileName) {

        logger.debug("Building PE Status from status file");

        Map<String, Object> statusMap = readStatusOfCommand(statusFileName);

        BosunHealth health = BosunHealth.fromString((String)statusMap.get(STATUS_HEALTH_KEY));
        String statusMessage = (String)statusMap.getOrDefault(STATUS_MESSAGE_KEY, "");
        if( exitCode != 0 ) {
            health = BosunHealth.FAILING;
        }

        long timestamp = ((Number)statusMap.get(STATUS_TIMESTAMP_KEY)).longValue();
        BosunPEStatus peStatus =  new BosunPEStatus(health, statusMessage, timestamp);

        addStatusData(statusMap, peStatus);

        // Process the deployments status, object looks like
        //    {deploymentId: {status: ok, msg: hello world, timestamp: 1345224533}}
        if( peStatus.getData() != null && peStatus.getData().containsKey("deploymentsStatus")) {
            logger.debug("Deployment status found in peStatus data");
            processDeploymentsStatusData(peStatus);
        }
        return peStatus;
    }

    /**
     * Parses the status file and applies the same map rules, using the action interface's
     * deployment id.
     */
    public static BosunDeploymentStatus buildDeploymentStatusFromFile(
            int exitCode, BosunPluginActionInterface actionInterface, String action, String statusFileName) {

        Map<String, Object> statusMap = readStatusOfCommand(statusFileName);
        return buildDeploymentStatusFromMap(exitCode, actionInterface.getDeploymentId(), action, statusMap);
    }

    /**
     * Uses the same health, message and state rules as buildStatusFromFile, but yields a
     * standalone deployment status with no model id or action info. Any data map is attached to
     * this deployment status.
     */
    public static BosunDeploymentStatus buildDeploymentStatusFromMap(
            int exitCode, String deploymentId, String action, Map<String, Object>deploymentStatusMap) {

        BosunHealth health = BosunHealth.fromString((String)deploymentStatusMap.get(STATUS_HEALTH_KEY));
        String statusMessage = (String)deploymentStatusMap.getOrDefault(STATUS_MESSAGE_KEY, "");
        String actionStatus = (health == BosunHealth.OK ? "succeeded" : "failed");
        String deploymentStatusMessage = "Deployment " + action + " " + actionStatus
                + ", Msg: " + statusMessage;
        BosunDeploymentState state = BosunDeploymentState.fromString((String)deploymentStatusMap.get(STATUS_STATE_KEY));
        if( exitCode != 0 ) {
            health = BosunHealth.FAILING;
            deploymentStatusMessage = "Deployment " + action + " Failed: Error: " + statusMessage;
            state = BosunDeploymentState.ERRORED;
        }
        long timestamp = ((Number)deploymentStatusMap.get(STATUS_TIMESTAMP_KEY)).longValue();

        BosunDeploymentStatus status = new BosunDeploymentStatus.Builder()
                .setHealth(health)
                .setMessage(deploymentStatusMessage)
                .setId(deploymentId)
                .setState(state)
                .setTimestamp(timestamp)
                .build();
        addStatusData(deploymentStatusMap,status);
        return status;
    }

    /**
     * Collects the fields of one PE status and its single deployment status. Both share the same
     * timestamp, which defaults to construction time unless setTimestamp is called, as in the
     * failed and skipped variants.
     */
    private static class PEStatusBuilder {

        private String deploymentId;
        private String modelId;
        private BosunHealth peHealth;
        private BosunHealth deploymentHealth;
        private String peStatusMessage;
        private String deploymentStatusMessage;
        private long timestamp;
        private BosunDeploymentState state;
        private ActionInfo actionInfo;

        public PEStatusBuilder() {
            this.timestamp = System.currentTimeMillis();
        }

        public PEStatusBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public PEStatusBuilder setDeploymentId(String deploymentId) {
            this.deploymentId = deploymentId;
            return this;
        }

        public PEStatusBuilder setModelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public PEStatusBuilder setDeploymentHealth(BosunHealth deploymentHealth) {
            this.deploymentHealth = deploymentHealth;
            return this;
        }

        public PEStatusBuilder setDeploymentStatusMessage(String deploymentStatusMessage) {
            this.deploymentStatusMessage = deploymentStatusMessage;
            return this;
        }

        public PEStatusBuilder setPeHealth(BosunHealth peHealth) {
            this.peHealth = peHealth;
            return this;
        }

        public PEStatusBuilder setPeStatusMessage(String peStatusMessage) {
            this.peStatusMessage = peStatusMessage;
            return this;
        }

        public PEStatusBuilder setState(BosunDeploymentState state) {
            this.state = state;
            return this;
        }

        public PEStatusBuilder setActionInfo(ActionInfo actionInfo) {
            this.actionInfo = actionInfo;
            return this;
        }

        /**
         * Each build creates exactly one deployment status and adds it to a new PE status, so the
         * PE and deployment health can differ only through their separate setters.
         */
        public BosunPEStatus build() {
            BosunDeploymentStatus deploymentStatus = new BosunDeploymentStatus.Builder()
                    .setHealth(deploymentHealth)
                    .setMessage(deploymentStatusMessage)
                    .setId(deploymentId)
                    .setModelId(modelId)
                    .setState(state)
                    .setActionInfo(actionInfo)
                    .setTimestamp(timestamp)
                    .build();
            BosunPEStatus peStatus = new BosunPEStatus(peHealth, peStatusMessage, timestamp);
            peStatus.addDeploymentStatus(deploymentStatus);
            return peStatus;
        }
    }

    /**
     * Used when the command itself failed rather than reported a status; both healths are FAILING.
     * For action "deploy" and exception message "boom", the PE message is "PE Health failing:
     * Deployment deploy Failed: Error: boom".
     */
    public static BosunPEStatus failedCombinedStatus(
            String action, BosunPluginActionInterface actionInterface, Exception e)    {
        String deploymentStatusMessage = "Deployment " + action + " Failed: Error: " + e.getMessage();
        return new PEStatusBuilder()
                .setPeHealth(BosunHealth.FAILING)
                .setDeploymentId(actionInterface.getDeploymentId())
                .setModelId(actionInterface.getDeploymentModelId())
                .setDeploymentHealth(BosunHealth.FAILING)
                .setState(BosunDeploymentState.ERRORED)
                .setDeploymentStatusMessage(deploymentStatusMessage)
                .setPeStatusMessage("PE Health failing: " + deploymentStatusMessage)
                .setActionInfo(ActionInfo.buildFailActionInfo(action, actionInterface))
                .build();
    }
    /**
     * Builds a deployment-only status stamped with the current time and carrying no action info.
     */
    public static BosunDeploymentStatus failedDeploymentStatus(BosunPluginActionInterface actionInterface, Exception e) {
        return new BosunDeploymentStatus.Builder()
                .setHealth(BosunHealth.FAILING)
                .setMessage("Deployment get status Failed: " + e.getMessage())
                .setId(actionInterface.getDeploymentId())
                .setModelId(actionInterface.getDeploymentModelId())
                .setState(BosunDeploymentState.ERRORED)
                .setTimestamp(System.currentTimeMillis())
                .build();
    }

    /**
     * Reports the PE as healthy and keeps the deployment's current state, marking it FAILING only
     * when that state is ERRORED. The message reads "Deployment '<label>' is already in state
     * '<state>' for action '<type>', Skipping action".
     */
    public static BosunPEStatus combinedStatusSkippedAction(BosunDeployment deployment, BosunMsg bosunMsg) {
        String actionId = bosunMsg.getActionId();
        String actionStr = bosunMsg.getMsgType().toString();
        String stateString = deployment.getDeploymentState().toString();
        BosunPredictionEnvironment predEnv = bosunMsg.getPredictionEnvironment();
        BosunPluginActionInterface actionInterface = new BosunPluginActionInterface(predEnv, deployment);
        // Need to set the action ID since it's been skipped
        actionInterface.setActionId(actionId);
        String message = "Deployment '" + deployment.getLabel() + "' is already in state '"
                + stateString + "' for action '" + actionStr + "', Skipping action";
        ActionInfo actionInfo = ActionInfo.fromBosunMsg(bosunMsg.getMsgType(), actionId);

        // If the deployment state is errored, then it's not healthy
        BosunDeploymentState deploymentState = deployment.getDeploymentState();
        BosunHealth deploymentHealth = deploymentState == BosunDeploymentState.ERRORED ?
                BosunHealth.FAILING : BosunHealth.OK;

        return new PEStatusBuilder()
                .setPeStatusMessage("PE Health is good")
                .setPeHealth(BosunHealth.OK)
                .setDeploymentId(deployment.getDeploymentId())
                .setModelId(actionInterface.getDeploymentModelId())
                .setDeploymentStatusMessage(message)
                .setActionInfo(actionInfo)
                .setDeploymentHealth(deploymentHealth)
                .setState(deployment.getDeploymentState())
                .build();
    }
    /**
     * The PE stays OK while the deployment is FAILING and ERRORED with the caller's message. The
     * model id comes from the deployment's current model, and the timestamp is the build time.
     */
    public static BosunPEStatus combinedStatusFailedAction(
            BosunDeployment deployment, BosunMsg bosunMsg, String message) {

        return new PEStatusBuilder()
                .setPeStatusMessage("PE Health is good")
                .setPeHealth(BosunHealth.OK)
                .setDeploymentId(deployment.getDeploymentId())
                .setModelId(deployment.getCurrentModelId())
                .setDeploymentStatusMessage(message)
                .setActionInfo(ActionInfo.fromBosunMsg(bosunMsg.getMsgType(), bosunMsg.getActionId()))
                .setDeploymentHealth(BosunHealth.FAILING)
                .setState(BosunDeploymentState.ERRORED)
                .build();
    }
}
