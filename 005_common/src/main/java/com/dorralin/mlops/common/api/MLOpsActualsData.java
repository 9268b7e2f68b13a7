/*
 * Holds a batch of actual outcome records for one deployment and model, each record a map from
 * field name to value, set through chained setters that return the same object. validate checks
 * the records before use: the list must be non-null, and each record needs an actualValue that is
 * a String or passes DataUtils.isPrimitivePrediction, a key named by the association ID column,
 * and a timestamp key. A wasActedOn entry is optional but must be Boolean when present. The first
 * failing record stops the check with an exception, and nothing is changed.
 */
package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRUnsupportedType;
import com.dorralin.mlops.common.util.DataUtils;

import java.util.List;
import java.util.Map;

public class MLOpsActualsData {
    private String deploymentId;
    private String modelId;

    /**
     * Defaults to associationId; validate requires this key in every record, so changing the name
     * changes which key each record must carry.
     */
    private String associationIdColumnName = "associationId";
    private List<Map<String, Object>> actualsList;

    public MLOpsActualsData setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public MLOpsActualsData setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    /**
     * Null or empty names are ignored, so the name in force before the call, initially the
     * default, stays.
     */
    public MLOpsActualsData setAssociationIdColumnName(String associationIdColumnName) {
        if (associationIdColumnName != null && !associationIdColumnName.isEmpty()) {
            this.associationIdColumnName = associationIdColumnName;
        }
        return this;
    }

    public MLOpsActualsData setActualsList(List<Map<String, Object>> actualsList) {
        this.actualsList = actualsList;
        return this;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getModelId() {
        return modelId;
    }

    public List<Map<String, Object>> getActualsList() {
        return actualsList;
    }

    public String getAssociationIdColumnName() {
        return associationIdColumnName;
    }

    /**
     * Checks run in a fixed order per record, so a record missing several keys reports only the
     * first one; an empty list passes.
     */
    public void validate() throws DRCommonException {
        if (actualsList == null) {
            throw new DRInvalidValue("actualsList argument is null");
        }

        for (Map<String, Object> m : actualsList) {
            if (!m.containsKey("actualValue")) {
                throw new DRCommonException(String.format("%s key is missing in %s", "actualValue", m.toString()));
            }

            Object actualValue = m.get("actualValue");
            // String is always valid type for actual values
            if (actualValue instanceof String == false && DataUtils.isPrimitivePrediction(actualValue) == false) {
                throw new DRUnsupportedType(String.format("%s must be either string, int, double, or float, '%s'",
                        "actualValue", String.valueOf(actualValue)));
            }

            if (!m.containsKey(associationIdColumnName)) {
                throw new DRApiException(String.format(associationIdColumnName + " missing in " + m));
            }

            // Only a present key with a non-Boolean value fails; a present null value also fails
            // because null instanceof Boolean is false.
            if (m.containsKey("wasActedOn") && !(m.get("wasActedOn") instanceof Boolean)) {
                throw new DRInvalidValue(String.format("%s should be boolean, '%s'",
                        "wasActedOn", String.valueOf(m.get("wasActedOn"))));
            }

            if (!m.containsKey("timestamp")) {
                throw new DRApiException(String.format("%s is missing in %s", "timestamp", m.toString()));
            }
        }
    }
}
