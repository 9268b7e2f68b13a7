/*
 * Sends authenticated JSON, streamed and multipart HTTP requests through an Apache HttpClient 5
 * client and wraps each reply as an MLOpsHttpResponse. A Builder collects pool size, timeout,
 * retry count and SSL context, or a ready-made client, and the private constructor turns these
 * into the single CloseableHttpClient every request uses. Each public verb method builds its
 * request with a create helper that attaches the bearer token, then hands it together with
 * getResponse to HttpRetry, either retry with maxRetryNum or a one-shot send. getResponse executes
 * the request, copies status, body and headers out, and maps I/O failures to the library's
 * exception types.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.DRMLOpsConnectionException;
import com.dorralin.mlops.common.exceptions.HttpClientException;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpMessage;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class HttpClient. A light wrapper around Apache HttpClient 5.
 */
public class MLOpsHttpClient extends HttpClient {
  private static final Logger logger = LoggerFactory.getLogger(MLOpsHttpClient.class);
  /** Client used by the instance of the http client */
  private CloseableHttpClient httpClient;
  /** Maximum number of retry */
  private int maxRetryNum;

  private static final String AUTHORIZATION_HEADER_KEY = "Authorization";
  private static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
  private static final String CONTENT_TYPE_HEADER_VALUE = "application/json;charset=UTF-8";
  private static final String ACCEPT_HEADER_KEY = "Accept";
  private static final String ACCEPT_HEADER_VALUE = "application/json, text/plain, */*";
  private static final String ACCEPT_ENCODING_HEADER_KEY = "Accept-Encoding";
  private static final String ACCEPT_ENCODING_HEADER_VALUE = "gzip, deflate";
  private static final String ACCEPT_LANGUAGE_HEADER_KEY = "Accept-Language";
  private static final String ACCEPT_LANGUAGE_HEADER_VALUE = "en-US,en;q=0.9";
  private static final String USER_AGENT = "User-Agent";

