package com.dorralin.mlops.common.exceptions;

/**
 * A call of the reporting API is not valid.
 */
public class DRApiException extends DRCommonException {
    public DRApiException(String message) {
        super(message);
    }
}
