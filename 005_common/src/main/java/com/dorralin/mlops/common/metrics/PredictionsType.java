/*
 * Prediction kinds with display names. Gson reads and writes each constant by its SerializedName,
 * and fromString matches names case-insensitively, falling back to INVALID.
 */
package com.dorralin.mlops.common.metrics;

import com.google.gson.annotations.SerializedName;

public enum PredictionsType {
    @SerializedName("Regression")
    REGRESSION("Regression"),
    @SerializedName("Binary")
    BINARY("Binary"),
    @SerializedName("Multiclass")
    MULTICLASS("Multiclass"),
    /**
     * This constant has no SerializedName, so Gson uses the constant name INVALID.
     */
    INVALID("Invalid");

    @SerializedName("predictionsType")
    private String name;

    PredictionsType(String name) {
        this.name = name;
    }

    /**
     * Null or unmatched input returns INVALID; "multiclass" yields MULTICLASS.
     */
    public static PredictionsType fromString(String name){
        if (name != null) {
            for (PredictionsType format : PredictionsType.values()) {
                if (name.equalsIgnoreCase(format.name)) {
                    return format;
                }
            }
        }
        return INVALID;
    }

    /**
     * Returns the lower-cased name, e.g. "binary", which differs from the JSON form "Binary".
     */
    @Override public String toString() { return name.toLowerCase(); }

}
