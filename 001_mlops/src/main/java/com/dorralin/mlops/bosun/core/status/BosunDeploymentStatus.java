/*
 * Holds the health status of a single deployment: its id, current model id, lifecycle state and an
 * optional action record, on top of the health, message and timestamp kept by BosunStatus.
 * Instances are made through the nested Builder. Later reports can update the model id and extra
 * data through handleStatusMap. The nested serializer writes the common fields first, then the
 * deployment fields, and is registered by BosunPEStatus.toJson so that each deployment in a
 * prediction environment status is written this way.
 */
package com.dorralin.mlops.bosun.core.status;

import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.deployment.BosunDeploymentState;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.StringJoiner;

public class BosunDeploymentStatus extends BosunStatus {
    public static final String SERIALIZED_ID_KEY = "id";
    public static final String SERIALIZED_MODEL_ID_KEY = "currentModelId";
    public static final String SERIALIZED_STATE_KEY = "state";
    public static final String SERIALIZED_ACTION_INFO_KEY = "actionInfo";

    private BosunDeploymentState state;
    private String id;
    private String currentModelId;
    private ActionInfo actionInfo;

    /**
     * Copies every builder field as is, without checks. The message still passes through the base
     * constructor, which truncates it to the size cap.
     */
    public BosunDeploymentStatus(Builder builder) {
        super(builder.health, builder.message, builder.timestamp);
        state = builder.state;
        id = builder.id;
        currentModelId = builder.modelId;
        actionInfo = builder.actionInfo;
    }

    public void setActionInfo(ActionInfo actionInfo) {
        this.actionInfo = actionInfo;
    }

    /**
     * Lists the base fields plus id, model id and state. The action record and the extra data are
     * not included.
     */
    public String toString() {
        StringJoiner statusStringJoiner = new StringJoiner(", ");
        statusStringJoiner.add(super.toString());
        statusStringJoiner.add(SERIALIZED_ID_KEY+" - "+ id);
        statusStringJoiner.add(SERIALIZED_MODEL_ID_KEY+ " - " + currentModelId);
        statusStringJoiner.add(SERIALIZED_STATE_KEY+ " - " + state.toString());
        return statusStringJoiner.toString();
    }

    @Override
    public void handleStatusMap(Map<String, Object> statusMap) {
        if (statusMap == null || statusMap.isEmpty()) {
            return;
        }
        if (statusMap.containsKey(SERIALIZED_MODEL_ID_KEY)) {
            currentModelId = (String) statusMap.get(SERIALIZED_MODEL_ID_KEY);
            statusMap.remove(SERIALIZED_MODEL_ID_KEY);
        }
        // Keeping the rest of the status
        if (!statusMap.isEmpty()) {
            setData(statusMap);
        }
    }

    public String getCurrentModelId() {
        return currentModelId;
    }

    public void setCurrentModelId(String currentModelId) {
        this.currentModelId = currentModelId;
    }

    public BosunDeploymentState getState() {
        return state;
    }

    public void setState(BosunDeploymentState state) {
        this.state = state;
    }

    public String getDeploymentId() {
        return id;
    }

    /**
     * The action record is turned into a tree by a fresh reflective Gson, using the object's
     * runtime class. As a result, a ModelReplacementActionInfo also writes its "info" object next
     * to "actionId". The extra data map is not written.
     */
    public static class BosunDeploymentStatusSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(Object deploymentStatusObj, Type type, JsonSerializationContext ctx) {
            BosunDeploymentStatus deploymentStatus = (BosunDeploymentStatus) deploymentStatusObj;
            JsonObject deploymentStatusObject = deploymentStatus.setCommonFields();
            deploymentStatusObject.addProperty(SERIALIZED_ID_KEY, deploymentStatus.id);
            deploymentStatusObject.addProperty(SERIALIZED_MODEL_ID_KEY, deploymentStatus.currentModelId);
            deploymentStatusObject.addProperty(SERIALIZED_STATE_KEY, deploymentStatus.state.toString());
            Gson gson = new Gson();
            deploymentStatusObject.add(SERIALIZED_ACTION_INFO_KEY, gson.toJsonTree(deploymentStatus.actionInfo));
            return deploymentStatusObject;
        }
    }

    /**
     * Fields that are never set stay null, or 0 for the timestamp, which formats as the epoch. The
     * message must be set, because the base constructor reads its length.
     */
    public static class Builder {
        private BosunHealth health;
        private String id;
        private String modelId;
        private String message;
        private BosunDeploymentState state;
        private long timestamp;
        private ActionInfo actionInfo;

        public BosunDeploymentStatus.Builder setId(String id) {
            this.id = id;
            return this;
        }

        public BosunDeploymentStatus.Builder setHealth(BosunHealth health) {
            this.health = health;
            return this;
        }

        public BosunDeploymentStatus.Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public BosunDeploymentStatus.Builder setState(BosunDeploymentState state) {
            this.state = state;
            return this;
        }

        public BosunDeploymentStatus.Builder setModelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public BosunDeploymentStatus.Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public BosunDeploymentStatus.Builder setActionInfo(ActionInfo actionInfo) {
            this.actionInfo = actionInfo;
            return this;
        }

        public BosunDeploymentStatus build() {
            return new BosunDeploymentStatus(this);
        }
    }

}
