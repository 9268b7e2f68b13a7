package com.dorralin.mlops.agent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.stubs.MLOpsServiceStub;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class MLOpsHttpAsyncClientTest {

    @Test
    void postIsResentOnRateLimitAndAckedOnlyOnSuccess() throws Exception {
        MLOpsServiceStub stub = new MLOpsServiceStub(0, "tok", "2.28").start();
        List<String> acked = new CopyOnWriteArrayList<>();
        AgentChannel channel = new AgentChannel("test") {
            @Override
            public void ackRecords(Collection<String> recordIdList) {
                acked.addAll(recordIdList);
            }
        };
        try {
            MLOpsHttpAsyncClient client = new MLOpsHttpAsyncClient.Builder()
                    .retry(2).httpConcurrentRequest(2).timeoutMs(5000).build();
            String url = stub.getUrl() + "/api/v2/deployments/d1/predictionRequests/fromJSON/";
            client.post(url, "{\"data\": []}", "bad", DataType.DEPLOYMENT_STATS, "d1", 1, 1,
                    channel, List.of("x"));
            stub.respondNext(429, 1);
            client.post(url, "{\"data\": [{\"predictions\": 10}]}", "tok", DataType.DEPLOYMENT_STATS,
                    "d1", 1, 1, channel, List.of("r1", "r2"));
            for (int i = 0; i < 100 && acked.size() < 2; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            assertEquals(List.of("r1", "r2"), acked);
            assertEquals(2, stub.received("POST", "/fromJSON/").size());

            // a lasting 429 is resent no more than the retry limit, and nothing is acked
            stub.clearReceived();
            stub.respondNext(429, 10);
            client.post(url, "{\"data\": []}", "tok", DataType.DEPLOYMENT_STATS, "d1", 1, 1,
                    channel, List.of("y"));
            Thread.sleep(1000);
            assertEquals(3, stub.received("POST", "/fromJSON/").size());
            assertEquals(List.of("r1", "r2"), acked);
        } finally {
            stub.stop();
        }
    }

    @Test
    void postThatFindsNoFreeSlotIsNotSent() throws Exception {
        MLOpsServiceStub stub = new MLOpsServiceStub(0, "tok", "2.28").start();
        stub.addHandler("/slow/", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            MLOpsServiceStub.respond(exchange, 202, null);
        });
        AgentChannel channel = new AgentChannel("test") {
            @Override
            public void ackRecords(Collection<String> recordIdList) {
            }
        };
        try {
            MLOpsHttpAsyncClient client = new MLOpsHttpAsyncClient.Builder()
                    .retry(0).httpConcurrentRequest(1).timeoutMs(200).build();
            String url = stub.getUrl() + "/slow/";
            client.post(url, "{}", "tok", DataType.DEPLOYMENT_STATS, "d1", 1, 1, channel, List.of("r1"));
            assertThrows(DRHttpException.class, () -> client.post(url, "{}", "tok",
                    DataType.DEPLOYMENT_STATS, "d1", 1, 1, channel, List.of("r2")));
            Thread.sleep(2500);
            assertEquals(1, stub.received("POST", "/slow/").size());
        } finally {
            stub.stop();
        }
    }
}
