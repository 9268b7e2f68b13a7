/*
 * Sends HTTP requests through a caller-supplied callable and turns the outcome into either a
 * successful MLOpsHttpResponse or a DRHttpException. retry loops over attempts and sorts each
 * response status into success, a fatal exception or a rate-limit wait. Between attempts it
 * sleeps, doubling the wait each time. send makes a single attempt and wraps any exception. All
 * members are static, so the only state is each retry call's local wait time and failure count.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.AuthorizedException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.InvalidContentException;

import java.net.SocketException;
import java.net.URISyntaxException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRetry {
    private static final Logger logger = LoggerFactory.getLogger(HttpRetry.class);

    /** Initial wait time */
    public static final int RETRY_WAIT_MILLS = 1000;
    /**
     * Cap on the backoff sleep; starting from 1000 and doubling, the wait reaches exactly 128000
     * after seven doublings and stays there.
     */
    public static final int MAX_WAIT_MILLS =  128000;


    /** HTTP Retry, retries failed requests up to the limit; HTTP 429 and SocketException are always retried */
    public static MLOpsHttpResponse retry(HttpUriRequest request,
                                          MLOpsClientCallable<MLOpsHttpResponse> callable,
                                          int retry) throws DRHttpException {
        int timeoutMs = RETRY_WAIT_MILLS;
        // Counts only failures caught as exceptions that are not DRHttpException; 429 responses
        // never increment it, so rate limiting is retried with no limit.
        int count = 0;
        String uri = uriOf(request);
        while (true) {
            try {
                MLOpsHttpResponse response = callable.call(request);
                int statusCode = response.getStatusCode();
                if (isStatusOK(statusCode)) {
                    return response;
                } else {
                    String errMsg = "Request to " + uri + " failed with " + statusCode +
                            " content - " + response.getResponseStr();
                    logger.error(errMsg);
                    // A 429 breaks out of the switch and falls through to the wait below; every
                    // other non-2xx status ends the call with an exception.
                    switch (response.getStatusCode()) {
                        case 401:
                        case 403:
                            throw new AuthorizedException(errMsg);
                        case 404:
                        case 422:
                        case 500:
                            throw new InvalidContentException(String.format("Invalid record from " +
                                            "HTTP request (%s) with response (%s)",
                                    uri, response.getResponseStr()));
                        case 429:
                            break;
                        default:
                            throw new DRHttpException(errMsg);
                    }
                }
            } catch (DRHttpException ex) {
                // Exceptions of type DRHttpException, including any thrown by the callable itself,
                // are logged and rethrown at once with no retry.
                logger.error("Http request failed, cause is " + ex.getMessage());
                throw ex;
            } catch (Exception ex) {
                logger.error("Http request failed, cause is " + ex.getMessage());
                count += 1;
                // always retry on SocketException
                if (!(ex instanceof SocketException)) {
                    // With retry = 3, failures one and two sleep and resend and the third throws,
                    // so there are three attempts in all; with retry 0 or less the first failure
                    // throws.
                    if (count >= retry) {
                        throw new DRHttpException(String.format("Failed to send HTTP request (%s) - " +
                                "%s", uri, ex.getMessage()));
                    }
                }
            }
            logger.info("DorraLin MLOps-Agent is resending request " + uri + " in " + timeoutMs / 1000 + " seconds.");
            wait(timeoutMs);
            // The interrupt flag restored by wait ends the loop instead of sleeping again; a flag
            // already set makes Thread.sleep throw immediately, so that case also lands here.
            if (Thread.currentThread().isInterrupted()) {
                throw new DRHttpException(String.format("Interrupted while resending HTTP request (%s)", uri));
            }
            timeoutMs = updateWaitTime(timeoutMs);
        }
    }

    /**
     * Single attempt with no status check: any status, 4xx and 5xx included, is returned to the
     * caller, and any exception, even a DRHttpException subtype, is rewrapped as a plain
     * DRHttpException carrying the URI.
     */
    public static MLOpsHttpResponse send(HttpUriRequest request,
                                         MLOpsClientCallable<MLOpsHttpResponse> callable) throws DRHttpException {
        try {
            return callable.call(request);
        } catch (Exception ex) {
            throw new DRHttpException(String.format("Failed to send HTTP request (%s) - " +
                    "%s", uriOf(request), ex.getMessage()));
        }
    }

    public static boolean isStatusOK(int statusCode) {
        // HTTP 200 through 206
        return statusCode >= 200 && statusCode < 207;
    };

    /** A failed response is resent only when rate limited (429), as in retry. */
    public static boolean shouldRetry(MLOpsHttpResponse response) {
        return response.getStatusCode() == 429;
    }

    /**
     * Used only for messages; falls back to the raw request URI string when it cannot be parsed as
     * a URI.
     */
    private static String uriOf(HttpUriRequest request) {
        try {
            return request.getUri().toString();
        } catch (URISyntaxException e) {
            return request.getRequestUri();
        }
    }

    private static void wait(int timeoutMs) {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException ex) {
            // Restoring the interrupt flag lets the retry loop see the interrupt and stop.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Doubles the wait until it reaches MAX_WAIT_MILLS, giving 1000, 2000, 4000, up to 64000 and
     * then 128000, and returns 128000 on every later call; a shift only happens below the cap, so
     * the value stays small.
     */
    private static int updateWaitTime(int timeoutMs) {
        if (timeoutMs < MAX_WAIT_MILLS) {
            timeoutMs = timeoutMs << 1;
        } else {
            timeoutMs = MAX_WAIT_MILLS;
        }
        return timeoutMs;
    };
}
