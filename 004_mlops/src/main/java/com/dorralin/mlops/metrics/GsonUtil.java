/*
 * Turns a JSON object into a flat Java map for the single-sample deserializers, throwing
 * DRCommonException when given null.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.stream.Collectors;

public class GsonUtil {
    static Map<String, ?> extractMap(JsonElement elem) throws DRCommonException {
        if (elem == null) {
            throw new DRCommonException("JsonElement 'elem' is null!");
        }
        // Only primitive members are kept: {"a":"x","b":2,"c":[1]} gives {a="x", b=2.0}.
        // Non-strings go through getAsDouble, so a boolean value throws NumberFormatException, and
        // a non-object input throws.
        return elem.getAsJsonObject().entrySet().stream()
                .filter(e -> e.getValue().isJsonPrimitive())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().getAsJsonPrimitive().isString()
                                ? e.getValue().getAsString()
                                : e.getValue().getAsDouble()
                ));
    }
}
