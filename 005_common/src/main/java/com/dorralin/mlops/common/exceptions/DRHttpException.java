package com.dorralin.mlops.common.exceptions;

/**
 * An error talking to the MLOps service over HTTP.
 */
public class DRHttpException extends DRCommonException {
    public DRHttpException(String message) {
        super(message);
    }
}
