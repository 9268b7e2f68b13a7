/*
 * Carries a message with organisation, deployment and event-type strings as a Metric of type
 * EVENT, stamped with a timestamp the caller supplies. All fields are set once in the constructor
 * and are only read after that.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

public class Event extends Metric {

    
    private String message;
    private String orgId;
    private String deploymentId;
    private String eventType;
    public Event(String timestamp, String message, String orgId, String deploymentId, String eventType) {
        // No model id is given here, so the Metric part gets null for it, and the timestamp goes
        // to the three-argument Metric constructor.
        super(null, DataType.EVENT, timestamp);
        this.message = message;
        this.orgId = orgId;
        this.deploymentId = deploymentId;
        this.eventType = eventType;
    }
    
    public String getMessage(){
        return message;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getEventType() {
        return eventType;
    }
}
