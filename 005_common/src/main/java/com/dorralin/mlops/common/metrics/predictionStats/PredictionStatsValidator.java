/*
 * Validation runs once, in the constructor, and the presence flags and error are stored, so
 * changes made to the PredictionStats afterwards are not seen by isValid or getValidationError.
 * The presence getters expose those stored flags.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

/**
 * Checks one PredictionStats record before it is posted: it needs at least one of features,
 * predictions or segments, and each part it carries must pass its own StatisticsValidator.
 */
public class PredictionStatsValidator {

    private final PredictionStats predictionStats;
    private final boolean featuresPresent;
    private final boolean predictionsPresent;
    private final boolean segmentsPresent;
    private String validationError;

    public PredictionStatsValidator(PredictionStats predictionStats) {
        this.predictionStats = predictionStats;
        this.featuresPresent = predictionStats.featuresPresent();
        this.predictionsPresent = predictionStats.predictionsPresent();
        this.segmentsPresent = predictionStats.segmentsPresent();
        this.validationError = validate();
    }

    private String validate() {
        // A record with none of the three parts is rejected before any part is checked.
        if (!featuresPresent && !predictionsPresent && !segmentsPresent) {
            return "Prediction stats without features, predictions or segments";
        }
        String error = null;
        // The parts are checked in the order features, predictions, segments, and the first error
        // stops the rest; for example, a feature error means predictions and segments are never
        // checked.
        if (featuresPresent) {
            error = predictionStats.getFeatureStatistics().isValid();
        }
        if (error == null && predictionsPresent) {
            error = predictionStats.getPredictionStatistics().isValid();
        }
        if (error == null && segmentsPresent) {
            error = predictionStats.getSegmentStatistics().isValid();
        }
        // Only a failing check gets the common prefix; null still means valid.
        return error == null ? null : "Invalid prediction stats: " + error;
    }

    public boolean isValid() {
        return validationError == null;
    }

    public String getValidationError() {
        return validationError;
    }

    public boolean featuresPresent() {
        return featuresPresent;
    }

    public boolean predictionsPresent() {
        return predictionsPresent;
    }

    public boolean segmentsPresent() {
        return segmentsPresent;
    }
}
