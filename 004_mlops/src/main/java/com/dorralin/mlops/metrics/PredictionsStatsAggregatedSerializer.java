/*
 * Merges several serialized PredictionsStats records into one JSON object. Every record's results
 * entries are concatenated in order into a single results list, and classNames is taken from the
 * first record that has it.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PredictionsStatsAggregatedSerializer {
    public static String serialize(LinkedList<Record> records) {
        List<java.lang.Object> aggregatedResultsList = new ArrayList<>();
        List<java.lang.Object> classNamesList = null;
        for (Record record : records) {
            String dataAsStr = new String(record.getData());
            Type respType = new TypeToken<Map<String, List<Object>>>() {
            }.getType();
            // Each record must be a JSON object whose values are arrays. Gson parses numbers into
            // Object as doubles, so a prediction of 1 is written back as 1.0.
            Map<String, List<Object>> predictionsResultsMap = new Gson().fromJson(dataAsStr, respType);
            List<java.lang.Object> resultsList = predictionsResultsMap.get("results");
            // A record without results makes resultsList null, which throws NullPointerException
            // here. With no records, results is an empty list.
            aggregatedResultsList.addAll(resultsList);
            // Once a list is found, later records' class names are ignored; if no record carries
            // them, the value stays null.
            if(classNamesList == null){
                classNamesList = predictionsResultsMap.get("classNames");
            }
        }
        final Map<String, List<Object>> aggregatedPredictionsResults = new HashMap<>();
        aggregatedPredictionsResults.put("results", aggregatedResultsList);
        aggregatedPredictionsResults.put("classNames", classNamesList);

        return new Gson().toJson(aggregatedPredictionsResults);
    }
}
