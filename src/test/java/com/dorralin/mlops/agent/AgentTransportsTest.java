package com.dorralin.mlops.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.spooler.TransportSpoolersTest;
import com.dorralin.mlops.stubs.MLOpsServiceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user's program reports through MLOps into a broker, and the agent, started as a user starts it with the
 * matching channel in its config file, hands the records on to the MLOps service stand-in. The brokers are the
 * ones .ci/services.sh starts; each test is skipped when its broker is not running.
 */
public class AgentTransportsTest {
    private static final String TOKEN = "secret-token";

    @TempDir
    Path dir;

    private MLOpsServiceStub stub;

    @BeforeEach
    void startStub() throws Exception {
        stub = new MLOpsServiceStub(0, TOKEN, "2.28").start();
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    /**
     * Reports deployment stats of 10, 20 and 30 predictions through `channelConfig`, then runs the agent with
     * the YAML channel `channelType` and `details` until the stand-in has all three.
     */
    private void reportAndForward(String channelConfig, String channelType, String details, Map<String, String> env)
            throws Exception {
        MLOps mlops = MLOps.getInstance().setDeploymentId("dep1").setModelId("model1")
                .setChannelConfig(channelConfig).setSyncReporting().init();
        mlops.reportDeploymentStats(10, 1L);
        mlops.reportDeploymentStats(20, 2L);
        mlops.reportDeploymentStats(30, 3L);
        mlops.shutdown();

        Path config = dir.resolve("agent.yaml");
        Files.writeString(config, "mlopsUrl: " + stub.getUrl() + "\napiToken: " + TOKEN + "\nrunOnce: false\n"
                + "agentPendingRecordsTimeoutMs: 200\nchannelConfigs:\n  - type: " + channelType
                + "\n    details:\n      name: broker\n" + details);
        List<String> command = Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Agent.class.getName(), "--config", config.toString());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("agent.log").toFile());
        builder.environment().putAll(env);
        Process agent = builder.start();
        try {
            long end = System.currentTimeMillis() + 60000;
            while (AgentTest.postedNumPredictions(stub).size() < 3 && System.currentTimeMillis() < end && agent.isAlive()) {
                Thread.sleep(100);
            }
        } finally {
            agent.destroyForcibly().waitFor();
        }
        assertEquals(Arrays.asList(10, 20, 30), AgentTest.postedNumPredictions(stub), Files.readString(dir.resolve("agent.log")));
    }

    // T1
    @Test
    void sqsFromLibraryThroughElasticMQToTheAgent() throws Exception {
        String queueUrl = TransportSpoolersTest.sqsQueue(30);
        reportAndForward("spooler_type=SQS;sqs_queue_url=" + queueUrl, "SQS_SPOOL", "      queueUrl: " + queueUrl + "\n",
                Map.of("AWS_ACCESS_KEY_ID", "test", "AWS_SECRET_ACCESS_KEY", "test", "AWS_REGION", "us-east-1",
                        "AWS_EC2_METADATA_DISABLED", "true"));
    }

    // T2
    @Test
    void rabbitMQFromLibraryThroughTheBrokerToTheAgent() throws Exception {
        TransportSpoolersTest.assumeListening("RabbitMQ", TransportSpoolersTest.RABBITMQ_PORT);
        String url = "amqp://guest:guest@localhost:" + TransportSpoolersTest.RABBITMQ_PORT;
        String queue = "mlops-" + UUID.randomUUID();
        reportAndForward("spooler_type=RABBITMQ;rabbitmq_queue_url=" + url + ";rabbitmq_queue_name=" + queue,
                "RABBITMQ_SPOOL", "      queueUrl: " + url + "\n      queueName: " + queue + "\n", Map.of());
    }

    // T3
    @Test
    void pubSubFromLibraryThroughTheEmulatorToTheAgent() throws Exception {
        String name = TransportSpoolersTest.pubsubTopic();
        String project = TransportSpoolersTest.PUBSUB_PROJECT;
        reportAndForward("spooler_type=PUBSUB;pubsub_project_id=" + project + ";pubsub_topic_name=" + name
                + ";pubsub_subscription_name=" + name, "PUBSUB_SPOOL", "      projectId: " + project
                + "\n      topicName: " + name + "\n      subscriptionName: " + name + "\n", Map.of());
    }
}
