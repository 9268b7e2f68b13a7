/*
 * Enumerates prediction environment states, each paired with a lowercase name held in a private
 * field that has no accessor.
 */
package com.dorralin.mlops.bosun.core.predictionEnvironment;

public enum BosunPEState {
    UNKNOWN("unknown"),
    REACHABLE("reachable"),
    UNREACHABLE("unreachable"),
    HEALTHY("healthy"),
    UNHEALTHY("unhealthy");

    private final String name;

    BosunPEState(String s) {
        name = s;
    }
}
