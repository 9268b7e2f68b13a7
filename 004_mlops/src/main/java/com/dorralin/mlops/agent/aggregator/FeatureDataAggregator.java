/*
 * Turns one deployment's buffered feature-data records into a single CSV file and uploads it. Each
 * record holds JSON that maps column names to lists of values. aggregateAndSaveToFile pivots these
 * columns into row maps across all records. writeMapToCsv writes the rows to a temp file under a
 * header that is the union of all column names. aggregateAndSend passes the file to
 * postAndAssociate and then deletes it whether or not the upload threw.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureDataAggregator extends Aggregator {
    private static final Logger logger = LoggerFactory.getLogger(FeatureDataAggregator.class);
    private static final String JSON_FIELD_CATALOG_ID = "catalogId";

    public FeatureDataAggregator(long maxAccumRecords, Duration timeout, MLOpsHttpClient agentHttpClient) throws DRAgentException {
        super(maxAccumRecords, timeout, agentHttpClient, null, false, DataType.FEATURE_DATA, null);
    }

    @Override
    void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        File csvFile = aggregateAndSaveToFile(deploymentAccumRecords);
        // The finally makes deletion run even when postAndAssociate throws; a failed delete is
        // only logged at debug level, and the deleteOnExit mark set earlier still applies.
        try {
            postAndAssociate(csvFile, deploymentAccumRecords.deploymentId);
        } finally {
            if (!csvFile.delete()) {
                logger.debug(String.format("Could not delete feature data file: %s", csvFile.getAbsolutePath()));
            }
        }
    }

    private File aggregateAndSaveToFile(DeploymentAccumRecords deploymentAccumRecords) throws DRAgentException {
        List<Map<String, Object>> featureData = new ArrayList<>();
        for (Record record : deploymentAccumRecords.records) {
            String dataAsStr = new String(record.getData());
            Type respType = new TypeToken<Map<String, List<Object>>>() {
            }.getType();
            Map<String, List<Object>> featureDataRecord = new Gson().fromJson(dataAsStr, respType);
            // A record's row count comes from the first column its map iterates, so every other
            // column must hold at least that many values or get(i) throws, and a record with an
            // empty map makes next() throw. Example: {"a":[1,2],"b":[3,4]} yields rows
            // {a=1.0,b=3.0} and {a=2.0,b=4.0}, because Gson reads untyped numbers as Double.
            int numRecords = featureDataRecord.entrySet().iterator().next().getValue().size();
            for (int i = 0; i < numRecords; i++) {
                Map<String, Object> entry = new HashMap<>();
                for (Map.Entry<String, List<Object>> entryRecord : featureDataRecord.entrySet()) {
                    entry.put(entryRecord.getKey(), entryRecord.getValue().get(i));
                }
                featureData.add(entry);
            }

        }
        // now that the data is aggregated, write to csv file
        try {
            File csvFile = Files.createTempFile(".tmpFeatureData", ".csv").toFile();
            // The file is removed after the post; JVM exit removes it if the post never runs.
            csvFile.deleteOnExit();
            writeMapToCsv(featureData, csvFile);
            return csvFile;
        } catch (IOException e) {
            throw new DRAgentException(String.format("Failed while writing csv file with feature data - %s", e.getMessage()));
        }
    }

    private void writeMapToCsv(List<Map<String, Object>> featureDataList, File csvFile) throws IOException {
        // The header holds every key seen in any row, once each, in first-seen order; a row
        // lacking a key writes the text "null" for it, since String.valueOf receives a null value.
        List<String> headers = featureDataList.stream()
                .flatMap(map1 -> map1.keySet().stream())
                .distinct()
                .collect(Collectors.toList());
        try (FileWriter csvWriter = new FileWriter(csvFile, true)) {
            // Uses a comma separator, the double quote as both quote and escape character so
            // embedded quotes are doubled, and "\n" line endings.
            CSVWriter writer = new CSVWriter(csvWriter, ',', '\"', '\"', "\n");
            String[] headerStr = new String[headers.size()];
            for (int i = 0; i < headers.size(); i++) {
                headerStr[i] = headers.get(i);
            }
            writer.writeNext(headerStr);
            for (Map<String, Object> map : featureDataList) {
                String[] rowStr = new String[headers.size()];
                for (int i = 0; i < headers.size(); i++) {
                    rowStr[i] = String.valueOf(map.get(headers.get(i)));
                }
                writer.writeNext(rowStr);
            }
            csvWriter.flush();
        }
        logger.debug(String.format("Feature data written to: %s", csvFile.getAbsolutePath()));
    }
}
