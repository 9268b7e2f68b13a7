package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.records.Record;

import java.util.LinkedList;

public class DeploymentStatsAggregatedSerializer {
    /**
     * Joins stored DeploymentStats JSON records into one JSON array. With overrideModelId set,
     * each record is parsed and re-serialized to replace its modelId; otherwise the bytes are
     * copied unchanged.
     */
    public static String serialize(LinkedList<Record> records,
                                   String overrideModelId) {
        StringBuilder dataJsonContent = new StringBuilder();
        // Start with open bracket to turn individual records into a single array of records
        dataJsonContent.append("[");

        // Append each record to the array of records
        for (Record record : records) {
            String singleSampleJson = null;
            if (overrideModelId != null) {
                DeploymentStats deploymentStats = Metric.fromJson(new String(record.getData()),
                        DeploymentStats.class);
                // Overriding the proper model id from what was sent by external
                // process
                deploymentStats.setModelId(overrideModelId);
                singleSampleJson = deploymentStats.toJson();
            } else {
                singleSampleJson = new String(record.getData());
            }
            dataJsonContent.append(singleSampleJson).append(",");
        }

        // Replace the last comma with a "]"
        int lastCommaIndex = dataJsonContent.lastIndexOf(",");
        if (lastCommaIndex < 0) {
            // No records: close the empty array
            dataJsonContent.append("]");
        } else {
            // The last comma is the one just appended, because commas inside a record's JSON come
            // before it.
            dataJsonContent.replace(lastCommaIndex, lastCommaIndex + 1, "]");
        }
        return dataJsonContent.toString();
    }
}
