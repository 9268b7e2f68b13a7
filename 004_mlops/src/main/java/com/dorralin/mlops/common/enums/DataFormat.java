/*
 * The encoding of a record's data, with lower-case names for Gson and toString; fromString matches
 * constant names case-insensitively, so "Json" gives JSON.
 */
package com.dorralin.mlops.common.enums;

import com.google.gson.annotations.SerializedName;

public enum DataFormat {
    @SerializedName("binary")
    BINARY,
    @SerializedName("json")
    JSON,
    @SerializedName("invalid")
    INVALID,
    @SerializedName("byte_array")
    BYTE_ARRAY;

    public static DataFormat fromString(String name) {
        if (name != null) {
            for (DataFormat format : DataFormat.values()) {
                if (name.equalsIgnoreCase(format.name())) {
                    return format;
                }
            }
        }
        // Null or unknown text gives INVALID, which RecordHeader refuses when it is built.
        return INVALID;
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
