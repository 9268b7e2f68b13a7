/*
 * Rebuilds a PredictionsStatsScClassification from the object that
 * PredictionsStatsScClassificationSerialize writes. It uses the shared helper for timestamp, model
 * id and feature data, and extractMap for the prediction map. A missing featureData or prediction
 * object is logged with the whole JSON and yields null instead of an exception.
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

public class PredictionsStatsScClassificationDeserializer implements JsonDeserializer<PredictionsStatsScClassification> {
    private static final Logger logger = LoggerFactory.getLogger(PredictionsStatsScClassificationDeserializer.class);

    @Override
    public PredictionsStatsScClassification deserialize(JsonElement elem, Type typeOfSrc,
                                                        JsonDeserializationContext context) {
        JsonObject mainObj = elem.getAsJsonObject();
        // These two reads sit outside the try, so a missing timestamp or modelId throws
        // NullPointerException rather than returning null.
        String timestamp = PredictionsStatsScBaseSerializeHelper.deserializeTimestamp(mainObj);
        String modelId = PredictionsStatsScBaseSerializeHelper.deserializeModemId(mainObj);
        try {
            Map<String, ?> featureData = PredictionsStatsScBaseSerializeHelper.deserializeFeatureData(mainObj);
            Map<String, ?> predictions = GsonUtil.extractMap(mainObj.getAsJsonObject("prediction"));
            // The cast is unchecked. extractMap gives Double for numeric labels, while a string
            // value would stay a String.
            return new PredictionsStatsScClassification(modelId, featureData, (Map<String, Double>) predictions,
                timestamp);
        } catch (DRCommonException e) {
            logger.error(String.format("JsonElement: %s\n%s", elem.toString(), e.getMessage()));
            return null;
        }
    }
}
