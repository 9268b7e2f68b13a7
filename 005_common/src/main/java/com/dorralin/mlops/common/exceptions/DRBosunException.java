package com.dorralin.mlops.common.exceptions;

/**
 * An error of the management agent.
 */
public class DRBosunException extends DRCommonException {
    public DRBosunException(String message) {
        super(message);
    }
}
