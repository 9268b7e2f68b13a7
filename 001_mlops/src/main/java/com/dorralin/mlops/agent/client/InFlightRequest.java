/*
 * Reusable slot for one asynchronous HTTP post. The client takes it from a shared queue and runs
 * it as the listener of the request's future. When it runs, it reads the response. On a status
 * HttpRetry calls OK, it adds the feature row count to the agent stats and acks the posted record
 * ids on the channel. On a retryable failure it resubmits the same Request through the client. In
 * each handled case it then clears its per-request state, returns itself to the queue and marks
 * itself READY in the status map it shares with the client.
 */
package com.dorralin.mlops.agent.client;

import com.dorralin.mlops.agent.AgentStats;
import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.common.client.HttpRetry;
import com.dorralin.mlops.common.client.MLOpsHttpResponse;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRHttpException;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;

import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Request;
import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable class to handle async request
 */
public class InFlightRequest implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(InFlightRequest.class);

    private final MLOpsHttpAsyncClient client;
    private final int maxRetryNum;
    private int retryAttempts;

    private Request request;
    private ListenableFuture<Response> listenableFuture;
    private DataType dataType;
    private String deploymentId;
    /**
     * Shared with the client and every other slot; PROCESSING here means the slot is taken.
     */
    private final Map<InFlightRequest, MLOpsHttpAsyncClient.RequestStatus> requestStatusMap;
    private final BlockingQueue<InFlightRequest> requestQueue;
    private AgentStats agentStats;

    /**
     * Counts kept for logging and stats; only featureRowCount is added to AgentStats.
     */
    private int featureRowCount;
    private int predictionCount;

    private AgentChannel channel;
    private Collection<String> recordIds;

    public InFlightRequest(BlockingQueue<InFlightRequest> requestQueue,
                           Map<InFlightRequest, MLOpsHttpAsyncClient.RequestStatus> requestStatusMap,
                           MLOpsHttpAsyncClient client, int maxRetryNum) {
        this.agentStats = AgentStats.getInstance();
        this.requestStatusMap = requestStatusMap;
        this.requestQueue = requestQueue;
        this.client = client;
        this.maxRetryNum = maxRetryNum;
        this.retryAttempts = 0;
        this.featureRowCount = 0;
        this.predictionCount = 0;
    }

    @Override
    public void run() {
        try {
            // The executor runs this listener once the future has completed, so get does not wait.
            // A failed request surfaces here as ExecutionException.
            Response response = this.listenableFuture.get();
            logger.debug("Async post request " + this.request.getUrl() + " completed : " + response.getStatusCode());
            if (HttpRetry.isStatusOK(response.getStatusCode())) {
                logger.debug("Successfully posted " + this.featureRowCount + " rows and " + this.predictionCount + " predictions");
                agentStats.increaseCounter(this.deploymentId, dataType, this.featureRowCount);
                // Once data is successfully sent, ack records
                channel.ackRecords(recordIds);
            } else {
                // A non-OK response is wrapped so HttpRetry can decide from its status and body
                // whether to try again. If no retry happens, the records stay unacked.
                MLOpsHttpResponse mlOpsHttpResponse = new MLOpsHttpResponse(response.getStatusCode(), response.getResponseBody());
                // The post-increment allows exactly maxRetryNum retries. With 2, retries happen at
                // attempts 0 and 1 and the third failure stops. The retry reuses the built Request
                // through another pooled slot, which takes over the attempt count.
                if (HttpRetry.shouldRetry(mlOpsHttpResponse) && this.retryAttempts++ < this.maxRetryNum) {
                    // During this call the slot is still PROCESSING and outside the queue, so the
                    // retry needs another free slot. If none frees up within the client's timeout,
                    // DRHttpException is thrown and caught below, and the records stay unacked.
                    client.post(request, this.dataType, this.deploymentId, this.featureRowCount,
                            this.predictionCount, this.channel, this.recordIds, this.retryAttempts);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Interrupted exception:  " + e.getMessage());
        } catch (DRHttpException e) {
            logger.error("Request cannot be processed: " +  e.getMessage());
        }
        // Reached after success, after failure and after each caught exception alike, so in all
        // those cases the slot goes back to the pool.
        resetAndAddToQueue();
    }

    /**
     * Clears the per-request fields before re-queueing. channel and recordIds stay set and are
     * overwritten by the next post that fills this slot.
     */
    private void resetAndAddToQueue() {
        this.featureRowCount = 0;
        this.predictionCount = 0;
        this.retryAttempts = 0;
        this.request = null;
        this.listenableFuture = null;
        this.dataType = null;
        this.deploymentId = null;
        // Queued first and marked READY second; the client marks the slot PROCESSING again as soon
        // as it polls it.
        this.requestQueue.add(this);
        this.requestStatusMap.put(this, MLOpsHttpAsyncClient.RequestStatus.READY);
    }

    /**
     * Each setter returns this so the client can fill a slot in one chain.
     */
    public InFlightRequest setRequest(Request request) {
        this.request = request;
        return this;
    }

    public InFlightRequest setListenableFuture(ListenableFuture<Response> listenableFuture) {
        this.listenableFuture = listenableFuture;
        return this;
    }

    public InFlightRequest setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public InFlightRequest setDataType(DataType dataType) {
        this.dataType = dataType;
        return this;
    }

    public InFlightRequest setFeatureRowCount(int featureRowCount) {
        this.featureRowCount = featureRowCount;
        return this;
    }

    public InFlightRequest setAgentChannel(AgentChannel channel) {
        this.channel = channel;
        return this;
    }

    public InFlightRequest setRecordIdList(Collection<String> recordIds) {
        this.recordIds = recordIds;
        return this;
    }

    public InFlightRequest setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
        return this;
    }

    public InFlightRequest setPredictionCount(int predictionCount) {
        this.predictionCount = predictionCount;
        return this;
    }
}
