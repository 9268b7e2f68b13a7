/*
 * Maps health status strings to constants, ignoring case, and prints each constant as its
 * lowercase status string.
 */
package com.dorralin.mlops.bosun.core;

public enum  BosunHealth {
    OK ("passing"),
    WARNING ("warning"),
    FAILING ("failing"),
    UNKNOWN ("unknown");

    private final String name;

    BosunHealth(String value) {
        this.name = value;
    }

    /**
     * Any unmatched value, including null, falls back to UNKNOWN.
     */
    public static BosunHealth fromString(String value) {
        for (BosunHealth health : values()) {
            if (health.name.equalsIgnoreCase(value)) {
                return health;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
