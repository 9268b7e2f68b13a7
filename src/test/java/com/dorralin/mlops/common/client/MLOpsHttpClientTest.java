/*
 * Runs MLOpsClient and MLOpsHttpClient against a local stub service that accepts token "tok" and
 * reports API version 2.28. The client is built with 3 retries and a 5000 ms timeout. The tests
 * cover the version check, the POST body and auth header, the stats upload, error mapping, and how
 * many requests each error status produces.
 */
package com.dorralin.mlops.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.common.exceptions.AuthorizedException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.InvalidContentException;
import com.dorralin.mlops.stubs.MLOpsServiceStub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MLOpsHttpClientTest {
    private MLOpsServiceStub stub;
    private MLOpsHttpClient http;
    private String url;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getUrl then gives the real address.
        stub = new MLOpsServiceStub(0, "tok", "2.28").start();
        http = new MLOpsHttpClient.Builder().retry(3).timeoutInMills(5000).build();
        url = stub.getUrl() + "/api/v2/deployments/d1/predictionRequests/fromJSON/";
    }

    @AfterEach
    void tearDown() {
        stub.stop();
    }

    @Test
    void versionCheckPostAndStatsReachTheService() throws Exception {
        MLOpsClient client = new MLOpsClient(stub.getUrl() + "/", "tok", http) {};
        client.updateDRServerAPIVersion();
        assertEquals("2.28", client.getApiVersion());
        // Version 2.28 meets a 2.28 requirement, and a 2.29 requirement is rejected.
        client.validateAPIVersion("Agent", 2, 28);
        assertThrows(DRCommonException.class, () -> client.validateAPIVersion("Agent", 2, 29));

        assertEquals(202, http.post(url, "{\"data\": [{\"predictions\": 10}]}", "tok").getStatusCode());
        assertEquals("{\"data\": [{\"predictions\": 10}]}", stub.received("POST", "/fromJSON/").get(0).body);
        // The body arrives unchanged, and the token is sent as a Bearer Authorization header.
        assertTrue(stub.received("POST", "/fromJSON/").get(0).headers.get("Authorization").contains("Bearer tok"));

        client.sendStatsToDR("pe1", "{\"uptimeSec\": 1}");
        assertEquals(1, stub.received("PUT", "/predictionEnvironments/pe1/monitoringAgents/stats/").size());
    }

    @Test
    void failedVersionCheckAndPostGiveTheClientsExceptions() {
        // With a token the stub refuses, both the version check and a POST fail, each with its own
        // exception type.
        MLOpsClient client = new MLOpsClient(stub.getUrl(), "bad", http) {};
        DRHttpException e = assertThrows(DRHttpException.class, client::updateDRServerAPIVersion);
        assertTrue(e.getMessage().contains("Failed to get version from server"), e.getMessage());
        assertThrows(AuthorizedException.class, () -> http.post(url, "{}", "bad"));

        // A 502 with no body under /proxy/ makes the version check fail with a non-JSON error, not
        // a parse error.
        stub.addHandler("/proxy/", exchange -> MLOpsServiceStub.respond(exchange, 502, null));
        MLOpsClient behindProxy = new MLOpsClient(stub.getUrl() + "/proxy", "tok", http) {};
        e = assertThrows(DRHttpException.class, behindProxy::updateDRServerAPIVersion);
        assertTrue(e.getMessage().contains("Non-JSON response"), e.getMessage());
    }

    @Test
    void rateLimitIsResentOtherErrorsAreNot() throws Exception {
        // the HTTP library itself resends a 429 or 503 once before HttpRetry sees it
        stub.respondNext(429, 2);
        // Trace: request 1 gets 429 and the library resends it, and request 2 gets 429, which
        // HttpRetry then retries; request 3 gets 202, three requests in all.
        assertEquals(202, http.post(url, "{\"data\": []}", "tok").getStatusCode());
        assertEquals(3, stub.received("POST", "/fromJSON/").size());

        stub.clearReceived();
        // A single 500 becomes an InvalidContentException with no resend, one request.
        stub.respondNext(500, 1);
        assertThrows(InvalidContentException.class, () -> http.post(url, "{}", "tok"));
        stub.respondNext(503, 2);
        // Two 503s use two requests, the library's send and its own resend, and the exception is
        // exactly DRHttpException, not a subclass; together with the 500 that makes three.
        DRHttpException e = assertThrows(DRHttpException.class, () -> http.post(url, "{}", "tok"));
        assertEquals(DRHttpException.class, e.getClass());
        assertEquals(3, stub.received("POST", "/fromJSON/").size());
    }

    @Test
    void streamedBodyIsResentWholeAfterARateLimit() throws Exception {
        String body = "{\"data\": [{\"predictions\": 7}]}";
        // A single 429 leads to two requests.
        stub.respondNext(429, 1);
        assertEquals(202, http.post(url, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "tok")
                .getStatusCode());
        assertEquals(2, stub.received("POST", "/fromJSON/").size());
        // The second request carries the full body, so the stream's content stays available for a
        // resend.
        assertEquals(body, stub.received("POST", "/fromJSON/").get(1).body);
    }
}
