package com.dorralin.mlops.common.spooler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The SQS, RabbitMQ and Pub/Sub spoolers against the brokers that .ci/services.sh starts on localhost
 * (ports from MLOPS_TEST_SQS_PORT, MLOPS_TEST_RABBITMQ_PORT and PUBSUB_EMULATOR_HOST). Skipped when a broker is not up.
 */
public class TransportSpoolersTest {

    public static final int SQS_PORT = port("MLOPS_TEST_SQS_PORT", "9324");
    public static final int RABBITMQ_PORT = port("MLOPS_TEST_RABBITMQ_PORT", "5672");
    public static final String PUBSUB_HOST = System.getenv("PUBSUB_EMULATOR_HOST");
    public static final String PUBSUB_PROJECT = "mlops-test";

    private static int port(String env, String defaultPort) {
        String value = System.getenv(env);
        return Integer.parseInt(value == null ? defaultPort : value);
    }

    /** Skips the calling test unless something listens on localhost:port. */
    public static void assumeListening(String what, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
        } catch (Exception e) {
            Assumptions.abort(what + " is not running on localhost:" + port + " (bash .ci/services.sh start)");
        }
    }

    /** Creates an SQS queue on ElasticMQ with the given visibility timeout; the spoolers reach it by its URL. */
    public static String sqsQueue(int visibilityTimeoutSec) {
        assumeListening("ElasticMQ", SQS_PORT);
        // dummy credentials and region for the SDK's default lookup, which the spooler uses; nothing leaves localhost
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretKey", "test");
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
        return AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration("http://localhost:" + SQS_PORT, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test"))).build()
                .createQueue(new CreateQueueRequest("mlops-" + UUID.randomUUID())
                        .addAttributesEntry("VisibilityTimeout", String.valueOf(visibilityTimeoutSec)))
                .getQueueUrl();
    }

    /** Creates a topic and its subscription on the Pub/Sub emulator; returns their common name. */
    public static String pubsubTopic() throws Exception {
        Assumptions.assumeTrue(PUBSUB_HOST != null, "PUBSUB_EMULATOR_HOST is not set");
        assumeListening("Pub/Sub emulator", Integer.parseInt(PUBSUB_HOST.replaceAll(".*:", "")));
        String name = "mlops-" + UUID.randomUUID();
        String base = "http://" + PUBSUB_HOST + "/v1/projects/" + PUBSUB_PROJECT;
        put(base + "/topics/" + name, "{}");
        put(base + "/subscriptions/" + name, "{\"topic\":\"projects/" + PUBSUB_PROJECT + "/topics/" + name + "\"}");
        return name;
    }

    private static void put(String url, String body) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
    }

    private static MappedConfig config(String action, Object... keysAndValues) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SPOOLER_ACTION", action);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.setValue((String) keysAndValues[i], keysAndValues[i + 1], true);
        }
        return config;
    }

    private static List<String> texts(List<Record> records) {
        return records.stream().map(Record::getMetricString).sorted().collect(Collectors.toList());
    }

    private static List<String> ids(List<Record> records) {
        return records.stream().map(Record::getId).collect(Collectors.toList());
    }

    /** Dequeues until `count` records came or `millis` passed. */
    private static List<Record> dequeue(RecordSpooler consumer, int count, long millis) throws Exception {
        List<Record> got = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (got.size() < count && System.currentTimeMillis() < end) {
            got.addAll(consumer.dequeueWithRetry());
        }
        return got;
    }

    /**
     * Producer and consumer through the factory: three records go across, two are acked and one is nacked; only
     * the nacked one comes back within `redeliveryMillis`, and once it is acked none of them comes again.
     */
    private static void roundTrip(SpoolerType type, long redeliveryMillis, Object... keysAndValues) throws Exception {
        List<Record> sent = IntStream.range(0, 4).mapToObj(i -> new Record.Builder().setDeploymentId("d1")
                .setData(("{\"n\":" + i + "}").getBytes()).setDataType(DataType.PREDICTIONS_DATA)
                .setDataFormat(DataFormat.JSON).build()).collect(Collectors.toList());
        RecordSpooler producer = RecordSpoolerFactory.create(config("ENQUEUE", keysAndValues), type);
        RecordSpooler consumer = RecordSpoolerFactory.create(config("DEQUEUE", keysAndValues), type);
        producer.open();
        consumer.open();
        try {
            assertEquals(3, producer.enqueueWithRetry(sent.subList(0, 3)));
            List<Record> got = dequeue(consumer, 3, 10000);
            assertEquals(texts(sent.subList(0, 3)), texts(got));

            consumer.ackRecordsWithRetry(ids(got.subList(0, 2)));
            consumer.nackRecordsWithRetry(ids(got.subList(2, 3)));
            List<Record> again = dequeue(consumer, 1, redeliveryMillis);
            assertEquals(texts(got.subList(2, 3)), texts(again));
            consumer.ackRecordsWithRetry(ids(again));
            // past the redelivery time only a new record comes: the acked ones stay gone
            Thread.sleep(redeliveryMillis);
            producer.enqueueWithRetry(sent.subList(3, 4));
            assertEquals(texts(sent.subList(3, 4)), texts(dequeue(consumer, 1, 10000)));
        } finally {
            producer.close();
            consumer.close();
        }
    }

    // T1
    @Test
    void sqsSpoolerCarriesRecordsThroughElasticMQ() throws Exception {
        roundTrip(SpoolerType.SQS, 2500, "MLOPS_SQS_QUEUE_URL", sqsQueue(1));
    }

    // T2
    @Test
    void rabbitMQSpoolerCarriesRecordsThroughTheBroker() throws Exception {
        assumeListening("RabbitMQ", RABBITMQ_PORT);
        roundTrip(SpoolerType.RABBITMQ, 1000, "MLOPS_RABBITMQ_QUEUE_URL", "amqp://guest:guest@localhost:" + RABBITMQ_PORT,
                "MLOPS_RABBITMQ_QUEUE_NAME", "mlops-" + UUID.randomUUID());
    }

    // T3
    @Test
    void pubSubSpoolerCarriesRecordsThroughTheEmulator() throws Exception {
        String name = pubsubTopic();
        roundTrip(SpoolerType.PUBSUB, 4000, "MLOPS_PUBSUB_PROJECT_ID", PUBSUB_PROJECT, "MLOPS_PUBSUB_TOPIC_NAME", name,
                "MLOPS_PUBSUB_SUBSCRIPTION_NAME", name, "MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE", 1000);
    }

    @Test
    void openFailsWithoutAQueueAndHidesTheBrokerPassword() throws Exception {
        DRCommonException e = assertThrows(DRCommonException.class,
                () -> RecordSpoolerFactory.create(config("DEQUEUE"), SpoolerType.SQS).open());
        assertTrue(e.getMessage().contains("MLOPS_SQS_QUEUE_URL"), e.getMessage());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RecordSpooler rabbit = RecordSpoolerFactory.create(config("DEQUEUE", "MLOPS_RABBITMQ_QUEUE_URL",
                "amqp://user:s3cret@localhost:" + closedPort, "MLOPS_RABBITMQ_QUEUE_NAME", "q"), SpoolerType.RABBITMQ);
        e = assertThrows(DRCommonException.class, rabbit::open);
        assertTrue(e.getMessage().contains("amqp://***@localhost:" + closedPort), e.getMessage());
        assertFalse(e.getMessage().contains("s3cret"), e.getMessage());
    }

    @Test
    void pubSubOpenNamesAMissingTopicOrSubscription() throws Exception {
        String name = pubsubTopic();
        DRCommonException e = assertThrows(DRCommonException.class, () -> RecordSpoolerFactory.create(config("ENQUEUE",
                "MLOPS_PUBSUB_PROJECT_ID", PUBSUB_PROJECT, "MLOPS_PUBSUB_TOPIC_NAME", "no-such-topic",
                "MLOPS_PUBSUB_SUBSCRIPTION_NAME", name), SpoolerType.PUBSUB).open());
        assertTrue(e.getMessage().contains("Failed to find PubSub spooler topic: 'no-such-topic'"), e.getMessage());
        e = assertThrows(DRCommonException.class, () -> RecordSpoolerFactory.create(config("DEQUEUE",
                "MLOPS_PUBSUB_PROJECT_ID", PUBSUB_PROJECT, "MLOPS_PUBSUB_TOPIC_NAME", name,
                "MLOPS_PUBSUB_SUBSCRIPTION_NAME", "no-such-subscription"), SpoolerType.PUBSUB).open());
        assertTrue(e.getMessage().contains("Cannot find the provided subscription 'no-such-subscription'"), e.getMessage());
    }
}
