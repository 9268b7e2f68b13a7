/*
 * Lists the kinds of monitoring messages, each tied to a lower-case wire string, and lets each
 * kind build its own endpoint URL and request body. Constants that override buildUrl append a
 * fixed path to the base URL, normalize it with java.net.URI and turn syntax errors into
 * DRCommonException. Constants without overrides fall back to the default methods, which return
 * empty strings. buildPayload either wraps the JSON under a "data" key or passes it through.
 * fromString and toString work with the wire string, while getNames returns the Java constant
 * names.
 */
package com.dorralin.mlops.common.enums;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.net.URISyntaxException;

public enum DataType {
    INVALID("invalid") {
        // fromString returns INVALID for names it cannot match, and asking it for a URL throws
        // instead of giving the empty string the default returns; its buildPayload still falls
        // back to "".
        public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
            throw new DRCommonException("Invalid data type");
        }
    },
    FEATURE_DRIFT("predictions-raw") {
        public String buildUrl(String baseUrl, String deploymentId) {
            // With assertions enabled (-ea) this throws AssertionError carrying the message; with
            // them disabled the method returns the empty string.
            assert false : String.format(
                    "Endpoint is being deprecated for 'FEATURE_DRIFT', use 'PREDICTIONS_DATA' Message type instead. "
                            + "baseUrl: %s, deployment: %s",
                    baseUrl, deploymentId);
            return "";
        }

        public String buildPayload(String dataJsonContent) {
            assert false : "No payload for 'FEATURE_DRIFT', use 'PREDICTIONS_DATA' instead, json: " + dataJsonContent;
            return "";
        }
    },
    TARGET_DRIFT("predictions-result") {
        public String buildUrl(String baseUrl, String deploymentId) {
            // Same behaviour as FEATURE_DRIFT, with messages that name TARGET_DRIFT.
            assert false : String.format(
                    "Endpoint is being deprecated for 'TARGET_DRIFT', use 'PREDICTIONS_DATA' Message type instead. "
                            + "baseUrl: %s, deployment: %s",
                    baseUrl, deploymentId);
            return "";
        }

        public String buildPayload(String dataJsonContent) {
            assert false : "No payload for 'TARGET_DRIFT', use 'PREDICTIONS_DATA' instead, json: " + dataJsonContent;
            return "";
        }
    },
    DEPLOYMENT_STATS("deployment-stats") {
        public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
            // Example: deploymentId "d1" gives base +
            // "/api/v2/deployments/d1/predictionRequests/fromJSON/"; normalize() then resolves any
            // "." or ".." path segments.
            String url = baseUrl + "/api/v2/deployments/" + deploymentId + "/predictionRequests/fromJSON/";
            try {
                String normalizedUrl = new URI(url).normalize().toString();
                return normalizedUrl;
            } catch (URISyntaxException e) {
                // Only the URISyntaxException's message is handed to DRCommonException.
                throw new DRCommonException(e.getMessage());
            }
        }

        public String buildPayload(String dataJsonContent) {
            // The content is spliced in unescaped as the value of "data", so [{"a":1}] becomes
            // {"data": [{"a":1}]}; it must already be valid JSON.
            return "{\"data\": " + dataJsonContent + "}";
        }
    },
    /**
     * These three constants override nothing, so both buildUrl overloads and buildPayload return
     * "" for them.
     */
    FEATURE_DATA("feature-data") {},
    PREDICTIONS_STATS_SC_CLASSIFICATION("predictions-stats-sc-classification") {},
    PREDICTIONS_STATS_SC_REGRESSION("predictions-stats-sc-regression") {},
    PREDICTIONS_DATA("predictions-data") {
        public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
            String url = baseUrl + "/api/v2/deployments/" + deploymentId + "/predictionInputs/fromJSON/";
            try {
                String normalizedUrl = new URI(url).normalize().toString();
                return normalizedUrl;
            } catch (URISyntaxException e) {
                throw new DRCommonException(e.getMessage());
            }
        }

        public String buildPayload(String dataJsonContent) {
            return dataJsonContent;
        }
    },
    EVENT("external-event") {
        public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
            // The events endpoint is not per deployment: deploymentId is accepted but not used in
            // the path.
            String url = baseUrl + "/api/v2/remoteEvents/";
            try {
                String normalizedUrl = new URI(url).normalize().toString();
                return normalizedUrl;
            } catch (URISyntaxException e) {
                throw new DRCommonException(e.getMessage());
            }
        }

        public String buildPayload(String dataJsonContent) {
            return dataJsonContent;
        }
    },
    ACTUALS_DATA("actuals-data") {
        public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
            String url = baseUrl + "/api/v2/deployments/" + deploymentId + "/actuals/fromJSON/";
            try {
                String normalizedUrl = new URI(url).normalize().toString();
                return normalizedUrl;
            } catch (URISyntaxException e) {
                throw new DRCommonException(e.getMessage());
            }
        }

        public String buildPayload(String dataJsonContent) {
            return "{\"data\": " + dataJsonContent + "}";
        }
    },
    PREDICTION_STATS("prediction-stats") {
        public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
            String url = baseUrl + "/api/v2/deployments/" + deploymentId + "/predictionStats/fromJSON/";
            try {
                String normalizedUrl = new URI(url).normalize().toString();
                return normalizedUrl;
            } catch (URISyntaxException e) {
                throw new DRCommonException(e.getMessage());
            }
        }

        public String buildPayload(String dataJsonContent) {
            return "{\"data\": " + dataJsonContent + "}";
        }
    },
    CUSTOM_METRIC("custom-metric") {
        // Only the three-argument overload is overridden, so the two-argument buildUrl on
        // CUSTOM_METRIC returns "".
        public String buildUrl(String baseUrl, String deploymentId, String customMetricId) throws DRCommonException {
            String url =
                    baseUrl + "/api/v2/deployments/" + deploymentId + "/customMetrics/" + customMetricId + "/fromJSON/";
            try {
                String normalizedUrl = new URI(url).normalize().toString();
                return normalizedUrl;
            } catch (URISyntaxException e) {
                throw new DRCommonException(e.getMessage());
            }
        }

        public String buildPayload(String dataJsonContent) {
            return dataJsonContent;
        }
    },
    /**
     * Has no class body, so it also gets the empty-string defaults.
     */
    PING_MSG("ping");

    /**
     * Wire string given to the constructor; fromString compares against it and toString returns it
     * lower-cased.
     */
    @SerializedName("dataType")
    private String name;

    public String buildUrl(String baseUrl, String deploymentId) throws DRCommonException {
        return "";
    }

    public String buildUrl(String baseUrl, String deploymentId, String customMetricId) throws DRCommonException {
        return "";
    }

    public String buildPayload(String content) {
        return "";
    }

    DataType(String name) {
        this.name = name;
    }

    /**
     * Returns the constant names in declaration order, such as "ACTUALS_DATA", not the wire
     * strings such as "actuals-data".
     */
    public static String[] getNames() {
        DataType[] types = DataType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].name();
        }
        return names;
    }

    /**
     * Matches the wire string ignoring case: "Actuals-Data" gives ACTUALS_DATA, while
     * "ACTUALS_DATA" gives INVALID because the underscore does not match the hyphen. null also
     * gives INVALID.
     */
    public static DataType fromString(String name) {
        if (name != null) {
            for (DataType format : values()) {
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
