/*
 * Apache HttpClient 4 implementation of the project's HttpClient that builds authenticated GET,
 * POST, multipart file POST and DELETE requests and hands them to HttpRetry. Every request path
 * ends in getResponse. It executes the request on the shared CloseableHttpClient and copies
 * status, body and headers into an MLOpsHttpResponse before the native response is closed. A
 * Builder supplies either a ready client or SSL and timeout settings, plus the retry limit that
 * each retrying call passes to HttpRetry.retry.
 */
package com.dorralin.mlops.common.client;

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

public class MLOpsHttpClient extends HttpClient {

    private static final Logger logger = LoggerFactory.getLogger(MLOpsHttpClient.class);

    private static final String AUTHORIZATION = "Authorization";
    private static final String TOKEN = "Token";

    /**
     * Shared by all requests sent through this instance.
     */
    private CloseableHttpClient client;
    /**
     * Limit passed to HttpRetry.retry; it defaults to 0, which there means the first failure that
     * is not a SocketException throws without a resend.
     */
    private int maxRetryNum;

    private MLOpsHttpClient(Builder builder) {
        // A caller-supplied client is used as is, so any sslContext and timeoutInMills set on the
        // Builder are then ignored.
        if (builder.client == null) {
            HttpClientBuilder clientBuilder = HttpClientBuilder.create();
            // SSL context
            if (builder.sslContext != null) {
                clientBuilder.setSSLContext(builder.sslContext);
            }
            // Request timeout in ms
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
    public MLOpsHttpResponse get(String url, String token) throws DRHttpException {
        return get(url, token, true);
    }

    @Override
    public MLOpsHttpResponse get(String url, String token, boolean retryIfFails) throws DRHttpException {
        Map<String, String> headers = new HashMap<String, String>();
        // Every request builder in this class sends the token in the form "Token <token>" in the
        // Authorization header.
        headers.put(AUTHORIZATION, TOKEN + " " + token);
        HttpGet get = createGetRequest(url, headers);
        // With retryIfFails false, HttpRetry.send returns non-2xx responses without throwing, so
        // the caller must check the status itself.
        if (retryIfFails) {
            // Send get request with retry
            return HttpRetry.retry(get, this::getResponse, this.maxRetryNum);
        } else {
            // Send get request
            return HttpRetry.send(get, this::getResponse);
        }
    }

    @Override
    public MLOpsHttpResponse post(String url, String content, String token) throws DRHttpException {
        // Sends the content as a JSON body with the default headers and retries up to maxRetryNum.
        HttpPost post = createPostRequestWithDefaultHeaders(url, content, token);
        return HttpRetry.retry(post, this::getResponse, this.maxRetryNum);
    }

    public MLOpsHttpResponse delete(String url, String token) throws DRHttpException {
        HttpDelete deleteRequest = createDeleteRequest(url, token);
        return HttpRetry.retry(deleteRequest, this::getResponse, this.maxRetryNum);
    }

    /**
     * Reads the whole file into memory and sends it as a multipart part named file, carrying the
     * file's name. The entity's Content-Type, which carries the multipart boundary, is copied onto
     * the request as a header.
     */
    private HttpPost buildHttpPostFile(String uri, String token, File file) throws IOException {
        HttpPost post = new HttpPost(uri);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        byte[] content = FileUtils.readFileToByteArray(file);
        builder.addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM,
                file.getName());
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        post.setHeader(AUTHORIZATION, TOKEN + " " + token);
        post.addHeader(entity.getContentType());
        return post;
    }

    /**
     * An empty header value is treated as absent and raises DRHttpException.
     */
    public static String extractLocationHeader(MLOpsHttpResponse response) throws DRHttpException {
        String value = response.getHeader("Location");
        if (value.isEmpty()) {
            throw new DRHttpException("Location header not found");
        }
        return value;
    }

    @Override
    public MLOpsHttpResponse postFile(String uri, String token, File file) throws DRHttpException {
        try {
            // The file is read once before retrying begins, so every resend uses the same request
            // and bytes; a read failure becomes a DRHttpException with the I/O message.
            return HttpRetry.retry(buildHttpPostFile(uri, token, file),
                    this::getResponse, this.maxRetryNum);
        } catch (IOException ex) {
            throw new DRHttpException(ex.getMessage());
        }
    }

    public MLOpsHttpResponse post(String url, String content, HttpHeaders headers) throws DRHttpException {
        // Because of the cast, headers must be an MLOpsHttpHeaders; any other HttpHeaders
        // implementation raises ClassCastException.
        return post(url, content, ((MLOpsHttpHeaders)headers).headers());
    }

    private MLOpsHttpResponse post(String url, String content, Map<String, String> headers)
            throws DRHttpException {
        HttpPost post = createPostRequest(url, headers, content);
        return HttpRetry.retry(post, this::getResponse, this.maxRetryNum);
    }

    private static String getResponseStr(CloseableHttpResponse response) {
        HttpEntity entity = response.getEntity();
        String responseStr = "";

        if (entity != null) {
            try {
                // Decodes as UTF-8. A read failure is logged and yields
                // an empty string, as does a response without an entity.
                responseStr = CharStreams.toString(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));
            } catch (IOException ex) {
                logger.warn(String.format("Fail to extract content from response - %s", ex.getMessage()));
            }
        }
        return responseStr;
    }

