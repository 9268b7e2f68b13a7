/*
 * Output destinations, parsed case-insensitively: valueOfCI upper-cases the text, so an unknown
 * name throws IllegalArgumentException.
 */
package com.dorralin.mlops.enums;

public enum OutputType {
    STDOUT,
    OUTPUT_DIR,
    SQS,
    NONE, // don't write deployment statistics
    INVALID;

    public static OutputType valueOfCI(String valueStr) {
        return OutputType.valueOf(valueStr.toUpperCase());
    }

}
