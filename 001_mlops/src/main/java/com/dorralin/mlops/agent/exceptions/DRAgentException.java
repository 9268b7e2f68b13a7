package com.dorralin.mlops.agent.exceptions;

import com.dorralin.mlops.common.exceptions.DRCommonException;

/**
 * An error of the monitoring agent.
 */
public class DRAgentException extends DRCommonException {
    public DRAgentException(String message) {
        super(message);
    }
}
