package com.dorralin.mlops.common.exceptions;

/**
 * A type that is not supported here.
 */
public class DRUnsupportedType extends DRCommonException {
    public DRUnsupportedType(String message) {
        super(message);
    }
}
