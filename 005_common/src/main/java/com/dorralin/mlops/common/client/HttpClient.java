package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRHttpException;

import java.io.File;
import java.io.InputStream;

public abstract class HttpClient implements Client {
  /**
   * Perform a GET HTTP request with default parameters
   *
   * @param url GET endpoint
   * @param token for Authorization header
   * @return a server http response
   */
  public abstract MLOpsHttpResponse get(String url, String token) throws DRHttpException;

  /**
   * Perform a GET HTTP request
   *
   * @param url GET endpoint
   * @param token for Authorization header
   * @param retryIfFails retry the request when it fails
   * @return a server http response
   */
  public abstract MLOpsHttpResponse get(String url, String token, boolean retryIfFails)
      throws DRHttpException;

  /**
   * Perform a POST HTTP request with default parameters
   *
   * @param url - POST endpoint
   * @param json - POST payload
   * @param token for Authorization header
   * @return a server http response
   */
  public abstract MLOpsHttpResponse post(String url, String json, String token)
      throws DRHttpException;

  /**
   * Perform a POST HTTP request with a streamed payload
   *
   * @param url - POST endpoint
   * @param json - POST payload
   * @param token for Authorization header
   * @return a server http response
   */
  public abstract MLOpsHttpResponse post(String url, InputStream json, String token)
      throws DRHttpException;

  public abstract MLOpsHttpResponse postFile(String url, String token, File file)
      throws DRHttpException;

  /**
   * Perform a PUT HTTP request
   *
   * @param url PUT endpoint
   * @param json - PUT payload
   * @param token for Authorization header
   * @param retryIfFails retry the request when it fails
   * @return a server http response
   */
  public abstract MLOpsHttpResponse put(String url, String json, String token, boolean retryIfFails)
      throws DRHttpException;
}
