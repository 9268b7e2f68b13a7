/*
 * Holds the JSON pieces common to both single-sample metric types, writing and reading timestamp,
 * modelId and featureData. This keeps the classification and regression serializers and
 * deserializers in step on key names.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.util.Map;

class PredictionsStatsScBaseSerializeHelper {
    static void serialize(PredictionsStatsScBase src, JsonSerializationContext context, JsonObject mainObject) {
        mainObject.addProperty("timestamp", src.getTimestamp());
        mainObject.addProperty("modelId", src.getModelId());
        mainObject.add("featureData", context.serialize(src.getFeatureData()));
    }

    static String deserializeTimestamp(JsonObject mainObj) {
        // Throws NullPointerException when the key is missing, because getAsJsonPrimitive then
        // returns null.
        return  mainObj.getAsJsonPrimitive("timestamp").getAsString();
    }

    static String deserializeModemId(JsonObject mainObj) {
        return mainObj.getAsJsonPrimitive("modelId").getAsString();
    }

    static Map<String, ?> deserializeFeatureData(JsonObject mainObj) throws DRCommonException {
        // A missing featureData object reaches extractMap as null and becomes a DRCommonException.
        return GsonUtil.extractMap(mainObj.getAsJsonObject("featureData"));
    }
}
