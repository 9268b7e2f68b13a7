package com.dorralin.mlops.common.enums;

/**
 * enum describing output types.
 */
@Deprecated
public enum OutputType {
    STDOUT, OUTPUT_DIR, SQS, RABBITMQ, PUBSUB, NONE, INVALID;

    /**
     * case insensitive lookup of an output type.
     * @param valueStr name of an output type
     * @return corresponding output type value
     */
    public static OutputType valueOfCI(String valueStr) {
        // Upper-cases first, so "stdout" matches STDOUT. An unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return valueOf(valueStr.toUpperCase());
    }
}
