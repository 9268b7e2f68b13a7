/*
 * Writes PredictionsStats as {results:[{timestamp, predictions, associationIds}], classNames}. The
 * per-prediction data sits in a one-element results array, which lets
 * PredictionsStatsAggregatedSerializer concatenate the results of several records.
 */
package com.dorralin.mlops.metrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PredictionsStatsCustomSerializer implements JsonSerializer<PredictionsStats> {
    @Override public JsonElement serialize(PredictionsStats src, Type sourceType, JsonSerializationContext context) {
        JsonObject mainObject = new JsonObject();

        JsonArray resultsArray = new JsonArray();
        JsonObject resultObject = new JsonObject();
        resultObject.addProperty("timestamp", src.getTimestamp());
        resultObject.add("predictions", context.serialize(src.getPredictions()));
        // Association ids are dropped when null or empty, so an empty list comes back from the
        // deserializer as null.
        if (src.getAssociationIds() != null && !src.getAssociationIds().isEmpty()) {
            resultObject.add("associationIds", context.serialize(src.getAssociationIds()));
        }
        resultsArray.add(resultObject);
        mainObject.add("results", resultsArray);

        // Class names are omitted only when null; an empty list is written as [].
        if (src.getClassNames() != null) {
            mainObject.add("classNames", context.serialize(src.getClassNames()));
        }

        return mainObject;
    }
}
