/*
 * Writes a single-sample regression metric as a flat object: the shared timestamp, modelId and
 * featureData keys plus the numeric prediction, in the shape
 * PredictionsStatsScRegressionDeserializer reads.
 */
package com.dorralin.mlops.metrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class PredictionsStatsScRegressionSerialize implements JsonSerializer<PredictionsStatsScRegression> {
    @Override
    public JsonElement serialize(PredictionsStatsScRegression src, Type sourceType,
                                 JsonSerializationContext context) {
        JsonObject mainObject = new JsonObject();
        PredictionsStatsScBaseSerializeHelper.serialize(src, context, mainObject);
        // A NaN or infinite prediction makes Gson throw here, because Metric.toJson does not
        // enable special floating-point values.
        mainObject.add("prediction", context.serialize(src.getPrediction()));
        return mainObject;
    }
}
