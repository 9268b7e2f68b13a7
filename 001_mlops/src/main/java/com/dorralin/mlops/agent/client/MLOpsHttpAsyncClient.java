/*
 * Sends JSON posts asynchronously over a round-robin set of AsyncHttpClient instances and limits
 * how many are in flight at once. A fixed pool of InFlightRequest slots is created up front and
 * held in a blocking queue. post takes a slot, waiting up to timeoutMs, starts the request, fills
 * the slot with the request's details and registers it as the future's listener on a three-thread
 * executor. When the listener finishes it returns the slot and marks it READY. The status map
 * therefore records outstanding work, and waitForInFlightRequests polls it.
 */
package com.dorralin.mlops.agent.client;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRHttpException;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.util.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MLOpsHttpAsyncClient {

    private static final Logger logger = LoggerFactory.getLogger(MLOpsHttpAsyncClient.class);

    // HTTP Headers
    private static final String AUTHORIZATION = "Authorization";
    private static final String TOKEN = "Token";
    private static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/json;charset=UTF-8";
    private static final String ACCEPT_HEADER_KEY = "Accept";
    private static final String ACCEPT_HEADER_VALUE = "application/json, text/plain, */*";
    private static final String ACCEPT_ENCODING_HEADER_KEY = "Accept-Encoding";
    private static final String ACCEPT_ENCODING_HEADER_VALUE = "gzip, deflate";
    private static final String ACCEPT_LANGUAGE_HEADER_KEY = "Accept-Language";
    private static final String ACCEPT_LANGUAGE_HEADER_VALUE = "en-US,en;q=0.9";
    private static final String USER_AGENT = "User-Agent";
    /**
     * Sent in the User-Agent header of every request.
     */
    private static final String AGENT_VERSION = Constants.getVersion();

    // Default asynchronous requests timeout
    private static final int DEFAULT_REQUEST_WAIT_TIMEOUT_MS = 10000;

    // Default thread pool size for running async listeners
    private static final int DEFAULT_THREAD_POOL_SIZE = 3;

    // Async clients that are used by message channel
    private List<AsyncHttpClient> clientList;

    // Executor Service to run the asynchronous listeners, which will be used by all async clients.
    private Executor executorService;

    // Maximum number of inflight requests
    private int maxInflightRequest;

    // Maximum number of retries
    private int maxRetryNum;

    // request timeout
    private final int timeoutMs;

    // Request status
    enum RequestStatus {
        READY,
        PROCESSING
    }

    // Round-robin index of the last used connection and number of ML Ops service connections
    private int lastIndex = 0;
    private int numMLOpsConnections;

    // Keeps tracks the status of InFlightRequest
    private final Map<InFlightRequest, RequestStatus> requestStatusMap;

    // Async request queue from where request is picked to send
    private BlockingQueue<InFlightRequest> requestQueue;

    /**
     * httpConcurrentRequest and retry are unboxed from Integer here, so both must be set on the
     * builder, or construction throws NullPointerException. A slot count of zero makes
     * ArrayBlockingQueue throw IllegalArgumentException.
     */
    public MLOpsHttpAsyncClient(Builder builder) {
        this.clientList = new ArrayList<>();
        this.maxInflightRequest = builder.httpConcurrentRequest;
        this.executorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        this.maxRetryNum = builder.retry;
        // Any negative builder value, including the unset -1, selects 10000 ms. Zero is kept and
        // makes slot polling return at once.
        this.timeoutMs = (builder.timeoutMs < 0) ? DEFAULT_REQUEST_WAIT_TIMEOUT_MS : builder.timeoutMs;
        this.requestStatusMap = new ConcurrentHashMap<>();
        // Queue capacity equals the slot count, so a returned slot always fits.
        this.requestQueue = new ArrayBlockingQueue<>(this.maxInflightRequest);
        for (int i = 0; i < this.maxInflightRequest; i++) {
            InFlightRequest inflightRequest = new InFlightRequest(
                    this.requestQueue, this.requestStatusMap, this, this.maxRetryNum);
            this.requestQueue.add(inflightRequest);
            this.requestStatusMap.put(inflightRequest, RequestStatus.READY);
        }
        // Must be at least 1, since post takes lastIndex modulo this count.
        this.numMLOpsConnections = builder.numMLOpsConnections;
        logger.info("Creating " + numMLOpsConnections + " async connections to MLOps service");
        for (int i = 0; i < this.numMLOpsConnections; i++) {
            this.clientList.add(Dsl.asyncHttpClient());
        }
    }

    private HttpHeaders buildHeaders(String token) {
        HttpHeaders headers = new DefaultHttpHeaders();
        headers.add(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_HEADER_VALUE);
        // The token is sent as "Token <token>"; the other headers are fixed.
        headers.add(AUTHORIZATION, TOKEN + " " + token);
        headers.add(ACCEPT_HEADER_KEY, ACCEPT_HEADER_VALUE);
        headers.add(ACCEPT_ENCODING_HEADER_KEY, ACCEPT_ENCODING_HEADER_VALUE);
        headers.add(ACCEPT_LANGUAGE_HEADER_KEY, ACCEPT_LANGUAGE_HEADER_VALUE);
        headers.add(USER_AGENT, "MLOps Agent version " + AGENT_VERSION);
        return headers;
    }

    public void post(String url, String payload, String token, DataType dataType,
                     String deploymentId, int featureRowCount, int predictionRowCount,
                     AgentChannel agentChannel, Collection<String> recordIdList) throws DRHttpException {

        // The POST is built once, and retries reuse this same Request, so url, body and headers
        // stay the same on every attempt.
        Request postRequest = new RequestBuilder(HttpConstants.Methods.POST)
                .setUrl(url)
                .setBody(payload)
                .setHeaders(buildHeaders(token))
                .build();
        post(postRequest, dataType, deploymentId, featureRowCount,
                predictionRowCount, agentChannel, recordIdList, 0);
    }

    /**
     * retryAttempts is stored on the slot so its listener can keep counting from it; new posts
     * start at 0.
     */
    public void post(Request postRequest, DataType dataType, String deploymentId,
                     int featureRowCount, int predictionRowCount,
                     AgentChannel agentChannel, Collection<String> recordIdList, int retryAttempts)
            throws DRHttpException {

        // The connection is chosen before a slot is taken, so an index is used up even if the poll
        // then times out.
        this.lastIndex = (this.lastIndex + 1) % numMLOpsConnections;
        AsyncHttpClient client = clientList.get(this.lastIndex);
        // Make async call

        try {
            // A slot is taken before the request is executed. Taking a slot waits at most
            // timeoutMs and then throws DRHttpException.
            InFlightRequest inFlightRequest = this.requestQueue.poll(this.timeoutMs, TimeUnit.MILLISECONDS);
            if (inFlightRequest == null) {
                throw new DRHttpException("Timeout while waiting to dispatch requests");
            }
            // Marked PROCESSING before executeRequest, so waitForInFlightRequests already counts
            // this post.
            requestStatusMap.put(inFlightRequest, RequestStatus.PROCESSING);
            ListenableFuture<Response> listenableFuture = client.executeRequest(postRequest);
            inFlightRequest.setRequest(postRequest)
                    .setListenableFuture(listenableFuture)
                    .setDataType(dataType)
                    .setDeploymentId(deploymentId)
                    .setFeatureRowCount(featureRowCount)
                    .setPredictionCount(predictionRowCount)
                    .setAgentChannel(agentChannel)
                    .setRecordIdList(recordIdList)
                    .setRetryAttempts(retryAttempts);
            // The listener is attached only after every field is set. A listener added to a future
            // that has already completed still runs, so the slot must be complete by this point.
            listenableFuture.addListener(inFlightRequest, executorService);
        } catch (InterruptedException e) {
            logger.error("Failed to process request: " + e.getMessage());
            // Restores the interrupt flag before turning the interruption into DRHttpException.
            Thread.currentThread().interrupt();
            throw new DRHttpException("Interrupted while waiting to dispatch requests");
        }
    }

    /**
     * Waits at most timeoutMs until no request is in flight; false when some still are.
     */
    public boolean waitForInFlightRequests(long timeoutMs) throws InterruptedException {
        long endTimeMs = System.currentTimeMillis() + timeoutMs;
        // Polls every 50 ms and returns true once no slot is PROCESSING. The deadline is checked
        // only while something is outstanding, so with nothing in flight it returns true even for
        // a timeout of 0. With 200 ms it gives up after about four or five sleeps.
        while (requestStatusMap.containsValue(RequestStatus.PROCESSING)) {
            if (System.currentTimeMillis() > endTimeMs) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * retry and httpConcurrentRequest have no defaults and must be set. timeoutMs defaults to -1,
     * which selects the 10000 ms default, and numMLOpsConnections defaults to 1.
     */
    public static class Builder {

        private Integer retry;

        private Integer httpConcurrentRequest;

        private int timeoutMs = -1;

        private Integer numMLOpsConnections = 1;

        public Builder timeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Builder retry(int retry) {
            this.retry = retry;
            return this;
        }

        public Builder httpConcurrentRequest(int httpConcurrentRequest) {
            this.httpConcurrentRequest = httpConcurrentRequest;
            return this;
        }

        public Builder numMLOpsConnections(int numConnections) {
            this.numMLOpsConnections = numConnections;
            return this;
        }

        public MLOpsHttpAsyncClient build() {
            return new MLOpsHttpAsyncClient(this);
        }
    }
}
