/*
 * Base type for environment and deployment health reports. It holds health, message, timestamp and
 * a free-form data map that subclasses fill from status maps. The constructor caps the message
 * length. setCommonFields and toString render the shared fields the same way, with the timestamp
 * as an offset-bearing ISO-style string. log picks the logger level from the health value and
 * accepts only the two concrete subclasses.
 */
package com.dorralin.mlops.bosun.core.status;

import com.dorralin.mlops.bosun.core.BosunHealth;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the health status of prediction environments and deployments.
 */
public abstract class BosunStatus {
    private final static Logger logger = LoggerFactory.getLogger(BosunStatus.class);
    public static final String SERIALIZED_HEALTH_KEY = "health";
    public static final String SERIALIZED_MESSAGE_KEY = "message";
    public static final String SERIALIZED_TIMESTAMP_KEY = "timestamp";
    /**
     * The cap counts Java chars, not bytes: 16 * 1024 = 16384.
     */
    public static final int MAX_MESSAGE_SIZE_ALLOWED = 16 * 1024;

    private BosunHealth health;
    private String message;
    private long timestamp;
    /**
     * Stays null until a subclass's handleStatusMap stores what remains of a status map.
     */
    private Map<String,Object> data;

    public BosunStatus(BosunHealth health, String message, long timestamp) {
        this.health = health;

        // The message must be non-null. For example, a 20000-char message keeps only its first
        // 16384 chars.
        if (message.length() > MAX_MESSAGE_SIZE_ALLOWED) {
            this.message = message.substring(0, MAX_MESSAGE_SIZE_ALLOWED);
        } else {
            this.message = message;
        }
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        StringJoiner statusStringJoiner = new StringJoiner(", ");
        statusStringJoiner.add(SERIALIZED_HEALTH_KEY + " - " + health.toString());
        statusStringJoiner.add(SERIALIZED_MESSAGE_KEY+ " - " + message);
        statusStringJoiner.add(SERIALIZED_TIMESTAMP_KEY + " - " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(timestamp)));
        return statusStringJoiner.toString();
    }

    /**
     * Subclass serializers start from this object and add their own keys to it. The timestamp is
     * formatted in the JVM's default time zone, with milliseconds and a numeric offset.
     */
    protected JsonObject setCommonFields() {
        JsonObject statusObject = new JsonObject();
        statusObject.addProperty(SERIALIZED_HEALTH_KEY, health.toString());
        statusObject.addProperty(SERIALIZED_MESSAGE_KEY, message);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        statusObject.addProperty(SERIALIZED_TIMESTAMP_KEY, format.format(new Date(timestamp)));
        return statusObject;
    }

    public String getMessage() {
        return message;
    }

    public BosunHealth getHealth() {
        return health;
    }

    public void setData(Map<String,Object> data) { this.data = data; }

    public Map<String,Object> getData() { return this.data; }

    public abstract void handleStatusMap(Map<String, Object> statusMap);

    /**
     * Health decides both the level and the detail. OK logs a fixed line, WARNING adds the
     * message, and FAILING logs the full toString, which for an environment includes every
     * deployment. Any other health is logged as unknown.
     */
    public void log(String name) {
        String nameTag = "";
        if (this instanceof BosunPEStatus) {
            nameTag = "Prediction Env";
        } else if (this instanceof BosunDeploymentStatus) {
            nameTag = "Deployment";
        } else {
            logger.error("Invalid object type '" + this.getClass() + "' to log");
            return;
        }
        String prefix = nameTag+" '" + name + "' ";
        switch (health) {
            case OK:
                logger.info(prefix+"health looks good");
                return;
            case WARNING:
                logger.warn(prefix+"health: "+health.toString() + " Msg: "+message);
                return;
            case FAILING:
                logger.error(prefix+ toString());
                return;
            default:
                logger.warn(prefix+"health is unknown");
                return;
        }
    }

    /**
     * Appended text is not limited by the length cap applied in the constructor.
     */
    public void appendMessage(String content) {
        this.message += content;
    }
}
