package com.dorralin.mlops.common.exceptions;

/**
 * HTTP exception that carries only a message and no extra state.
 */
public class InvalidContentException extends DRHttpException {
    public InvalidContentException(final String message) {
        super(message);
    }
}
