package com.dorralin.mlops.agent.exceptions;

/**
 * Agent exception that carries only a message and no extra state.
 */
public class AuthorizedException extends DRAgentException {
    public AuthorizedException(String str) {super(str);}
}
