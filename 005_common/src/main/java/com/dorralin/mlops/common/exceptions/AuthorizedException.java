package com.dorralin.mlops.common.exceptions;

/**
 * HTTP exception that carries only a message and no extra state.
 */
public class AuthorizedException extends DRHttpException {
    public AuthorizedException(String str) {super(str);}
}
