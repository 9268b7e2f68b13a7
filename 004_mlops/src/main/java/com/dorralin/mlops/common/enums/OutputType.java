package com.dorralin.mlops.common.enums;

public enum OutputType {
    STDOUT,
    OUTPUT_DIR,
    SQS,
    RABBITMQ,
    NONE,
    INVALID;

    // returns enum value by provided string (the string is case insensitive)
    public static OutputType valueOfCI(String valueStr) {
        // A null argument throws NullPointerException, and an unknown name throws
        // IllegalArgumentException.
        return OutputType.valueOf(valueStr.toUpperCase());
    }
}
