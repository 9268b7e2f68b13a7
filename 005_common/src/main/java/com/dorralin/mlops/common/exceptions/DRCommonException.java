package com.dorralin.mlops.common.exceptions;

/**
 * Root of the checked exceptions that the MLOps toolkit throws.
 */
public class DRCommonException extends Exception {
    public DRCommonException(String message) {
        super(message);
    }
}
