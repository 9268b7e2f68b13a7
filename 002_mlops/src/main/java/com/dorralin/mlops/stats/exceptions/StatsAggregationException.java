/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.dorralin.mlops.stats.exceptions;

public class StatsAggregationException extends RuntimeException {

    public StatsAggregationException(String message) {
        super(message);
    }

}
