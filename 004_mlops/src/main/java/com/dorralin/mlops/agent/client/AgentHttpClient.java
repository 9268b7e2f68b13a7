/*
 * Sends authenticated HTTP GET, POST, multipart file POST and DELETE requests and turns each reply
 * into an AgentHttpResponse holding status code, UTF-8 body and headers. Each public method builds
 * an Apache request, either with an "Authorization: Token <token>" header or with caller-supplied
 * headers, then hands it together with getResponse to HttpRetry, which decides from status and
 * exception type whether to resend. The CloseableHttpClient and the retry limit are fixed once
 * through Builder and shared by every call. getResponse lets SocketException escape unchanged so
 * HttpRetry keeps resending, while other I/O failures become DRAgentException, which HttpRetry
 * rethrows without another attempt.
 */
package com.dorralin.mlops.agent.client;

import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.HttpHeaders;
import com.dorralin.mlops.common.client.MLOpsHttpHeaders;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.HttpClientException;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"PMD.SystemPrintln", "PMD.DoNotCallSystemExit"})
public class AgentHttpClient extends HttpClient {
  private static final Logger logger = LoggerFactory.getLogger(AgentHttpClient.class);

  private static final String AUTHORIZATION = "Authorization";
  private static final String TOKEN = "Token";

  private CloseableHttpClient client;
  private int maxRetryNum;

  // When a ready client is supplied, sslContext and timeoutInMills are ignored, because they only
  // configure the internally built client. An unset retry becomes 0, which per HttpRetry still
  // allows one attempt for counted failures.
  private AgentHttpClient(Builder builder) {
    if (builder.client == null) {
      HttpClientBuilder clientBuilder = HttpClientBuilder.create();
      if (builder.sslContext != null) {
        clientBuilder.setSSLContext(builder.sslContext);
      }
      if (builder.timeoutInMills != null) {
        clientBuilder.setDefaultRequestConfig(buildRequestConfig(builder.timeoutInMills));
      }
      this.client = clientBuilder.build();
    } else {
      this.client = builder.client;
    }
    this.maxRetryNum = builder.retry != null ? builder.retry : 0;
  }

  @Override
  public AgentHttpResponse get(String url, String token) throws DRAgentException, DRHttpException {
    return get(url, token, true);
  }

  @Override
  public AgentHttpResponse get(String url, String token, boolean retryIfFails)
      throws DRAgentException, DRHttpException {
    Map<String, String> headers = new HashMap<>();
    // The token is prefixed with "Token ", e.g. token abc gives the header "Authorization: Token
    // abc".
    headers.put(AUTHORIZATION, TOKEN + " " + token);
    HttpGet get = createGetRequest(url, headers);
    // With retryIfFails false, HttpRetry.send makes exactly one attempt and returns whatever
    // status comes back, including 4xx and 5xx, without checking it; any exception becomes
    // DRAgentException.
    return retryIfFails ? HttpRetry.retry(get, this::getResponse, this.maxRetryNum)
        : HttpRetry.send(get, this::getResponse);
  }

  @Override
  public AgentHttpResponse post(String url, String content, String token) throws DRAgentException, DRHttpException {
    HttpPost post = createPostRequestWithDefaultHeaders(url, content, token);
    return HttpRetry.retry(post, this::getResponse, this.maxRetryNum);
  }

  public AgentHttpResponse delete(String url, String token) throws DRAgentException, DRHttpException {
    HttpDelete delete = createDeleteRequest(url, token);
    return HttpRetry.retry(delete, this::getResponse, this.maxRetryNum);
  }

  // Reads the whole file into memory once, before the first attempt, and sends it as a multipart
  // part named "file" with the file's own name as its filename.
  private HttpPost buildHttpPostFile(String uri, String token, File file) throws IOException {
    HttpPost post = new HttpPost(uri);
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    byte[] content = FileUtils.readFileToByteArray(file);
    builder.addBinaryBody(
        "file", content, ContentType.APPLICATION_OCTET_STREAM, file.getName()
    );
    HttpEntity entity = builder.build();
    post.setEntity(entity);
    post.setHeader(AUTHORIZATION, TOKEN + " " + token);
    // Copies the multipart entity's Content-Type, which carries the part boundary, onto the
    // request headers.
    post.addHeader(entity.getContentType());
    return post;
  }

  public static String extractLocationHeader(AgentHttpResponse response) throws DRAgentException {
    // Absent headers come back as "" from MLOpsHttpHeaders rather than null, so emptiness is the
    // absence test; the lookup is an exact, case-sensitive map key match on "Location".
    String value = response.getHeader("Location");
    if (value.isEmpty()) {
      throw new DRAgentException("Location header not found");
    }
    return value;
  }

  @Override
  public AgentHttpResponse postFile(String uri, String token, File file) throws DRAgentException, DRHttpException {
    try {
      // A file that cannot be read fails before any request is sent and is reported as
      // DRAgentException carrying only the IOException's message.
      return HttpRetry.retry(buildHttpPostFile(uri, token, file), this::getResponse, this.maxRetryNum);
    } catch (IOException e) {
      throw new DRAgentException(e.getMessage());
    }
  }

