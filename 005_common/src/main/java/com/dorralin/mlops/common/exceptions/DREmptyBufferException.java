package com.dorralin.mlops.common.exceptions;

/**
 * There is nothing to read from the spool buffer.
 */
public class DREmptyBufferException extends DRCommonException {
    public DREmptyBufferException(String message) {
        super(message);
    }
}
