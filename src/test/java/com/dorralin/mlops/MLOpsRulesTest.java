/*
 * Checks the reporting library's rules against a filesystem spool in a temporary directory:
 * rejected input leaves the spool empty, rows holding NaN are dropped from every column, rows are
 * split into messages of a configured size, and the async queue writes only full lists until
 * shutdown. Each test initializes the process-wide MLOps instance through start, and the
 * after-each hook shuts it down so the next test can configure it again.
 */
package com.dorralin.mlops;

import static com.dorralin.mlops.MLOpsTest.readSpool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRReConfigNotAllowed;
import com.dorralin.mlops.common.metrics.ActualsData;
import com.dorralin.mlops.common.metrics.PredictionsData;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules beneath the reporting jobs: validation, NaN rows, message splitting and the async queue.
 */
public class MLOpsRulesTest {
    @TempDir
    Path spoolDir;

    private final Gson gson = new Gson();

    @AfterEach
    void shutdown() {
        MLOps.getInstance().shutdown();
    }

    /** Synchronous reporting unless the extra config sets async_reporting. */
    private MLOps start(String extraConfig) throws DRCommonException {
        return MLOps.getInstance().setDeploymentId("dep1").setModelId("model1").setSyncReporting()
                .setChannelConfig("spooler_type=FILESYSTEM;directory=" + spoolDir
                        + ";max_file_size=1048576;max_num_files=5" + extraConfig)
                .init();
    }

    private static MLOpsPredictionsData data(List<?> predictions, List<String> classNames, List<String> ids) {
        return new MLOpsPredictionsData().setPredictions(predictions).setClassNames(classNames).setAssociationIds(ids);
    }

    @Test
    void invalidInputIsRejectedAndNothingIsSpooled() throws Exception {
        MLOps mlops = start("");
        // Once init has run, changing the deployment id is refused rather than applied.
        assertThrows(DRReConfigNotAllowed.class, () -> mlops.setDeploymentId("dep2"));
        // Each case breaks one rule: three class names for two-column rows, two-column rows with
        // no class names, a scalar row mixed with a list row, a non-numeric prediction, one
        // association id for two rows, an empty association id, no data at all, and a feature
        // column of two values for one prediction.
        List<MLOpsPredictionsData> invalid = Arrays.asList(
                data(Arrays.asList(Arrays.asList(0.1, 0.9)), Arrays.asList("a", "b", "c"), null),
                data(Arrays.asList(Arrays.asList(0.1, 0.9)), null, null),
                data(Arrays.asList(0.1, Arrays.asList(0.2, 0.8)), Arrays.asList("a", "b"), null),
                data(Arrays.asList(0.1, "x"), null, null),
                data(Arrays.asList(0.1, 0.2), null, Arrays.asList("id1")),
                data(Arrays.asList(0.1), null, Arrays.asList("")),
                new MLOpsPredictionsData(),
                data(Arrays.asList(0.1), null, null).setFeatures(Map.of("f", Arrays.asList(1, 2))));
        for (MLOpsPredictionsData predictionsData : invalid) {
            assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(predictionsData));
        }
        Map<String, Object> noTimestamp = MLOps.getActualMap("id1", 1, false, "t");
        noTimestamp.remove("timestamp");
        assertThrows(DRApiException.class, () -> mlops.reportActuals(Arrays.asList(noTimestamp)));
        // Nothing reached the spool, so every check above ran before any record was written.
        assertEquals(0, readSpool(spoolDir).size());

        // The singleton has to be shut down before start can configure it again; a queue list size
        // of zero then fails init with DRInvalidValue.
        mlops.shutdown();
        assertThrows(DRInvalidValue.class, () -> start(";async_reporting=true;report_queue_list_size=0"));
    }

    @Test
    void nanPredictionRowsAreDropped() throws Exception {
        MLOps mlops = start("");
        Map<String, List<Object>> features = new HashMap<>();
        features.put("f", Arrays.asList(1, 2, 3));
        // Row 1 holds NaN, so it is dropped from every column: predictions 0.1, NaN, 0.3 become
        // 0.1, 0.3, ids a, b, c become a, c, and feature values 1, 2, 3 become 1.0, 3.0 once Gson
        // reads them back as doubles.
        mlops.reportPredictionsData(data(Arrays.asList(0.1, Double.NaN, 0.3), null, Arrays.asList("a", "b", "c"))
                .setFeatures(features));
        // One probability in the first classification row is NaN, so only the second row is
        // written.
        mlops.reportPredictionsData(data(Arrays.asList(Arrays.asList(Float.NaN, 1f), Arrays.asList(0.4f, 0.6f)),
                Arrays.asList("no", "yes"), null));

        List<Record> records = readSpool(spoolDir);
        PredictionsData regression = gson.fromJson(records.get(0).getMetricString(), PredictionsData.class);
        assertEquals(Arrays.asList(0.1, 0.3), regression.getPredictions());
        assertEquals(Arrays.asList("a", "c"), regression.getAssociationIds());
        assertEquals(Arrays.asList(1.0, 3.0), regression.getFeatures().get("f"));
        PredictionsData classification = gson.fromJson(records.get(1).getMetricString(), PredictionsData.class);
        assertEquals(1, classification.getPredictions().size());
    }

    @Test
    void rowsAreSplitIntoMessagesOfTheChannelsRowsPerMessage() throws Exception {
        // With two rows per message, five predictions go out as 2, 2 and 1 rows and three actuals
        // as 2 and 1, giving five records, with the lone fifth row, id e, in record 2.
        MLOps mlops = start(";feature_data_rows_in_one_message=2");
        mlops.reportPredictionsData(data(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0), null,
                Arrays.asList("a", "b", "c", "d", "e")));
        mlops.reportActuals(Arrays.asList(MLOps.getActualMap("a", 1, false, "t"),
                MLOps.getActualMap("b", 2, false, "t"), MLOps.getActualMap("c", 3, false, "t")));

        List<Record> records = readSpool(spoolDir);
        assertEquals(5, records.size());
        assertEquals(Arrays.asList(1.0, 2.0), gson.fromJson(records.get(0).getMetricString(),
                PredictionsData.class).getPredictions());
        assertEquals(Arrays.asList("e"), gson.fromJson(records.get(2).getMetricString(),
                PredictionsData.class).getAssociationIds());
        assertEquals(2, gson.fromJson(records.get(3).getMetricString(), ActualsData.class).getActuals().size());
        assertEquals(1, gson.fromJson(records.get(4).getMetricString(), ActualsData.class).getActuals().size());
        assertTrue(MLOpsStats.getInstance().toString().contains("\"totalSuccessfullySpooledRecords\":5"));
    }

    @Test
    void asyncQueueHandsOffFullListsAndKeepsTheRestUntilShutdown() throws Exception {
        // With lists of two, the first two reports fill a list that is handed off and written,
        // while the third stays in a partial list.
        MLOps mlops = start(";async_reporting=true;report_queue_list_size=2");
        for (int i = 0; i < 3; i++) {
            mlops.reportDeploymentStats(1, 1L);
        }
        // The write happens off the calling thread, so the spool is polled for up to three
        // seconds.
        long deadline = System.currentTimeMillis() + 3000;
        while (readSpool(spoolDir).size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(2, readSpool(spoolDir).size());

        // Shutdown flushes the partial list, bringing the spool to three records.
        mlops.shutdown();
        assertEquals(3, readSpool(spoolDir).size());
    }
}
