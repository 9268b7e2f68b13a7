package com.dorralin.mlops.common.exceptions;

/**
 * The MLOps service could not be reached.
 */
public class DRMLOpsConnectionException extends DRHttpException {
    public DRMLOpsConnectionException(String message) {
        super(message);
    }
}
