/*
 * Serializes FeatureDataStats as its feature map alone, so model id, timestamp and data type are
 * left out of the JSON.
 */
package com.dorralin.mlops.metrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FeatureDataStatsCustomSerializer implements JsonSerializer<FeatureDataStats> {
    @Override public JsonElement serialize(FeatureDataStats src, Type sourceType, JsonSerializationContext context) {
        return context.serialize(src.getFeatureData());
    }
}
