/*
 * Turns an MLOpsActualsData batch, or a range of its rows, into an ACTUALS_DATA metric whose rows
 * carry the association id under the standard key. Each row is copied before the key is renamed,
 * so the caller's rows stay as they were. The size estimate is computed from the source rows.
 */
package com.dorralin.mlops.common.metrics;

import static com.dorralin.mlops.common.constants.MLOpsConstants.ACTUALS_ASSOCIATION_ID_KEY;

import com.dorralin.mlops.common.api.MLOpsActualsData;
import com.dorralin.mlops.common.enums.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javatuples.Quartet;

public class ActualsData extends Metric {

    private List<Map<String, Object>> actualsList = new ArrayList<>();

    public ActualsData(MLOpsActualsData mlOpsActualsData) {
        // Covers every row, from index 0 to the list size exclusive.
        this(mlOpsActualsData, 0, mlOpsActualsData.getActualsList().size());
    }

    /**
     * Copies rows from startIndex inclusive to endIndex exclusive. The size estimate passed to
     * Metric is computed over the whole source list, not only this range.
     */
    public ActualsData(MLOpsActualsData mlOpsActualsData, int startIndex, int endIndex) {
        super(mlOpsActualsData.getDeploymentId(), mlOpsActualsData.getModelId(), DataType.ACTUALS_DATA, null,
                calculateEstimateSize(mlOpsActualsData.getActualsList()));
        String associationIdColumnName = mlOpsActualsData.getAssociationIdColumnName();
        for (int index = startIndex; index < endIndex; index++) {
            // shallow copy of the row so the MLOpsActualsData rows are not modified
            Map<String, Object> actual = new HashMap<>(mlOpsActualsData.getActualsList().get(index));
            // A row that already has an "associationId" key is kept as is. Otherwise the value
            // under the configured column moves to that key, and if the column is absent the new
            // key holds null.
            if (!actual.containsKey(ACTUALS_ASSOCIATION_ID_KEY)) {
                actual.put(ACTUALS_ASSOCIATION_ID_KEY, actual.get(associationIdColumnName));
                actual.remove(associationIdColumnName);
            }
            actualsList.add(actual);
        }
    }

    /**
     * Example: a row with keys "associationId" and "actualValue" counts 13 + 11 key characters
     * plus 2 values × 8, giving 40.
     */
    private static long calculateEstimateSize(List<Map<String, Object>> actualsDataList) {
        long estimateSize = 0L;
        if (actualsDataList == null || actualsDataList.isEmpty()) {
            return estimateSize;
        }

        // only the key string and the object size are considered
        for (Map<String, Object> actualsData : actualsDataList) {
            for (String key : actualsData.keySet()) {
                estimateSize += key.length();
            }
            // ignore the cost of java obj, let each object is 8 bytes
            estimateSize += actualsData.values().size() * 8;

        }

        return estimateSize;
    }

    public List<Map<String, Object>> getActuals() {
        return actualsList;
    }

    /**
     * The fields are ordered as association id, value, acted-on flag, timestamp.
     */
    public static Quartet<String, Object, Boolean, String> getActualTuple(
            String associationId, Object value, Boolean actOn, String timeStamp) {
        return Quartet.with(associationId, value, actOn, timeStamp);
    }

    @Override
    public void convertDoubleToInt() {
        // DO NOTHING
    }
}
