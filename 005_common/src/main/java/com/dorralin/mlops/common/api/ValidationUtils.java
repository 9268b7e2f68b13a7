package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks on the predictions and association ids that users report, shared by the prediction data
 * classes.
 */
public class ValidationUtils {
    private ValidationUtils() {
    }

    /**
     * Predictions and class names after validation, with the indexes of the rows whose prediction
     * is NaN, in ascending order.
     */
    public static class ValidatedInput {
        private final List<?> predictions;
        private final List<String> classNames;
        private final List<Integer> nanPredictionIndexes;

        ValidatedInput(List<?> predictions, List<String> classNames, List<Integer> nanPredictionIndexes) {
            this.predictions = predictions;
            this.classNames = classNames;
            this.nanPredictionIndexes = nanPredictionIndexes;
        }

        public List<?> getPredictions() {
            return predictions;
        }

        public List<String> getClassNames() {
            return classNames;
        }

        public List<Integer> getNanPredictionIndexes() {
            return nanPredictionIndexes;
        }
    }

    /**
     * Regression predictions are numbers; classification predictions are lists of probabilities,
     * one per class name. The first prediction decides which of the two the whole list must be. A
     * row whose prediction is NaN, or holds a NaN probability, is listed in the NaN indexes.
     */
    public static ValidatedInput validatePredictions(List<?> predictions, List<String> classNames)
            throws DRApiException {
        List<Integer> nanPredictionIndexes = new ArrayList<>();
        boolean classification = !predictions.isEmpty() && predictions.get(0) instanceof List;
        if (classification && (classNames == null || classNames.isEmpty())) {
            throw new DRApiException("Class names are required for classification predictions");
        }

        for (int index = 0; index < predictions.size(); index++) {
            Object prediction = predictions.get(index);
            if (classification && prediction instanceof List) {
                List<?> probabilities = (List<?>) prediction;
                if (probabilities.size() != classNames.size()) {
                    throw new DRApiException("Number of classes (" + classNames.size() + ") differ "
                            + "from number of prediction probabilities (" + probabilities.size() + ") "
                            + "for prediction " + prediction);
                }
                boolean nan = false;
                for (Object probability : probabilities) {
                    if (!DataUtils.isPrimitivePrediction(probability)) {
                        throw new DRApiException("Prediction probability '" + probability
                                + "' is not a number, in prediction " + prediction);
                    }
                    nan = nan || isNaN(probability);
                }
                if (nan) {
                    nanPredictionIndexes.add(index);
                }
            } else if (!classification && DataUtils.isPrimitivePrediction(prediction)) {
                if (isNaN(prediction)) {
                    nanPredictionIndexes.add(index);
                }
            } else {
                throw new DRApiException("Predictions must be all numbers (regression) or all lists of "
                        + "class probabilities (classification); prediction " + index + " is '"
                        + prediction + "'");
            }
        }
        return new ValidatedInput(predictions, classNames, nanPredictionIndexes);
    }

    /**
     * There must be one non-empty association id per prediction.
     */
    public static void validateAssociationIds(List<String> associationIds, int numPredictions)
            throws DRApiException {
        if (associationIds.size() != numPredictions) {
            throw new DRApiException("Number of predictions (" + numPredictions
                    + ") differ from number of association ids (" + associationIds.size() + ")");
        }
        for (int index = 0; index < associationIds.size(); index++) {
            if (associationIds.get(index) == null || associationIds.get(index).isEmpty()) {
                throw new DRApiException("Association id " + index + " is empty");
            }
        }
    }

    private static boolean isNaN(Object value) {
        return (value instanceof Double && ((Double) value).isNaN())
                || (value instanceof Float && ((Float) value).isNaN());
    }
}
