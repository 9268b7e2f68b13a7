/*
 * Holds the time series columns that go with prediction rows, plus the request parameters. Each
 * setter stores the object it is given and returns this, so calls can be chained. Each getter
 * hands back the stored object.
 */
package com.dorralin.mlops.common.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prediction data of a time series model: besides the rows of MLOpsPredictionsData, each row's
 * forecast distance, row index, partition and series id, and the parameters of the request.
 */
public class MLOpsTimeSeriesPredictionsData extends MLOpsPredictionsData {
    /**
     * Starts as an empty map, so it is not null unless a caller sets null. The list fields stay
     * null until they are set.
     */
    private Map<String, Object> requestParameters = new HashMap<>();
    private List<Integer> forecastDistance;
    private List<Integer> rowIndex;
    private List<String> partition;
    private List<String> seriesId;

    public MLOpsTimeSeriesPredictionsData setRequestParameters(Map<String, Object> requestParameters) {
        // Keeps a reference to the caller's map, so later changes to that map show through the
        // getter.
        this.requestParameters = requestParameters;
        return this;
    }

    public MLOpsTimeSeriesPredictionsData setForecastDistance(List<Integer> forecastDistance) {
        // Like the map setter, this and the other list setters keep the caller's list itself.
        this.forecastDistance = forecastDistance;
        return this;
    }

    public MLOpsTimeSeriesPredictionsData setRowIndex(List<Integer> rowIndex) {
        this.rowIndex = rowIndex;
        return this;
    }

    public MLOpsTimeSeriesPredictionsData setPartition(List<String> partition) {
        this.partition = partition;
        return this;
    }

    public MLOpsTimeSeriesPredictionsData setSeriesId(List<String> seriesId) {
        this.seriesId = seriesId;
        return this;
    }

    public Map<String, Object> getRequestParameters() {
        return requestParameters;
    }

    public List<Integer> getForecastDistance() {
        return forecastDistance;
    }

    public List<Integer> getRowIndex() {
        return rowIndex;
    }

    public List<String> getPartition() {
        return partition;
    }

    public List<String> getSeriesId() {
        return seriesId;
    }
}
