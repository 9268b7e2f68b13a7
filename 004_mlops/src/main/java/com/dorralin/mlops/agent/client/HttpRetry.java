/*
 * Resends one prepared request through an AgentClientCallable, classifying each outcome by status
 * code or exception type. A success returns at once, and 401/403, 404/422/500 or any other
 * unlisted status throws. A 429 or a counted failure falls through to a shared back-off step that
 * sleeps, checks for interruption and doubles the wait. send is a single unchecked attempt for
 * callers that handle status themselves.
 */
package com.dorralin.mlops.agent.client;

import com.dorralin.mlops.common.exceptions.AuthorizedException;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.InvalidContentException;

import java.net.SocketException;

import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRetry {
  private static final Logger logger = LoggerFactory.getLogger(HttpRetry.class);

  /**
   * Waits start at 1 s and double after each resend up to the cap: 1, 2, 4, …, 64, 128, 128
   * seconds.
   */
  public static final int RETRY_WAIT_MILLS = 1000;
  public static final int MAX_WAIT_MILLS = 128000;

  /**
   * Sends until a status from 200 to 206 comes back. A 429 response and a SocketException never
   * count toward retry and are resent indefinitely. Other failures (not DRAgentException or
   * DRHttpException) stop once attempts reach retry, so retry 0 or 1 allows a single attempt.
   */
  public static AgentHttpResponse retry(
      HttpUriRequest request, AgentClientCallable<AgentHttpResponse> callable, int retry)
      throws DRAgentException, DRHttpException {
    int timeoutMs = RETRY_WAIT_MILLS;
    int attempts = 0;
    String uri = request.getURI().toString();
    while (true) {
      try {
        AgentHttpResponse response = callable.call(request);
        int statusCode = response.getStatusCode();
        if (isStatusOK(statusCode)) {
          return response;
        }

        String errMsg =
            "Request to "
                + uri
                + " failed with "
                + statusCode
                + " content - "
                + response.getResponseStr();
        logger.error(errMsg);

        // Any status outside 200–206 that is not listed here, e.g. 302 or 503, ends the loop with
        // DRAgentException.
        switch (response.getStatusCode()) {
          case 401:
          case 403:
            throw new AuthorizedException(errMsg);
          case 404:
          case 422:
          case 500:
            throw new InvalidContentException(
                String.format(
                    "Invalid record from HTTP request (%s) with response (%s)",
                    uri, response.getResponseStr()));
          case 429:
            // Rate-limited: wait and resend the request
            break;
          default:
            throw new DRAgentException(errMsg);
        }
      } catch (DRAgentException | DRHttpException e) {
        logger.error("Http request failed, cause is " + e.getMessage());
        throw e;
      } catch (Exception e) {
        logger.error("Http request failed, cause is " + e.getMessage());
        attempts++;
        // Only non-socket failures are checked against the limit; a SocketException increments
        // attempts but never stops the loop.
        if (!(e instanceof SocketException)) {
          if (attempts >= retry) {
            throw new DRAgentException(
                String.format("Failed to send HTTP request (%s) - %s", uri, e.getMessage()));
          }
        }
      }

      logger.info(
          "DorraLin MLOps-Agent is resending request "
              + uri
              + " in "
              + timeoutMs / 1000
              + " seconds.");
      // wait restores the interrupt flag instead of throwing, so this check turns an interrupted
      // sleep into DRAgentException rather than looping on.
      wait(timeoutMs);
      if (Thread.currentThread().isInterrupted()) {
        throw new DRAgentException(
            String.format("Interrupted while resending HTTP request (%s)", uri));
      }
      timeoutMs = updateWaitTime(timeoutMs);
    }
  }

  public static AgentHttpResponse send(
          HttpUriRequest request, AgentClientCallable<AgentHttpResponse> callable)
          throws DRAgentException {
    try {
      return callable.call(request);
    } catch (Exception e) {
      throw new DRAgentException(
              String.format("Failed to send HTTP request (%s) - %s", request.getURI(), e.getMessage()));
    }
  }

  private static boolean isStatusOK(int statusCode) {
    // Accepts 200 through 206 inclusive; 207 and above are failures.
    return statusCode >= 200 && statusCode < 207;
  }

  private static void wait(int timeoutMs) {
    try {
      Thread.sleep(timeoutMs);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static int updateWaitTime(int timeoutMs) {
    // Starting from 1000, doubling lands exactly on the cap: 64000 < 128000 gives 128000, and
    // 128000 is not below the cap, so it stays there.
    return timeoutMs < MAX_WAIT_MILLS ? (timeoutMs << 1) : MAX_WAIT_MILLS;
  }
}