    /**
     * Reads status, body and headers inside try-with-resources, so the response is closed and its
     * connection released before returning; the returned object holds only copied values.
     */
    private MLOpsHttpResponse getResponse(HttpUriRequest request) throws SocketException, DRHttpException {
        try (CloseableHttpResponse response = client.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            String responseStr = getResponseStr(response);
            Header[] allHeaders = response.getAllHeaders();

            // Headers are copied one by one from the native response; a null header array leaves
            // the collection empty.
            MLOpsHttpHeaders agentHeaders = new MLOpsHttpHeaders(new HashMap<>());
            if (allHeaders != null) {
                for (Header header: allHeaders) {
                    agentHeaders.add(header.getName(), header.getValue());
                }
            }
            return new MLOpsHttpResponse(statusCode, responseStr, agentHeaders);
        } catch (SocketException ex) {
            // SocketException and its subclasses, such as ConnectException, pass through
            // unchanged, so HttpRetry.retry resends them with no limit. Any other IOException,
            // SocketTimeoutException included, becomes a DRHttpException, which retry rethrows at
            // once.
            throw ex;
        } catch (IOException ex) {
            throw new DRHttpException(ex.getMessage());
        }
    }

    /**
     * Applies one value to all three limits: leasing a pooled connection, opening a connection and
     * waiting for data on the socket. With 5000, each phase may separately take up to five
     * seconds.
     */
    private RequestConfig buildRequestConfig(int timeoutInMills) {
        return RequestConfig.custom()
                .setConnectionRequestTimeout(timeoutInMills)
                .setConnectTimeout(timeoutInMills)
                .setSocketTimeout(timeoutInMills)
                .build();
    }

    private HttpPost createPostRequestWithDefaultHeaders(String url,
                                                                String content,
                                                                String token)
            throws HttpClientException {
        try {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/json;charset=UTF-8");
            post.setHeader(AUTHORIZATION, TOKEN + " " + token);
            post.setHeader("Accept", "application/json, text/plain, */*");
            post.setHeader("Accept-Encoding", "gzip, deflate");
            post.setHeader("Accept-Language", "en-US,en;q=0.9");
            post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
            return post;
        } catch (IllegalArgumentException ex) {
            // An invalid URL in the HttpPost constructor and null content in StringEntity both
            // throw IllegalArgumentException, which is rethrown here as HttpClientException.
            throw new HttpClientException(ex.getMessage());
        }
    }

    private HttpGet createGetRequest(String url, Map<String, String> headers)
            throws HttpClientException {
        try {
            HttpGet get = new HttpGet(url);
            // Null or empty headers produce a bare GET; addHeader keeps any earlier header of the
            // same name rather than replacing it.
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> header: headers.entrySet()) {
                    get.addHeader(header.getKey(), header.getValue());
                }
            }
            return get;
        } catch (IllegalArgumentException ex) {
            throw new HttpClientException(ex.getMessage());
        }
    }

    /**
     * headers must not be null, and an invalid URL propagates as IllegalArgumentException rather
     * than HttpClientException.
     */
    private HttpPost createPostRequest(String url, Map<String, String> headers, String content) {
        HttpPost post = new HttpPost(url);
        for (Map.Entry<String, String> header: headers.entrySet()) {
            post.addHeader(header.getKey(), header.getValue());
        }
        post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
        return post;
    }

    /**
     * Carries the same default headers as the JSON POST, but no body.
     */
    private HttpDelete createDeleteRequest(String url, String token)
            throws HttpClientException {
        try {
            HttpDelete deleteRequest = new HttpDelete(url);
            deleteRequest.setHeader("Content-Type", "application/json;charset=UTF-8");
            deleteRequest.setHeader(AUTHORIZATION, TOKEN + " " + token);
            deleteRequest.setHeader("Accept", "application/json, text/plain, */*");
            deleteRequest.setHeader("Accept-Encoding", "gzip, deflate");
            deleteRequest.setHeader("Accept-Language", "en-US,en;q=0.9");
            return deleteRequest;
        } catch (IllegalArgumentException ex) {
            throw new HttpClientException(ex.getMessage());
        }
    }

    /**
     * Unset fields stay null so the constructor can tell "not given" apart from zero. retry then
     * falls back to 0, and a missing timeout leaves the library's default request config in place.
     */
    public static class Builder {
        private CloseableHttpClient client;
        private Integer retry;
        private SSLContext sslContext;
        private Integer timeoutInMills;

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

        public Builder timeoutInMills(int timeoutInMills) {
            this.timeoutInMills = timeoutInMills;
            return this;
        }

        public MLOpsHttpClient build() {
            return new MLOpsHttpClient(this);
        }
    }
}
