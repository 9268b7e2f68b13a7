/*
 * Reads back the nested shape that PredictionsStatsCustomSerializer writes. Predictions and
 * association ids come from the first element of results, and class names come from the top level,
 * so merged output from the aggregated serializer keeps only its first result.
 */
package com.dorralin.mlops.metrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.List;

public class PredictionsStatsCustomDeserializer implements JsonDeserializer<PredictionsStats> {

    @Override
    public PredictionsStats deserialize(JsonElement mainObjStr, Type typeOfSrc, JsonDeserializationContext context) {
        JsonObject mainObj = mainObjStr.getAsJsonObject();
        // A missing results key leaves this null and the next line throws; an empty array throws
        // IndexOutOfBoundsException.
        JsonArray resultsArray = mainObj.getAsJsonArray("results");
        // We only construct one element in "results", so we only supports one element for array deserialization
        JsonObject resultObject = resultsArray.get(0).getAsJsonObject();

        JsonArray predJson = resultObject.getAsJsonArray("predictions");
        // A raw List target makes Gson produce doubles for numbers and strings for text.
        List<?> predictions = context.deserialize(predJson, List.class);

        List<String> classNames = null;
        JsonArray classNamesJson = mainObj.getAsJsonArray("classNames");
        // Class names and association ids are optional, because the serializer omits them when
        // they are absent.
        if (classNamesJson != null) {
            classNames = context.deserialize(classNamesJson, List.class);
        }

        List<String> associationIds = null;
        JsonArray associationIdJson = resultObject.getAsJsonArray("associationIds");
        if (associationIdJson != null) {
            associationIds = context.deserialize(associationIdJson, List.class);
        }

        // Model id is not read from the JSON, and the timestamp the serializer wrote inside the
        // result object is not read either, so it stays null.
        return new PredictionsStats("", predictions, classNames, associationIds);
    }
}
