/*
 * Checks HttpRetry's static helpers: the range of OK statuses, which responses are retried, the
 * retry loop's count when every attempt throws, and send's single attempt.
 */
package com.dorralin.mlops.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.common.exceptions.DRHttpException;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.junit.jupiter.api.Test;

class HttpRetryTest {

    @Test
    void okStatusesAndRetriableResponses() {
        // OK takes in 200 through 206 and leaves out 199 and 207.
        assertTrue(HttpRetry.isStatusOK(200));
        assertTrue(HttpRetry.isStatusOK(206));
        assertFalse(HttpRetry.isStatusOK(207));
        assertFalse(HttpRetry.isStatusOK(199));
        // Of these three codes only 429 is retried; 500 and 401 are not.
        assertTrue(HttpRetry.shouldRetry(new MLOpsHttpResponse(429, "")));
        assertFalse(HttpRetry.shouldRetry(new MLOpsHttpResponse(500, "")));
        assertFalse(HttpRetry.shouldRetry(new MLOpsHttpResponse(401, "")));
    }

    @Test
    void failuresWithoutResponseCountAgainstTheRetryLimit() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Each attempt throws before any response exists; with a limit of 2 there are exactly two
        // attempts, then a DRHttpException whose message names the URL.
        DRHttpException e = assertThrows(DRHttpException.class, () -> HttpRetry.retry(
                new HttpPost("http://localhost:1/x/"),
                request -> {
                    calls.incrementAndGet();
                    throw new IllegalStateException("boom");
                },
                2));
        assertEquals(2, calls.get());
        assertTrue(e.getMessage().contains("http://localhost:1/x/"), e.getMessage());

        // send makes one attempt and hands back an error status unchecked
        assertEquals(503, HttpRetry.send(new HttpPost("http://localhost:1/x/"),
                request -> new MLOpsHttpResponse(503, "down")).getStatusCode());
    }
}
