/*
 * Gson adapter that reads the top-level JSON object as a map from feature name to Histogram,
 * binding each value separately.
 */
package com.dorralin.mlops.stats.io;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

class HistogramJsonDeserializer implements JsonDeserializer<Map<String, Histogram>> {
    @Override
    public Map<String, Histogram> deserialize(JsonElement jsonElement, Type type,
            JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject featureNamesToHistogram = jsonElement.getAsJsonObject();
        Map<String, Histogram> result = new HashMap<>();
        for (String featureName : featureNamesToHistogram.keySet()) {
            JsonElement histogramJson = featureNamesToHistogram.get(featureName);
            // Delegating to the context binds each value with Gson's default field mapping, which
            // honours SerializedName. It also avoids re-entering this adapter, because the adapter
            // is registered only for the map type.
            Histogram histogram = jsonDeserializationContext.deserialize(histogramJson, Histogram.class);
            result.put(featureName, histogram);
        }
        return result;
    }
}
