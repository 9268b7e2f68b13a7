/*
 * Holds a model's prediction statistics as either a single NumericStats for regression or a list
 * of per-class NumericStats for binary and multiclass classification, with predictionsType
 * recording which. The type field is transient and the serializers do not write it; the Gson
 * deserializer infers it from the JSON shape instead, reading an object as regression and an array
 * as classification. isValid checks the shape against the type and then each NumericStats.
 * getNumPredictions reads the prediction count from the single stats or from the first class.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.PredictionsType;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionStatistics implements StatisticsValidator{

    private static final Logger logger = LoggerFactory.getLogger(PredictionStatistics.class);

    // NumericStats for regression, list of NumericStats for classification
    private Object predictions;
    /**
     * Transient, so Java serialization and Gson's default field handling skip it; an instance made
     * with the no-argument constructor needs setPredictionsType before isValid, getNumPredictions
     * or the serializers switch on it.
     */
    private transient PredictionsType predictionsType;

    public PredictionStatistics() {
    }

    /**
     * The type comes from the list size: more than two entries gives MULTICLASS, so 3 classes give
     * MULTICLASS, while 2 or fewer give BINARY.
     */
    public PredictionStatistics(List<NumericStats> predictions) {
        this.predictions = predictions;
        if (predictions.size() > 2) {
            predictionsType = PredictionsType.MULTICLASS;
        } else {
            predictionsType = PredictionsType.BINARY;
        }
    }


    public PredictionStatistics(NumericStats predictions) {
        this.predictions = predictions;
        predictionsType = PredictionsType.REGRESSION;
    }

    /**
     * The type and the value are set independently, so callers must keep them consistent; isValid
     * reports a shape that does not match the type.
     */
    public void setPredictionsType(PredictionsType predictionsType) {
        this.predictionsType = predictionsType;
    }

    public void setPredictions(Object predictions) {
        this.predictions = predictions;
    }

    public Object getPredictions() {
        return predictions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PredictionStatistics that = (PredictionStatistics) o;
        return Objects.equals(predictions, that.predictions) &&
                predictionsType == that.predictionsType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(predictions, predictionsType);
    }

    @Override
    public String isValid() {
        switch (predictionsType) {
            case REGRESSION:
                if (!(predictions instanceof NumericStats)) {
                    return "Regression prediction is of type '" + predictions.getClass() + "' expected numeric stats";
                }
                String error = ((NumericStats) predictions).isValid();
                if (error != null) {
                    return "Regression Prediction: "+ error;
                }
                break;
            default:
                // Every type other than REGRESSION is treated as classification and must hold a
                // List.
                if(!(predictions instanceof List)) {
                    return "Classification prediction is of type '" + predictions.getClass() + "' expected list of numeric stats";
                }
                List predictionStats = (List) predictions;
                // Classification needs 2 to 10 class entries; for example, an 11-entry list fails
                // here before any entry is examined.
                if (predictionStats != null && (predictionStats.size() < 2 || predictionStats.size() > 10)) {
                    return "Invalid class count in the input "
                            + predictionStats.size()
                            + ", API supports "
                            + " Min: " + 2
                            + " Max: " + 10
                            + " classes";
                }
                for (int i = 0; i < predictionStats.size(); i++) {
                    Object prediction = predictionStats.get(i);
                    if (!(prediction instanceof NumericStats)) {
                        return "Prediction at index " + i + " is of type '" + prediction.getClass() + "', expected numeric stats";
                    }
                    // error was declared in the REGRESSION case, but a switch block shares one
                    // scope, so it is reused here; putting that case in its own braces would break
                    // this line.
                    error = ((NumericStats) prediction).isValid();
                    if (error != null) {
                        return "Classification Prediction at index " + i + ": " + error;
                    }
                }

        }
        return null;
    }

    /**
     * The classification count comes from the first class's stats only; get(0) on an empty list
     * throws IndexOutOfBoundsException, which a passing isValid rules out.
     */
    public Long getNumPredictions() throws DRCommonException {
        NumericStats metric = null;
        if (predictionsType == PredictionsType.REGRESSION) {
            metric = (NumericStats) predictions;
            return metric.getCount();
        } else if (predictionsType == PredictionsType.MULTICLASS || predictionsType == PredictionsType.BINARY) {
            List predictionStats = (List) predictions;
            metric = (NumericStats) predictionStats.get(0);
            return metric.getCount();
        } else {
            // Any type other than the three handled ones, including null, reaches this exception.
            throw new DRCommonException("Prediction type " + predictionsType + " not supported");
        }
    }

    public PredictionsType getPredictionsType() {
        return predictionsType;
    }

    /**
     * Gson adapter that writes regression stats as a single JSON object and classification stats
     * as a JSON array, the two shapes PredictionStatisticsDeserializer tells apart.
     */
    public static class PredictionStatisticsSerializer implements JsonSerializer {

        @Override
        public JsonElement serialize(Object predictionStatsObj, Type type, JsonSerializationContext jsonSerializationContext) {
            if (!(predictionStatsObj instanceof PredictionStatistics)) {
                logger.warn("Received instance of type " + predictionStatsObj.getClass() + " to serialize instead of PredictionStatistics, ignoring it");
                return null;
            }
            PredictionStatistics predictionStatistics = (PredictionStatistics) predictionStatsObj;
            NumericStats metric = null;
            // Needs a non-null predictionsType; any value but REGRESSION takes the array path.
            switch (predictionStatistics.predictionsType) {
                case REGRESSION:
                    metric = (NumericStats) predictionStatistics.predictions;
                    return jsonSerializationContext.serialize(metric);
                default:
                    if (!(predictionStatistics.predictions instanceof List)) {
                        logger.error("Predictions should be list of Numeric Stats, found: " + predictionStatistics.predictions.getClass());
                        return null;
                    }
                    List predictionsList = (List) predictionStatistics.predictions;
                    JsonArray predictionStatsObject = new JsonArray();
                    for (Object classStats : predictionsList) {
                        if (!(classStats instanceof NumericStats)) {
                            // Skipped entries make the written array shorter than the list, which
                            // can change the type inferred on reading: 3 entries with one dropped
                            // are read back as 2, giving BINARY.
                            logger.warn("Found non numeric prediction: " + classStats.toString() + " Ignoring it");
                            continue;
                        }
                        predictionStatsObject.add(jsonSerializationContext.serialize(classStats));
                    }
                    return predictionStatsObject;
            }
        }
    }

    /**
     * Jackson counterpart with the same output shapes; when the classification value is not a
     * list, it is logged and nothing is written.
     */
    public static class PredictionStatisticsJacksonSerializer extends StdSerializer<PredictionStatistics> {

        public PredictionStatisticsJacksonSerializer(Class<PredictionStatistics> t) {
            super(t);
        }

        public PredictionStatisticsJacksonSerializer() {
            this(null);
        }

        @Override
        public void serialize(PredictionStatistics predictionStatistics, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            if (predictionStatistics.predictionsType == PredictionsType.REGRESSION) {
                jsonGenerator.writeObject(predictionStatistics.predictions);
            } else {
                if (!(predictionStatistics.predictions instanceof List)) {
                    logger.error("Predictions should be list of Numeric Stats, found: " + predictionStatistics.predictions.getClass());
                    return;
                }
                List predictionsList = (List) predictionStatistics.predictions;
                jsonGenerator.writeStartArray();
                for (Object classStats : predictionsList) {
                    if (!(classStats instanceof NumericStats)) {
                        logger.warn("Found non numeric prediction: " + classStats.toString() + " Ignoring it");
                        continue;
                    }
                    jsonGenerator.writeObject(classStats);
                }
                jsonGenerator.writeEndArray();
            }
        }
    }

    /**
     * Rebuilds an instance from either shape: a JSON object becomes REGRESSION with one
     * NumericStats, and an array becomes a list of per-class NumericStats.
     */
    public static class PredictionStatisticsDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            PredictionStatistics predictionStatistics = new PredictionStatistics();
            if (jsonElement.isJsonObject()) {
                predictionStatistics.setPredictionsType(PredictionsType.REGRESSION);
                predictionStatistics.setPredictions(jsonDeserializationContext.deserialize(jsonElement.getAsJsonObject(), NumericStats.class));
            } else {
                JsonArray jsonPredictionStatObjects = jsonElement.getAsJsonArray();
                // Exactly 2 elements gives BINARY; any other size, including 0 or 1, gives
                // MULTICLASS.
                if (jsonPredictionStatObjects.size() == 2) {
                    predictionStatistics.setPredictionsType(PredictionsType.BINARY);
                } else {
                    predictionStatistics.setPredictionsType(PredictionsType.MULTICLASS);
                }
                List<NumericStats> classStats = new ArrayList<>();
                for (JsonElement jsonPredictionStat : jsonPredictionStatObjects) {
                    // Each element must be a JSON object; the class stats are not validated here,
                    // so call isValid on the result.
                    NumericStats classStat = jsonDeserializationContext.deserialize(jsonPredictionStat.getAsJsonObject(), NumericStats.class);
                    classStats.add(classStat);
                }
                predictionStatistics.setPredictions(classStats);
            }
            return predictionStatistics;
        }
    }
}