  // Accepts only MLOpsHttpHeaders; any other HttpHeaders implementation fails the cast with
  // ClassCastException.
  public AgentHttpResponse post(String url, String content, HttpHeaders headers)
      throws DRAgentException, DRHttpException {
    return post(url, content, ((MLOpsHttpHeaders) headers).headers());
  }

  private AgentHttpResponse post(String url, String content, Map<String, String> headers)
      throws DRAgentException, DRHttpException {
    HttpPost post = createPostRequest(url, headers, content);
    return HttpRetry.retry(post, this::getResponse, this.maxRetryNum);
  }

  // Returns "" when there is no entity; a read failure is thrown to the caller.
  // The body is decoded as UTF-8.
  private static String getResponseStr(CloseableHttpResponse response) throws IOException {
    HttpEntity entity = response.getEntity();
    String responseStr = "";
    if (entity != null) {
      try {
        responseStr = CharStreams.toString(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        logger.warn(String.format("Fail to extract content from response - %s", e.getMessage()));
        throw e;
      }
    }

    return responseStr;
  }

  private AgentHttpResponse getResponse(HttpUriRequest request)
      throws SocketException, DRAgentException {
    // try-with-resources closes the response only after the body has been read fully into a
    // string, so the returned AgentHttpResponse holds no open stream.
    try (CloseableHttpResponse response = this.client.execute(request)) {
      int statusCode = response.getStatusLine().getStatusCode();
      String responseStr = getResponseStr(response);
      Header[] allHeaders = response.getAllHeaders();
      // Headers go into a fresh HashMap keyed by exact name; when a header name repeats, only its
      // last value is kept.
      MLOpsHttpHeaders agentHeaders = new MLOpsHttpHeaders(new HashMap<>());
      if (allHeaders != null) {
        for (Header header: allHeaders) {
          agentHeaders.add(header.getName(), header.getValue());
        }
      }
      return new AgentHttpResponse(statusCode, responseStr, agentHeaders);
    } catch (SocketException e) {
      throw e;
    } catch (IOException e) {
      throw new DRAgentException(e.getMessage());
    }
  }

  // One value covers waiting for a pooled connection, opening the connection and each socket read;
  // e.g. 5000 gives 5 seconds for each stage, not 5 seconds in total.
  private RequestConfig buildRequestConfig(int timeoutInMills) {
    return RequestConfig.custom()
        .setConnectionRequestTimeout(timeoutInMills)
        .setConnectTimeout(timeoutInMills)
        .setSocketTimeout(timeoutInMills)
        .build();
  }

  private HttpPost createPostRequestWithDefaultHeaders(String url, String content, String token)
      throws HttpClientException {
    // A malformed url makes the HttpPost constructor throw IllegalArgumentException, which is
    // turned into HttpClientException before any retry starts.
    try {
      HttpPost post = new HttpPost(url);
      post.setHeader("Content-Type", "application/json;charset=UTF-8");
      post.setHeader(AUTHORIZATION, TOKEN + " " + token);
      post.setHeader("Accept", "application/json, text/plain, */*");
      post.setHeader("Accept-Encoding", "gzip, deflate");
      post.setHeader("Accept-Language", "en-US,en;q=0.9");
      post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
      return post;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  private HttpGet createGetRequest(String url, Map<String, String> headers)
      throws HttpClientException {
    try {
      HttpGet get = new HttpGet(url);
      // Headers may be null or empty, in which case the request carries only the URL.
      if (headers != null && !headers.isEmpty()) {
        for (Map.Entry<String,String> entry: headers.entrySet()) {
          get.addHeader(entry.getKey(), entry.getValue());
        }
      }
      return get;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  // Unlike the other builders, this has no IllegalArgumentException handling, so a malformed url
  // reaches the caller unwrapped; headers must not be null, because its entries are iterated
  // directly.
  private HttpPost createPostRequest(String url, Map<String, String> headers, String content) {
    HttpPost post = new HttpPost(url);
    for (Map.Entry<String,String> entry: headers.entrySet()) {
      post.addHeader(entry.getKey(), entry.getValue());
    }
    post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
    return post;
  }

  // Uses the same default headers as the token-based POST, but sends no body.
  private HttpDelete createDeleteRequest(String url, String token) throws HttpClientException {
    try {
      HttpDelete delete = new HttpDelete(url);
      delete.setHeader("Content-Type", "application/json;charset=UTF-8");
      delete.setHeader(AUTHORIZATION, TOKEN + " " + token);
      delete.setHeader("Accept", "application/json, text/plain, */*");
      delete.setHeader("Accept-Encoding", "gzip, deflate");
      delete.setHeader("Accept-Language", "en-US,en;q=0.9");
      return delete;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  // Collects optional settings; any that are never set stay null, and the constructor then applies
  // its defaults.
  public static class Builder {

    private CloseableHttpClient client;
    private Integer retry;
    private SSLContext sslContext;
    private Integer timeoutInMills;

    public AgentHttpClient.Builder client(CloseableHttpClient client) {
      this.client = client;
      return this;
    }

    public AgentHttpClient.Builder retry(int retry) {
      this.retry = retry;
      return this;
    }

    public AgentHttpClient.Builder sslContext(SSLContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    public AgentHttpClient.Builder timeoutInMills(int timeoutInMills) {
      this.timeoutInMills = timeoutInMills;
      return this;
    }

    public AgentHttpClient build() {
      return new AgentHttpClient(this);
    }
  }

}
