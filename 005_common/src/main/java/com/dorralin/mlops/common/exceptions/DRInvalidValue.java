package com.dorralin.mlops.common.exceptions;

/**
 * A configuration or API value is not valid.
 */
public class DRInvalidValue extends DRCommonException {
    public DRInvalidValue(String message) {
        super(message);
    }
}
