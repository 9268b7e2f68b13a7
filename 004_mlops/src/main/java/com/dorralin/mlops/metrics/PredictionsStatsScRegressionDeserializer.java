/*
 * Rebuilds a PredictionsStatsScRegression from the flat object that
 * PredictionsStatsScRegressionSerialize writes. Timestamp, model id and feature data come through
 * the shared helper, and the prediction is read as a number. When featureData is missing, the
 * DRCommonException is logged with the whole JSON and null is returned.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionsStatsScRegressionDeserializer implements JsonDeserializer<PredictionsStatsScRegression> {
    private static final Logger logger = LoggerFactory.getLogger(PredictionsStatsScRegressionDeserializer.class);

    @Override
    public PredictionsStatsScRegression deserialize(JsonElement elem, Type typeOfSrc,
                                                        JsonDeserializationContext context) {
        JsonObject mainObj = elem.getAsJsonObject();
        // These reads sit outside the try, so a missing timestamp or modelId throws
        // NullPointerException instead of returning null.
        String timestamp = PredictionsStatsScBaseSerializeHelper.deserializeTimestamp(mainObj);
        String modelId = PredictionsStatsScBaseSerializeHelper.deserializeModemId(mainObj);
        try {
            Map<String, ?> featureData = PredictionsStatsScBaseSerializeHelper.deserializeFeatureData(mainObj);
            // A missing prediction key throws NullPointerException, not the logged null. A string
            // such as "3.5" still parses through getAsDouble.
            double prediction = mainObj.getAsJsonPrimitive("prediction").getAsDouble();
            return new PredictionsStatsScRegression(modelId, featureData, prediction, timestamp);
        } catch (DRCommonException e) {
            logger.error(String.format("JsonElement: %s\n%s", elem.toString(), e.getMessage()));
            return null;
        }
    }
}
