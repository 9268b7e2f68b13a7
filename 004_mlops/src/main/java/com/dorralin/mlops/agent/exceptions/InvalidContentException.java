package com.dorralin.mlops.agent.exceptions;

/**
 * Agent exception that carries only a message and no extra state.
 */
public class InvalidContentException extends DRAgentException {
    public InvalidContentException(final String message) {
        super(message);
    }
}
