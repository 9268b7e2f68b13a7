package com.dorralin.mlops.common.exceptions;

/**
 * A configuration variable that was asked for is not set.
 */
public class DRVarNotFound extends DRCommonException {
    public DRVarNotFound(String message) {
        super(message);
    }
}
