/*
 * Parses a JSON array of feature descriptors with Gson, either from a string or from a file read
 * whole as UTF-8 and handed to the same parser, and reports every parse, read or validation
 * failure as a DRApiException.
 */
package com.dorralin.mlops.common.util;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads feature types from JSON such as
 * {@code [{"name": "age", "feature_type": "numeric"}, {"name": "day", "feature_type": "date", "format": "%Y-%m-%d"}]}.
 */
public class FeatureTypeUtils {

    public static List<FeatureDescriptor> getFeatureTypesFromJson(String featureTypesJson) throws DRApiException {
        List<FeatureDescriptor> featureTypes;
        try {
            // The anonymous TypeToken subclass keeps the generic element type, which a plain
            // List.class would lose to erasure, so Gson builds FeatureDescriptor objects rather
            // than maps.
            featureTypes = new Gson().fromJson(featureTypesJson, new TypeToken<List<FeatureDescriptor>>() {
            }.getType());
        } catch (JsonParseException e) {
            throw new DRApiException("Invalid feature types JSON: " + e.getMessage());
        }
        // Gson yields null rather than throwing for empty input, so an empty string or an empty
        // file ends here.
        if (featureTypes == null) {
            throw new DRApiException("No feature types in JSON: " + featureTypesJson);
        }
        for (FeatureDescriptor featureType : featureTypes) {
            // A JSON null inside the array arrives as a null entry, and testing for it first keeps
            // valid() from being called on null.
            if (featureType == null || !featureType.valid()) {
                throw new DRApiException("Invalid feature type: " + featureType);
            }
        }
        return featureTypes;
    }

    public static List<FeatureDescriptor> getFeatureTypesFromFile(String featureTypesFilename) throws DRApiException {
        String featureTypesJson;
        try {
            featureTypesJson = new String(Files.readAllBytes(Paths.get(featureTypesFilename)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DRApiException("Failed to read feature types file '" + featureTypesFilename + "': " + e.getMessage());
        }
        return getFeatureTypesFromJson(featureTypesJson);
    }
}
