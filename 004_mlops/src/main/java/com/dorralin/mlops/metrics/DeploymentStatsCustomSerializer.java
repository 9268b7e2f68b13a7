/*
 * Writes a DeploymentStats as one flat JSON object with timestamp, modelId, numPredictions and
 * executionTime, which are the key names DeploymentStatsCustomDeserializer reads back.
 */
package com.dorralin.mlops.metrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DeploymentStatsCustomSerializer implements JsonSerializer<DeploymentStats> {
    @Override public JsonElement serialize(DeploymentStats src, Type sourceType, JsonSerializationContext context) {
        JsonObject mainObject = new JsonObject();
        mainObject.addProperty("timestamp", src.getTimestamp());
        mainObject.addProperty("modelId", src.getModelId());
        mainObject.addProperty("numPredictions", src.getNumPredictions());
        // The key is executionTime, not predictionTimeMs, to match the deserializer.
        mainObject.addProperty("executionTime", src.getExecutionTime());
        return mainObject;
    }
}
