package com.dorralin.mlops.common.enums;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Type of data to be processed. This controls the URL the data is sent to and the payload built for it.
 */

public enum DataType {
    /**
     * Invalid type, used for error conditions
     */
    INVALID("invalid") {
        // INVALID must stay the first constant. Its ordinal 0 is written into spooled record
        // headers, and the other constants' ordinals are too.
        @Override
        public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
            throw new DRCommonException("Invalid data type");
        }
    },
    /**
     * Raw prediction features, sent to the base URL as is.
     */
    FEATURE_DRIFT("predictions-raw") {
        @Override
        public String buildUrl(String baseUrl, String deploymentId) {
            // The base URL is used unchanged, with no deployment path appended.
            return baseUrl;
        }
    },
    /**
     * Prediction results, sent to the deployment's prediction results endpoint.
     */
    TARGET_DRIFT("predictions-result") {
        @Override
        public String buildUrl(String baseUrl, String deploymentId) {
            // For a base "B" and deployment "D" this gives
            // "B/api/v2/deployments/D/predictionResults/fromJSON/". The base should have no
            // trailing slash.
            return baseUrl + "/api/v2/deployments/" + deploymentId + "/predictionResults/fromJSON/";
        }

        @Override
        public String buildPayload(String dataJsonContent) {
            // The content is inserted without escaping, so it must already be valid JSON. For
            // example "[1,2]" becomes {"data": [1,2]}.
            return "{\"data\": " + dataJsonContent + "}";
        }
    },
    /**
     * Deployment statistics, sent to the deployment's prediction requests endpoint.
     */
    DEPLOYMENT_STATS("modmon-access") {
        @Override
        public String buildUrl(String baseUrl, String deploymentId) {
            return baseUrl + "/api/v2/deployments/" + deploymentId + "/predictionRequests/fromJSON/";
        }

        @Override
        public String buildPayload(String dataJsonContent) {
            return "{\"data\": " + dataJsonContent + "}";
        }
    },
    /**
     * Feature data, using the default URL and payload.
     */
    FEATURE_DATA("feature-data") {
    },
    /**
     * Prediction statistics for classification models. No endpoint exists for this type.
     */
    PREDICTIONS_STATS_SC_CLASSIFICATION("predictions-stats-sc-classification") {
        @Override
        public String buildUrl(String baseUrl, String deploymentId) {
            // This assert only fires when assertions are enabled. Otherwise the call quietly
            // returns an empty URL.
            assert false: String.format("Endpoint does not exist for 'PREDICTIONS_STATS_SC_CLASSIFICATION', baseUrl: %s, deployment: %s",
                    baseUrl, deploymentId);
            return "";
        }

        @Override
        public String buildPayload(String dataJsonContent) {
            assert false: "No payload for 'PREDICTIONS_STATS_SC_CLASSIFICATION', json: " + dataJsonContent;
            return "";
        }
    },
    /**
     * Prediction statistics for regression models. No endpoint exists for this type.
     */
    PREDICTIONS_STATS_SC_REGRESSION("predictions-stats-sc-regression") {
        @Override
        public String buildUrl(String baseUrl, String deploymentId) {
            assert false: String.format("Endpoint does not exist for 'PREDICTIONS_STATS_SC_REGRESSION', baseUrl: %s, deployment: %s",
                    baseUrl, deploymentId);
            return "";
        }

        @Override
        public String buildPayload(String dataJsonContent) {
            assert false: "No payload for 'PREDICTIONS_STATS_SC_REGRESSION', json: " + dataJsonContent;
            return "";
        }
    },
    /**
     * Prediction input data, sent to the deployment's prediction inputs endpoint.
     */
    PREDICTIONS_DATA("predictions-data") {
        @Override
        public String buildUrl(String baseUrl, String deploymentId) {
            return baseUrl + "/api/v2/deployments/" + deploymentId + "/predictionInputs/fromJSON/";
        }

        @Override
        public String buildPayload(String dataJsonContent) {
            return "{\"data\": " + dataJsonContent + "}";
        }
    };

    /**
     * Lower case name used in serialized messages.
     */
    @SerializedName("dataType")
    private String name;

    /**
     * Default used by constants that do not override it, such as FEATURE_DATA, which gets an empty
     * URL and payload.
     */
    public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
        return "";
    }

    public String buildPayload(String content) {
        return "";
    }

    DataType(String name) {
        this.name = name;
    }

    /**
     * These are the constant names such as "TARGET_DRIFT", not the wire names. fromString matches
     * only wire names, so these values do not round-trip through it.
     */
    public static String[] getNames() {
        return Arrays.stream(DataType.values()).map(Enum::name).toArray(String[]::new);
    }

    public static DataType fromString(String name) {
        if (name != null) {
            for (DataType format : DataType.values()) {
                // Matches the wire name ignoring case, so "predictions-result" gives TARGET_DRIFT,
                // while "TARGET_DRIFT" gives INVALID.
                if (name.equalsIgnoreCase(format.name)) {
                    return format;
                }
            }
        }
        return INVALID;
    }

    @Override
    public String toString() {
        return name.toLowerCase();
    }
}
