/*
 * Base class that keeps the server URL, API token and HTTP client for a concrete client and caches
 * the server's API version. Subclasses call updateDRServerAPIVersion to fill the version fields
 * and then validateAPIVersion to compare them against a required minimum. validateParams checks
 * the constructor inputs.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * This helper class is meant to store a http client object.
 * It also provides a wrapper for apiversion checking.
 */
public abstract class MLOpsClient {

    private String mlopsURL;
    private String apiToken;
    private MLOpsHttpClient httpClient;
    private String apiVersion;
    private int apiMajorVersion;
    private int apiMinorVersion;

    public MLOpsClient(String mlopsURL, String apiToken, MLOpsHttpClient httpClient) {
        this.mlopsURL = mlopsURL;
        this.apiToken = apiToken;
        this.httpClient = httpClient;
    }

    /**
     * Queries the version endpoint once without retry and requires status exactly 200. The body
     * must be a JSON object with versionString, major and minor, which Gson parses into the cached
     * fields.
     */
    protected void updateDRServerAPIVersion() throws DRCommonException {
        String url = mlopsURL + "/api/v2/version/";
        MLOpsHttpResponse response = httpClient.get(url, apiToken, false);
        if (response.getStatusCode() != 200) {
            throw new DRHttpException(String.format("Fail to get version from server " +
                    " - %s", response.getResponseStr()));
        }
        String content = response.getResponseStr();
        JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();
        this.apiVersion = jsonObject.get("versionString").getAsString();
        this.apiMajorVersion = jsonObject.get("major").getAsInt();
        this.apiMinorVersion = jsonObject.get("minor").getAsInt();
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    public int getApiMajorVersion() {
        return this.apiMajorVersion;
    }

    public int getApiMinorVersion() {
        return this.apiMinorVersion;
    }

    public MLOpsHttpClient getHttpClient() { return this.httpClient; }

    /**
     * Checks the client, then the URL, then the token, and reports the first missing one; an empty
     * string counts as missing.
     */
    public void validateParams() throws DRCommonException {
        if (this.httpClient == null) {
            throw new DRCommonException("HTTP client not provided");
        }

        if (mlopsURL == null || mlopsURL.isEmpty()) {
            throw new DRCommonException("MLOps server URL not provided");
        }

        if (this.apiToken == null || this.apiToken.isEmpty()) {
            throw new DRCommonException("API token not provided");
        }
    }

    /**
     * Compares the major version first and looks at the minor only when the majors are equal. With
     * a server at 2.5, a minimum of 2.6 throws, 2.5 passes, 1.9 passes and 3.0 throws. Until the
     * version has been fetched, major and minor are 0, so any minimum above 0.0 fails.
     */
    public void validateAPIVersion(String artifact, int leastMajorVersion, int leastMinorVersion)
            throws DRCommonException {
        String exception = artifact +" can work with DorraLin API version '" +
                leastMajorVersion + "' and above. " +
                "Current version: '" + this.getApiVersion() + "' is old";

        if (this.getApiMajorVersion() < leastMajorVersion) {
            throw new DRCommonException(exception);
        } else if (this.getApiMajorVersion() == leastMajorVersion &&
                this.getApiMinorVersion() < leastMinorVersion) {
            throw new DRCommonException(exception);
        }
    }
}
