/*
 * Rebuilds a DeploymentStats from the flat JSON object that DeploymentStatsCustomSerializer
 * writes, reading each key directly and keeping the stored timestamp through the package-private
 * constructor.
 */
package com.dorralin.mlops.metrics;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class DeploymentStatsCustomDeserializer implements JsonDeserializer<DeploymentStats> {

    /**
     * Reads timestamp, modelId, numPredictions and executionTime. A missing key throws
     * NullPointerException.
     */
    @Override
    public DeploymentStats deserialize(JsonElement mainObjStr, Type typeOfSrc, JsonDeserializationContext context) {
        JsonObject mainObj = mainObjStr.getAsJsonObject();
        String modelId = mainObj.getAsJsonPrimitive("modelId").getAsString();
        long numPredictions = mainObj.getAsJsonPrimitive("numPredictions").getAsLong();
        // The JSON key executionTime feeds the constructor's predictionTimeMs argument, which
        // mirrors the serializer's naming.
        long predictionTimeMs = mainObj.getAsJsonPrimitive("executionTime").getAsLong();
        // The timestamp is read with the same helper the single-sample deserializers use.
        String timestamp = PredictionsStatsScBaseSerializeHelper.deserializeTimestamp(mainObj);
        return new DeploymentStats(modelId, numPredictions, predictionTimeMs, timestamp);
    }
}
