package com.dorralin.mlops.common.exceptions;

/**
 * A setting that can no longer be changed once it is set.
 */
public class DRReConfigNotAllowed extends DRCommonException {
    public DRReConfigNotAllowed(String message) {
        super(message);
    }
}
