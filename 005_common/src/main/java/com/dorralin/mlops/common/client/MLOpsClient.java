package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for communications with the DorraLin service.
 */
public abstract class MLOpsClient {
  /** The Constant logger. */
  private static final Logger logger = LoggerFactory.getLogger(MLOpsClient.class);
  /** The mlops url. */
  private String mlopsUrl;
  private String normalizedVersionUrl;
  /** The API token used to communicate with the service. */
  private String apiToken;

  /** The client used to communicate with the service. */
  protected MLOpsHttpClient httpClient;

  /** The API Version. */
  private String apiVersion;
  private int apiMajorVersion;
  private int apiMinorVersion;
  private DorraLinAppVersion dorraLinAppVersion;

  /**
   * Instantiates a new MLOps client.
   *
   * @param mlopsUrl the mlops url
   * @param apiToken the api token
   * @param httpClient the http client
   */
  public MLOpsClient(String mlopsUrl, String apiToken, MLOpsHttpClient httpClient) {
    this.mlopsUrl = mlopsUrl;
    this.apiToken = apiToken;
    this.httpClient = httpClient;
  }

  public DorraLinAppVersion getDorraLinAppVersion() {
    return dorraLinAppVersion;
  }

  protected void updateDRServerAPPVersion() {
    // To be overridden in implementing classes; does nothing by default
  }

  public void setDorraLinAppVersion(DorraLinAppVersion dorraLinAppVersion) {
    this.dorraLinAppVersion = dorraLinAppVersion;
  }

  /**
   * Gets the MLOps URL
   *
   * @return the MLOps URL
   */
  public String getMlopsUrl() {
    return mlopsUrl;
  }

  /**
   * Gets the API token used to communicate with the MLOps service.
   *
   * @return the API token
   */
  public String getApiToken() {
    return apiToken;
  }

  /**
   * Updates the dorralin version from the MLOps server.
   *
   * @throws DRCommonException the DR common exception
   */
  protected void updateDRServerAPIVersion() throws DRCommonException {
    // Although mlopsUrl can have trailing / it is still valid
    String url = mlopsUrl + "/api/v2/version/";
    try {
      URI uri = new URI(url);
      url = uri.normalize().toString();
    } catch (URISyntaxException e) {
      logger.error("Bad URL: " + e.getMessage());
      throw new DRCommonException(e.getMessage());
    }
    normalizedVersionUrl = url;

    logger.info("Connecting to " + url);
    MLOpsHttpResponse response = httpClient.get(url, apiToken, false);

    if (response.getStatusCode() != 200) {
      String responseStr = response.getResponseStr();
      try {
        JsonParser.parseString(responseStr).getAsJsonObject();
      } catch (JsonSyntaxException | IllegalStateException ex) {
        responseStr = String.format("Non-JSON response for URL '%s'", url);
      }

      String msg = String.format("Failed to get version from server - %s", responseStr);
      logger.error(msg);
      throw new DRHttpException(msg);
    }

    logger.debug("Successfully connected to " + url);
    String content = response.getResponseStr();
    JsonObject jsonObject = JsonParser.parseString(content).getAsJsonObject();

    // Versions are stored in the following fashion
    // versionString: "major.minor"
    // Example: "2.19"
    apiVersion = jsonObject.get("versionString").getAsString();
    apiMajorVersion = jsonObject.get("major").getAsInt();
    apiMinorVersion = jsonObject.get("minor").getAsInt();
    logger.info("DorraLin Server API Version found: '" + getApiVersion() + "'");
  }

  /**
   * Gets the API version found on the MLOps service.
   *
   * @return the MLOps API version, null if API version was not retrieved previously
   */
  public String getApiVersion() {
    return apiVersion;
  }

  public int getApiMajorVersion() {
    return apiMajorVersion;
  }

  public int getApiMinorVersion() {
    return apiMinorVersion;
  }

  public MLOpsHttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Validate the MLOps client parameters.
   *
   * @throws DRCommonException when the parameters are invalid
   */
  public void validateParams() throws DRCommonException {
    if (httpClient == null) {
      throw new DRCommonException("HTTP client not provided");
    }

    if (mlopsUrl == null || mlopsUrl.isEmpty()) {
      throw new DRCommonException("MLOps server URL not provided");
    }

    if (apiToken == null || apiToken.isEmpty()) {
      throw new DRCommonException("API token not provided");
    }
  }

  public String getVersionString(int majorVersion, int minorVersion) {
    return majorVersion + "." + minorVersion;
  }

  /**
   * Ensure that the API version is new enough to support this library.
   *
   * @param artifact the artifact to include in the error message.
   * @param leastMajorVersion the least major API version
   * @param leastMinorVersion the least minor API version
   * @throws DRCommonException when the MLOps API version is too old to support this library
   */
  public void validateAPIVersion(String artifact, int leastMajorVersion, int leastMinorVersion)
          throws DRCommonException {
    String exception =
            artifact
                    + " can work with DorraLin API version '"
                    + getVersionString(leastMajorVersion, leastMinorVersion)
                    + "' and above. Current version: '"
                    + getApiVersion()
                    + "' is old";

    // Version format is major.minor
    if (getApiMajorVersion() < leastMajorVersion) {
      throw new DRCommonException(exception);
    }

    if (getApiMajorVersion() == leastMajorVersion && getApiMinorVersion() < leastMinorVersion) {
      throw new DRCommonException(exception);
    }
  }

  public void keepAliveProbe() {
    try {
      MLOpsHttpResponse response = httpClient.get(normalizedVersionUrl, apiToken, false);

      if (response.getStatusCode() != 200) {
        logger.error(
                "Probe failed: Status Code: "
                        + response.getStatusCode()
                        + " Response: "
                        + response.getResponseStr());
      }
    } catch (Exception e) {
      logger.error("Probe failed: " + e.getMessage());
    }
  }

  public void sendStatsToDR(String predictionEnvironmentId, String payloadStr) {
    try {
      String url =
          mlopsUrl
              + "/api/v2/mlops/predictionEnvironments/"
              + predictionEnvironmentId
              + "/monitoringAgents/stats/";
      URI uri = new URI(url);
      url = uri.normalize().toString();

      MLOpsHttpResponse response = httpClient.put(url, payloadStr, apiToken, false);
      if (response.getStatusCode() != 202) {
        logger.error(
            "Reporting stats failed: Status Code: "
                + response.getStatusCode()
                + " Response: "
                + response.getResponseStr());
      }
    } catch (Exception e) {
      logger.error("Reporting stats failed failed: " + e.getMessage());
    }
  }
}
