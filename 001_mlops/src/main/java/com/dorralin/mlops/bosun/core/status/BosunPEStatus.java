/*
 * Describes the health of a prediction environment and keeps an ordered list of per-deployment
 * statuses. Static factories build the common failure and success reports, each holding at most
 * one deployment status stamped with the same current time. Most accessors and handleStatusMap
 * work on the first deployment in the list. toJson wires two custom Gson serializers together: the
 * environment serializer writes the common fields and then hands each deployment to the context,
 * which must resolve to the deployment serializer.
 */
package com.dorralin.mlops.bosun.core.status;

import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.deployment.BosunDeploymentState;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPEAction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class BosunPEStatus extends BosunStatus {
    public static final String SERIALIZED_DEPLOYMENTS_KEY = "deployments";
    public static final String SERIALIZED_MODEL_ID_KEY = "currentModelId";
    public static final String DEPLOYMENTS_STATUS_KEY = "deploymentsStatus";

    /**
     * Insertion order is kept. Index 0 is the deployment that the "first" accessors and
     * handleStatusMap act on.
     */
    private List<BosunDeploymentStatus> deployments = new ArrayList<BosunDeploymentStatus>();

    public BosunPEStatus(BosunHealth health, String message, long timestamp) {
        super(health, message, timestamp);
    }

    // use the custom serializers for the PE and deployment statuses
    public String toJson() {
        // Both adapters are needed. The environment serializer writes each deployment through
        // ctx.serialize, which uses the deployment serializer only when that class is registered
        // here; otherwise Gson would write the deployment's raw fields.
        GsonBuilder gsonBuilder = new GsonBuilder();
        BosunPEStatus.BosunPEStatusSerializer serializerPEStatus = new BosunPEStatus.BosunPEStatusSerializer();
        BosunDeploymentStatus.BosunDeploymentStatusSerializer serializerDeploymentStatus = new BosunDeploymentStatus.BosunDeploymentStatusSerializer();
        gsonBuilder.registerTypeAdapter(BosunPEStatus.class, serializerPEStatus);
        gsonBuilder.registerTypeAdapter(BosunDeploymentStatus.class, serializerDeploymentStatus);
        Gson gson = gsonBuilder.create();
        return gson.toJson(this);
    }

    /**
     * Joins the base fields with each deployment's own string, in list order, inside square
     * brackets.
     */
    public String toString() {
        StringJoiner statusStringJoiner = new StringJoiner(", ");
        for (BosunDeploymentStatus deploymentStatus : deployments) {
            statusStringJoiner.add(deploymentStatus.toString());
        }
        return super.toString() + " " +
                SERIALIZED_DEPLOYMENTS_KEY + " - [" +
                statusStringJoiner.toString() + "]";
    }

    @Override
    public void handleStatusMap(Map<String, Object> statusMap) {
        if (statusMap == null || statusMap.isEmpty()){
            return;
        }

        if (containsDeployment() && statusMap.containsKey(SERIALIZED_MODEL_ID_KEY)) {
            BosunDeploymentStatus deploymentStatus = getFirstDeploymentStatus();
            deploymentStatus.setCurrentModelId((String) statusMap.get(SERIALIZED_MODEL_ID_KEY));
            statusMap.remove(SERIALIZED_MODEL_ID_KEY);
        }

        // Keeping the rest of the status
        setData(statusMap);
    }

    public void addDeploymentStatus(BosunDeploymentStatus deploymentStatus) {
        deployments.add(deploymentStatus);
    }

    /**
     * Compares ids by content. It returns null when nothing matches, and with duplicate ids it
     * returns any one of the matches.
     */
    public BosunDeploymentStatus getStatusForDeployment(String deploymentId) {
        return deployments.stream().filter(status -> status.getDeploymentId().contentEquals(deploymentId)).findAny().orElse(null);
    }

    public BosunDeploymentStatus getFirstDeploymentStatus() {
        if(deployments.isEmpty()) {
            return null;
        }
        return deployments.get(0);
    }

    /**
     * An environment with no deployments reports UNKNOWN instead of null.
     */
    public BosunDeploymentState getFirstDeploymentState() {
        if(deployments.isEmpty()) {
            return BosunDeploymentState.UNKNOWN;
        }
        return deployments.get(0).getState();
    }

    public boolean containsDeployment() {
        return !deployments.isEmpty();
    }

    /**
     * A non-empty result is the live internal list, so changes made through it alter this status.
     * The empty case returns an immutable empty list that cannot be added to.
     */
    public List<BosunDeploymentStatus> getDeployments() {
        if(deployments == null || deployments.isEmpty()) {
            return Collections.emptyList();
        } else {
            return deployments;
        }
    }

    /**
     * Writes the common fields, then a "deployments" array in list order. An environment without
     * deployments gets an empty array.
     */
    public static class BosunPEStatusSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(Object peStatusObj, Type type, JsonSerializationContext ctx) {
            BosunPEStatus peStatus = (BosunPEStatus)peStatusObj;
            JsonObject peStatusObject = peStatus.setCommonFields();
            JsonArray deployments = new JsonArray();
            for (BosunDeploymentStatus bosunDeploymentStatus : peStatus.deployments) {
                JsonElement deploymentStatusObject = ctx.serialize(bosunDeploymentStatus);
                deployments.add(deploymentStatusObject);
            }
            peStatusObject.add(SERIALIZED_DEPLOYMENTS_KEY, deployments);
            return peStatusObject;
        }
    }

    /**
     * Marks the environment itself as FAILING and prefixes the error text in the environment
     * message. A deployment status, ERRORED with the raw error as its message, is added only when
     * a deployment is given. Without one, the environment has no deployments.
     */
    public static BosunPEStatus failedPEStatus(BosunDeployment deployment, String error) {
        long timestamp = System.currentTimeMillis();
        String peStatusMessage = "PE Deployment failure: " + error;
        BosunPEStatus peStatus = new BosunPEStatus(BosunHealth.FAILING, peStatusMessage, timestamp);
        if (deployment != null) {
            BosunDeploymentStatus deploymentStatus = new BosunDeploymentStatus.Builder()
                    .setHealth(BosunHealth.FAILING)
                    .setMessage(error)
                    .setId(deployment.getDeploymentId())
                    .setModelId(deployment.getCurrentModelId())
                    .setState(BosunDeploymentState.ERRORED)
                    .setTimestamp(timestamp)
                    .build();
            peStatus.addDeploymentStatus(deploymentStatus);
        }
        return peStatus;
    }

    // set a (PE) status indicating a failure on an action, carrying the action's id
    public static BosunPEStatus failedPEStatus(BosunDeployment deployment, String error, BosunPEAction action) {
        // The environment stays OK while its single deployment is FAILING and ERRORED, so the
        // failure is tied to the action, not the environment. The deployment and the action must
        // both be non-null, and the action's id is recorded as a plain record without
        // model-replacement details.
        long timestamp = System.currentTimeMillis();
        String peStatusMessage = "PE Health looks ok";
        BosunPEStatus peStatus = new BosunPEStatus(BosunHealth.OK, peStatusMessage, timestamp);
        BosunDeploymentStatus deploymentStatus = new BosunDeploymentStatus.Builder()
                .setHealth(BosunHealth.FAILING)
                .setMessage(error)
                .setId(deployment.getDeploymentId())
                .setModelId(deployment.getCurrentModelId())
                .setState(BosunDeploymentState.ERRORED)
                .setTimestamp(timestamp)
                .setActionInfo(new ActionInfo(action.getId()))
                .build();
        peStatus.addDeploymentStatus(deploymentStatus);
        return peStatus;
    }

    /**
     * The deployment's state is copied from the deployment itself, not fixed. The action id is
     * wrapped in a plain record even when it is null.
     */
    public static BosunPEStatus successPEStatus(BosunDeployment deployment, String message, String actionId) {
        long timestamp = System.currentTimeMillis();
        String peStatusMessage = "PE Health looks ok";
        BosunPEStatus peStatus = new BosunPEStatus(BosunHealth.OK, peStatusMessage, timestamp);
        BosunDeploymentStatus deploymentStatus = new BosunDeploymentStatus.Builder()
                .setHealth(BosunHealth.OK)
                .setMessage(message)
                .setId(deployment.getDeploymentId())
                .setModelId(deployment.getCurrentModelId())
                .setState(deployment.getDeploymentState())
                .setTimestamp(timestamp)
                .setActionInfo(new ActionInfo(actionId))
                .build();
        peStatus.addDeploymentStatus(deploymentStatus);
        return peStatus;
    }
}
