/*
 * Writes a single-sample classification metric as a flat object: the helper supplies timestamp,
 * modelId and featureData, then the label map goes under the singular key prediction, which is the
 * key the matching deserializer reads.
 */
package com.dorralin.mlops.metrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PredictionsStatsScClassificationSerialize implements JsonSerializer<PredictionsStatsScClassification> {
    @Override
    public JsonElement serialize(PredictionsStatsScClassification src, Type sourceType,
                                 JsonSerializationContext context) {
        JsonObject mainObject = new JsonObject();
        // The shared keys come from the helper, so both single-sample types write the same header
        // fields.
        PredictionsStatsScBaseSerializeHelper.serialize(src, context, mainObject);

        // src.getPredictions() is a map:
        // Label name -> value (usually probability)
        mainObject.add("prediction", context.serialize(src.getPredictions()));
        return mainObject;
    }
}
