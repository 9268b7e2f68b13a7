/*
 * Carries records through one durable RabbitMQ queue as JSON text, under the RecordSpooler
 * contract. open checks the config through verifyConfig and then builds the single connection and
 * channel that enqueue and dequeue share, so open must run before either of them, and close
 * releases both. enqueue publishes each record as a persistent message and counts the ones that
 * fail. dequeue polls up to ten messages and stops at the first empty poll.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.Config;
import com.dorralin.mlops.common.enums.OutputType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQSpooler.class);

    /**
     * This is the most messages one dequeue call pulls. Fewer come back when the queue runs empty
     * sooner or a read fails.
     */
    public static final int RABBITMQ_MAX_RECORDS_TO_DEQUEUE =  10;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, reported through getMessageByteSizeLimit. Nothing in
     * this class compares outgoing messages against it.
     */
    private static final int RABBITMQ_MESSAGE_SIZE_LIMIT_IN_BYTE = 50 * 1024 * 1024; // 50MB

    /**
     * Filled by verifyConfig and null until it runs.
     */
    private String queueUrl;
    private String queueName;
    /**
     * Created in open; close checks each for null, so it can run even when open did not finish.
     */
    private Connection connection;
    private Channel channel;

    public RabbitMQSpooler(Config config) {
        super(config);
    }

    @Override
    public OutputType getType() {
        return OutputType.RABBITMQ;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<String>();

        requiredKeys.add("MLOPS_RABBITMQ_URL");
        requiredKeys.add("MLOPS_RABBITMQ_QUEUE_NAME");

        return requiredKeys;
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<String>();

        return optionalKeys;
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys.toString());
        }

        queueUrl = config.getStringValue("MLOPS_RABBITMQ_URL");
        queueName = config.getStringValue("MLOPS_RABBITMQ_QUEUE_NAME");

        // Having the key is not enough: a null or empty value is also rejected, each with its own
        // message.
        if (queueUrl == null || queueUrl.isEmpty()) {
            throw new DRCommonException("Missing queueUrl for RabbitMQ channel");
        }

        if (queueName == null || queueName.isEmpty()) {
            throw new DRCommonException("Missing queueName for RabbitMQ channel");
        }
    }

    @Override
    public int getMessageByteSizeLimit() {
        return RABBITMQ_MESSAGE_SIZE_LIMIT_IN_BYTE;
    }

    @Override
    public int enqueue(Collection<Record> records) {
        // Counts records that failed to serialize or to publish. A record is counted at most once,
        // because a serialization failure skips the publish.
        int badRecords = 0;
        for (Record r : records) {
            String message;
            try {
                message = r.toJson();
            } catch (DRCommonException e) {
                logger.error(String.format("Failed to serialize data record, cause is %s", e.getMessage()));
                badRecords++;
                continue;
            }

            try {
                logger.debug("Sending message: size " + message.getBytes().length);
                // An empty exchange name selects AMQP's default exchange, which routes by queue
                // name. PERSISTENT_TEXT_PLAIN marks the message persistent with a text/plain
                // content type.
                channel.basicPublish("", this.queueName, MessageProperties.PERSISTENT_TEXT_PLAIN, message.getBytes("UTF-8"));
            } catch (IOException e) {
                logger.error(String.format("Failed to send messages to RabbitMQ queue, cause is %s", e.getMessage()));
                badRecords++;
            }
        }

        // For example, 5 records where one fails toJson and one fails basicPublish give 5 - 2 = 3.
        return records.size() - badRecords;
    }

    @Override
    public Collection<Record> dequeue() {
        Collection<Record> records = new ArrayList<>();
        try {
            int maxRecNum = RABBITMQ_MAX_RECORDS_TO_DEQUEUE;
            for (int i = 0; i < maxRecNum; i++) {
                // With auto-acknowledge the broker treats each message as delivered as soon as
                // basicGet returns, which is before Record.fromJson parses it.
                boolean autoAck = true;
                GetResponse response = channel.basicGet(queueName, autoAck);
                // basicGet returns null when the queue holds no message, which ends the batch
                // early.
                if (response == null) {
                    logger.debug("Got no message from the queue");
                    return records;
                } else {
                    AMQP.BasicProperties props = response.getProps();
                    byte[] body = response.getBody();
                    long deliveryTag = response.getEnvelope().getDeliveryTag();
                    String jsonStr = new String(body, StandardCharsets.UTF_8);

                    logger.debug("Got a message from queue, size: " + body.length);
                    logger.debug("msgJson: " + jsonStr);
                    records.add(Record.fromJson(jsonStr));
                }
            }
        } catch (IOException | DRCommonException e) {
            // The first IOException or parse failure ends the loop, and records already parsed are
            // still returned below.
            logger.error(String.format("Failed to receive messages from RabbitMQ queue, cause is %s", e.getMessage()));
        }
        return records;
    }

    @Override
    public void open() throws DRCommonException {
        // This must run first, since it fills queueUrl and queueName, which are used below.
        verifyConfig();

        ConnectionFactory factory = new ConnectionFactory();
        try {
            factory.setUri(queueUrl);
            connection = factory.newConnection();
            channel = connection.createChannel();
            boolean durable = true;
            // Declares the queue as durable, non-exclusive and not auto-deleted, with no
            // arguments. Declaring a queue that already exists with the same settings has no
            // effect.
            channel.queueDeclare(queueName, durable, false, false, null);
            // fairness config: dispatch only one message from rabbitMQ queue at a time.
            channel.basicQos(1);
        } catch (IOException | TimeoutException | URISyntaxException
                | NoSuchAlgorithmException | KeyManagementException e) {
            logger.error(e.getMessage());
            // The checked setup exceptions are all turned into DRCommonException for callers.
            throw new DRCommonException("Error initializing RabbitMQ Spooler: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // The inner finally tries to close the connection even when closing the channel throws.
        // Errors from either close are logged as warnings, so close never throws them.
        try {
            try {
                if (channel != null) {
                    channel.close();
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (TimeoutException e) {
            logger.warn("RabbitMQ connection closed with timeout error: " + e.getMessage());
        } catch (IOException ie) {
            logger.warn("RabbitMQ connection closed with error: " + ie.getMessage());
        }
    }
}