  public static SSLContext bypassCertificatesSSLCtx() throws Exception {
    TrustManager[] trustAllCerts =
        new TrustManager[] {
          new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
              return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {}
          }
        };

    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, trustAllCerts, new SecureRandom());
    return sc;
  }

  /**
   * Joined to the token with one space, so token abc becomes the header value "Bearer abc".
   */
  private static final String TOKEN = "Bearer";

  /**
   * Reads every Builder field once; after construction the client and retry count do not change.
   */
  private MLOpsHttpClient(Builder builder) {
    // A supplied client is used as is, so the builder's pool size, TLS versions, SSL context and
    // timeout are then ignored; only retry still applies.
    if (builder.client == null) {
      // Total and per-route limits are the same number, so with the default of 1 all requests
      // share one connection and wait for it; STRICT enforces the limit and LIFO hands out the
      // most recently released connection first.
      PoolingHttpClientConnectionManagerBuilder connManagerBuilder =
          PoolingHttpClientConnectionManagerBuilder.create()
              .setSSLSocketFactory(
                  SSLConnectionSocketFactoryBuilder.create()
                      .setSslContext(builder.sslContext)
                      .setTlsVersions(TLS.V_1_3, TLS.V_1_2)
                      .build())
              .setMaxConnTotal(builder.numMLOpsConnections)
              .setMaxConnPerRoute(builder.numMLOpsConnections)
              .setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT)
              .setConnPoolPolicy(PoolReusePolicy.LIFO);

      HttpClientBuilder clientBuilder = HttpClientBuilder.create();
      // One value drives socket read, connection lease, connect and response waits, e.g. 5000
      // gives each a 5 second limit; when unset the library defaults apply to all four.
      if (builder.timeoutInMills != null) {
        Timeout timeout = Timeout.ofMilliseconds(builder.timeoutInMills);
        // Set the connection manager socket timeout
        connManagerBuilder.setDefaultSocketConfig(
            SocketConfig.custom().setSoTimeout(timeout).build());
        // Set HttpClient request configuration.
        clientBuilder.setDefaultRequestConfig(
            RequestConfig.custom()
                .setConnectionRequestTimeout(timeout)
                .setConnectTimeout(timeout)
                .setResponseTimeout(timeout)
                .build());
      }

      clientBuilder.setConnectionManager(connManagerBuilder.build());
      logger.info("Creating " + builder.numMLOpsConnections + " connections to MLOps service");
      httpClient = clientBuilder.build();
    } else {
      httpClient = builder.client;
    }
    // An unset retry count becomes 0.
    this.maxRetryNum = builder.retry != null ? builder.retry : 0;
    logger.info("Tracking Agent Version: " + Constants.getVersion());
  }

  @Override
  public MLOpsHttpResponse get(String url, String token) throws DRHttpException {
    return get(url, token, true);
  }

  @Override
  public MLOpsHttpResponse get(String url, String token, boolean retryIfFails)
      throws DRHttpException {
    // GET carries only the Authorization header, not the Content-Type, Accept or User-Agent
    // headers that setHeader puts on the other verbs.
    Map<String, String> headers = new HashMap<>();
    headers.put(AUTHORIZATION_HEADER_KEY, TOKEN + " " + token);
    HttpGet get = createGetRequest(url, headers);
    if (retryIfFails) {
      return HttpRetry.retry(get, this::getResponse, maxRetryNum);
    }
    // With retryIfFails false the request goes out once through HttpRetry.send.
    return HttpRetry.send(get, this::getResponse);
  }

  @Override
  public MLOpsHttpResponse post(String url, String json, String token) throws DRHttpException {
    HttpPost post = createPostRequestWithDefaultHeaders(url, json, token);
    return HttpRetry.retry(post, this::getResponse, maxRetryNum);
  }

  @Override
  public MLOpsHttpResponse post(String url, InputStream json, String token) throws DRHttpException {
    HttpPost post = createPostRequestWithDefaultHeaders(url, json, token);
    return HttpRetry.retry(post, this::getResponse, maxRetryNum);
  }

  /**
   * Takes token before content, unlike the overriding put below, and always goes through
   * HttpRetry.retry.
   */
  public MLOpsHttpResponse put(String url, String token, String content) throws DRHttpException {
    HttpPut putReq = createPutRequest(url, token, content);
    return HttpRetry.retry(putReq, this::getResponse, maxRetryNum);
  }

  @Override
  public MLOpsHttpResponse put(String url, String json, String token, boolean retryIfFails)
      throws DRHttpException {
    HttpPut putReq = createPutRequest(url, token, json);
    if (retryIfFails) return HttpRetry.retry(putReq, this::getResponse, maxRetryNum);
    return HttpRetry.send(putReq, this::getResponse);
  }

  public MLOpsHttpResponse delete(String url, String token) throws DRHttpException {
    HttpDelete deleteRequest = createDeleteRequest(url, token);
    return HttpRetry.retry(deleteRequest, this::getResponse, maxRetryNum);
  }

  /**
   * Build Post request with a filename.
   *
   * @param uri Absolute to endpoint URL
   * @param file to upload
   * @param token for Authorization header
   */
  private HttpPost buildHttpPostFile(String uri, String token, File file) throws IOException {

    HttpPost post = new HttpPost(uri);
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    // The whole file is read into memory, so the multipart body is held as a byte array.
    byte[] content = FileUtils.readFileToByteArray(file);
    builder.addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, file.getName());
    HttpEntity entity = builder.build();
    post.setEntity(entity);
    post.setHeader(AUTHORIZATION_HEADER_KEY, TOKEN + " " + token);
    // The entity's content type carries the multipart boundary, so this header must come from the
    // built entity for the server to split the parts.
    post.addHeader(CONTENT_TYPE_HEADER_KEY, entity.getContentType());

    return post;
  }

  /**
   * Extract "Location" header from MLOpsHttpResponse
   *
   * @param response the response object
   * @throws DRHttpException when "Location" header is not found
   */
  public static String extractLocationHeader(MLOpsHttpResponse response) throws DRHttpException {
    final String value = response.getHeader("Location");
    // An empty Location value counts as missing.
    if (value.isEmpty()) {
      throw new DRHttpException("Location header not found");
    }

    return value;
  }

  @Override
  public MLOpsHttpResponse postFile(String uri, String token, File file) throws DRHttpException {
    try {
      HttpPost post = buildHttpPostFile(uri, token, file);
      return HttpRetry.retry(post, this::getResponse, maxRetryNum);
    } catch (IOException e) {
      throw new DRHttpException(e.getMessage());
    }
  }

  /**
   * Sends a post request based on a domain and url path
   *
   * @param url end point
   * @param content json
   * @param headers custom headers
   * @return the server http response
   * @throws DRHttpException in case of error
   */
  public MLOpsHttpResponse post(String url, String content, HttpHeaders headers)
      throws DRHttpException {
    // The cast means callers must pass an MLOpsHttpHeaders instance; any other HttpHeaders type
    // throws ClassCastException.
    return post(url, content, ((MLOpsHttpHeaders) headers).headers());
  }

  private MLOpsHttpResponse post(String url, String content, Map<String, String> headers)
      throws DRHttpException {
    // Only the caller's headers are sent; no Authorization or default Accept headers are added
    // here.
    HttpPost post = createPostRequest(url, headers, content);
    return HttpRetry.retry(post, this::getResponse, maxRetryNum);
  }

  private static String getResponseStr(final CloseableHttpResponse response) {
    HttpEntity entity = response.getEntity();
    // A response without an entity yields an empty string rather than null.
    String responseStr = "";
    if (entity != null) {
      try {
        // The body is decoded as UTF-8 whatever charset the response declares.
        responseStr = CharStreams.toString(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        logger.warn(String.format("Failed to extract content from response - %s", e.getMessage()));
        // Wrapped unchecked so the method fits without a throws clause; getResponse unwraps it
        // back to the IOException.
        throw new UncheckedIOException(e);
      }
    }

    return responseStr;
  }

  /**
   * Send a request using HttpClient
   *
   * @param request http request
   * @return the server http response
   * @throws DRHttpException on http request error
   * @throws SocketException on socket error
   */
  private MLOpsHttpResponse getResponse(HttpUriRequest request)
      throws SocketException, DRHttpException {
    try {
        // try-with-resources closes the response once body and headers are copied, which releases
        // the connection back to the pool, so nothing may read the response after this block.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
          // Any status, including 4xx and 5xx, is returned rather than thrown; callers check the
          // code themselves.
          int statusCode = response.getCode();
          String responseStr;
          try {
            responseStr = getResponseStr(response);
          } catch (UncheckedIOException e) {
            // Rethrowing the cause sends a body-read failure to the IOException handler below,
            // making it a DRHttpException.
            throw e.getCause();
          }
          Header[] allHeaders = response.getHeaders();
          MLOpsHttpHeaders agentHeaders = new MLOpsHttpHeaders(new HashMap<>());
          if (allHeaders != null) {
            for (Header header : allHeaders) {
              agentHeaders.add(header.getName(), header.getValue());
            }
          }
          return new MLOpsHttpResponse(statusCode, responseStr, agentHeaders);
        }
    } catch (SocketException e) {
      throw e;
    } catch (SocketTimeoutException e) {
      throw new DRMLOpsConnectionException(e.getMessage());
    } catch (IOException e) {
      throw new DRHttpException(e.getMessage());
    }
  }

  /** Create post request */
  private HttpPost createPostRequestWithDefaultHeaders(String uri, String content, String token)
      throws HttpClientException {
    try {
      HttpPost post = new HttpPost(uri);
      // setHeader already sets Content-Type, so the JSON entity's own type matches it.
      setHeader(post, token);
      post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));

      return post;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  /** Create post request */
  private HttpPost createPostRequestWithDefaultHeaders(String uri, InputStream json, String token)
      throws HttpClientException {
    try {
      HttpPost post = new HttpPost(uri);
      setHeader(post, token);
      // readAllBytes buffers the whole stream and leaves the caller's stream at its end; the byte
      // array entity can be written more than once.
      post.setEntity(new ByteArrayEntity(json.readAllBytes(), ContentType.APPLICATION_JSON));

      return post;
    } catch (IllegalArgumentException | IOException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  /** Create get request */
  private HttpGet createGetRequest(String uri, Map<String, String> headers)
      throws HttpClientException {
    try {
      HttpGet get = new HttpGet(uri);
      // Null or empty headers give a GET with no headers at all.
      if (headers != null && !headers.isEmpty()) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          get.addHeader(entry.getKey(), entry.getValue());
        }
      }
      return get;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  /**
   * Without a try block a malformed URI throws IllegalArgumentException unchanged, and headers
   * must not be null.
   */
  private HttpPost createPostRequest(String uri, Map<String, String> headers, String content) {
    HttpPost post = new HttpPost(uri);
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      post.addHeader(entry.getKey(), entry.getValue());
    }
    post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
    return post;
  }

  private HttpPost createPostRequest(String uri, Map<String, String> headers, InputStream content) {
    HttpPost post = new HttpPost(uri);
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      post.addHeader(entry.getKey(), entry.getValue());
    }
    // This entity writes straight from the stream without buffering it.
    post.setEntity(new InputStreamEntity(content, ContentType.APPLICATION_JSON));
    return post;
  }

  /**
   * DELETE gets the full default header set, including a JSON Content-Type, though it has no body.
   */
  private HttpDelete createDeleteRequest(String uri, String token) throws HttpClientException {
    try {
      HttpDelete deleteRequest = new HttpDelete(uri);
      setHeader(deleteRequest, token);
      return deleteRequest;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  /** Create put request */
  private HttpPut createPutRequest(String uri, String token, String content)
      throws HttpClientException {
    try {
      HttpPut putReq = new HttpPut(uri);
      setHeader(putReq, token);
      putReq.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));

      return putReq;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  /**
   * PATCH goes through the same default headers and retry path as POST and PUT.
   */
  public MLOpsHttpResponse patch(String url, String token, String json) throws DRHttpException {
    HttpPatch patchRequest = createPatchRequest(url, token, json);
    return HttpRetry.retry(patchRequest, this::getResponse, maxRetryNum);
  }

  /**
   * setHeader replaces any existing header with the same name, so each name appears once;
   * User-Agent carries the agent version from Constants.
   */
  private void setHeader(HttpMessage headers, String token) {
    headers.setHeader(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_HEADER_VALUE);
    headers.setHeader(AUTHORIZATION_HEADER_KEY, TOKEN + " " + token);
    headers.setHeader(ACCEPT_HEADER_KEY, ACCEPT_HEADER_VALUE);
    headers.setHeader(ACCEPT_ENCODING_HEADER_KEY, ACCEPT_ENCODING_HEADER_VALUE);
    headers.setHeader(ACCEPT_LANGUAGE_HEADER_KEY, ACCEPT_LANGUAGE_HEADER_VALUE);
    headers.setHeader(USER_AGENT, "MLOps Agent version " + Constants.getVersion());
  }

  private HttpPatch createPatchRequest(String url, String token, String json)
      throws HttpClientException {
    try {
      HttpPatch patchRequest = new HttpPatch(url);
      setHeader(patchRequest, token);
      patchRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
      return patchRequest;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  /**
   * retry and timeoutInMills stay null until set, which lets the constructor tell unset from zero;
   * numMLOpsConnections starts at 1.
   */
  public static class Builder {
    /** Client used by the instance of the http client. */
    private CloseableHttpClient client;
    /** Retry number */
    private Integer retry;
    /** SSL Ctx used by the client */
    private SSLContext sslContext;
    /** Timeout in milliseconds */
    private Integer timeoutInMills;
    /** Number of connections used with the MLOps service */
    private Integer numMLOpsConnections = 1;

    /**
     * A client given here takes over connection handling, making sslContext, timeoutInMills and
     * numMLOpsConnections ineffective.
     */
    public Builder client(CloseableHttpClient client) {
      this.client = client;
      return this;
    }

    public Builder retry(int retry) {
      this.retry = retry;
      return this;
    }

    public Builder sslContext(SSLContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    /**
     * Applied to connect, lease, response and socket read waits alike.
     */
    public Builder timeoutInMills(int timeoutInMills) {
      this.timeoutInMills = timeoutInMills;
      return this;
    }

    /**
     * Used as both the total and per-route pool limit.
     */
    public Builder numMLOpsConnections(int numConnections) {
      this.numMLOpsConnections = numConnections;
      return this;
    }

    /**
     * Each call builds a new client with its own connection pool unless a client was supplied.
     */
    public MLOpsHttpClient build() {
      return new MLOpsHttpClient(this);
    }
  }
}
