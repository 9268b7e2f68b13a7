/*
 * Builds an event metric that carries a message, org, deployment, event type and a free-form data
 * map, and gives Metric a size estimate at construction. The message is capped before it is
 * stored. The size estimate adds string lengths to the length of the data map's Gson JSON.
 * buildPayloadMap turns the instance into a plain map by reflection over its own declared fields
 * and adds Metric's timestamp, for callers that want a map rather than the JSON from
 * Metric.toJson.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Event extends Metric {

    /**
     * Static and transient, so buildPayloadMap skips these constants and they never appear in the
     * payload.
     */
    private static final transient Logger logger = LoggerFactory.getLogger(Event.class);
    private static final transient int EVENT_MESSAGE_MAX_LENGTH = 16*1024;

    private String message;
    private String orgId;
    /**
     * Shadows Metric's transient deploymentId. This copy is not transient, so it is the one that
     * reaches Gson's JSON and the payload map.
     */
    private String deploymentId;
    private String eventType;
    private Map<String, Object> data;
    private Map<String, Object> predictionRequestData;


    public Event(String timestamp, String message, String orgId, String deploymentId, String eventType, Map<String, Object> data) {
        // The estimate is computed from the raw, untruncated message before the constructor body
        // runs.
        super(deploymentId, null, DataType.EVENT, timestamp, calculateEstimateSize(message, orgId, deploymentId, eventType, data));

        if (message != null) {
            if (message.length() < EVENT_MESSAGE_MAX_LENGTH) {
                this.message = message;
            } else {
                // Keeps EVENT_MESSAGE_MAX_LENGTH - 1 characters, so both a 20000-character message
                // and one of exactly 16384 characters end up 16383 characters long.
                this.message = message.substring(0, EVENT_MESSAGE_MAX_LENGTH - 1);
            }
        }

        this.orgId = orgId;
        this.deploymentId = deploymentId;
        this.eventType = eventType;
        this.data = data;
    }

    private static long calculateEstimateSize(String message, String orgId, String deploymentId, String eventType, Map<String, Object> data) {
        // deploymentId and eventType must be non-null, because their lengths are read directly.
        long estimateSize = deploymentId.length() + eventType.length();

        if (message != null && !message.isEmpty()) {
            estimateSize += message.length();
        }

        if (orgId != null && !orgId.isEmpty()) {
            estimateSize += orgId.length();
        }

        Gson gson = new Gson();
        // Gson writes a null map as the text null, so an absent data map adds 4 to the estimate.
        String dataJson = gson.toJson(data);

        estimateSize += dataJson.length();
        return estimateSize;
    }

    public String getMessage() {
        return message;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    @Override
    public void convertDoubleToInt() {
        // nothing to do
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, Object> getEventData() {
        return data;
    }

    public Map<String, Object> getPredictionRequestData() {
        return predictionRequestData;
    }

    public Map<String, Object> buildPayloadMap() {

        // Collects every non-transient, non-null declared field of this class plus the timestamp
        Map<String, Object> eventPayloadMap = new HashMap<>();

        // getDeclaredFields covers only fields declared on the runtime class, so Metric's modelId
        // and batchId are not collected, and the timestamp has to be added by hand below.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field:fields) {

            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }

            // Needed because every collected field is private.
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(this);
            } catch (Exception e) {
                logger.error("Got exception while reflecting event: " + e.getMessage() + " not adding field '" + field.getName() + "'");
                continue;
            }

            // Null fields are left out, so predictionRequestData, which this class never assigns,
            // stays out of the map. The data map appears under the key data.
            if (value != null) {
                eventPayloadMap.put(field.getName(), value);
            }
        }

        eventPayloadMap.put("timestamp", super.getTimestamp());

        return eventPayloadMap;
    }
}
