/*
 * A ping metric that carries a message and its creation time in milliseconds, with empty
 * deployment and model ids and a size estimate equal to the message length.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.util.DateUtil;

public class PingMsg extends Metric {
    private String message;
    // used to track creation timestamp
    private long createdTimestamp;

    public PingMsg(String message) {
        super("", "", DataType.PING_MSG, DateUtil.currentDate(), message.length());
        this.message = message;
        this.createdTimestamp = System.currentTimeMillis();
    }

    public PingMsg() {
        super("", "", DataType.PING_MSG, DateUtil.currentDate(), 0);
        this.message = "";
        this.createdTimestamp = System.currentTimeMillis();
    }

    @Override
    public void convertDoubleToInt() {
        // do nothing
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public long getElapsedTimeFromCreation() {
        return System.currentTimeMillis() - createdTimestamp;
    }
}
