/*
 * Spools Record objects through a RabbitMQ queue: open reads and checks the queue URL and name,
 * connects, and declares a durable queue; enqueue publishes each record as persistent UTF-8 JSON;
 * dequeue pulls up to ten messages with automatic acknowledgement and parses them back into
 * records, registering each one as pending. The channel and connection made by open are shared by
 * enqueue and dequeue, so open must succeed before either is called, and close releases both.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQSpooler.class);
    // limit the max records to dequeue per api call
    public static final int RABBITMQ_MAX_RECORDS_TO_DEQUEUE = 10;

    /**
     * 50 * 1024 * 1024 = 52428800 bytes; a WrapperChannel built on this spooler takes its default
     * of 52428800 / 1024 = 51200 feature rows per message from this value.
     */
    private static final int RABBITMQ_MESSAGE_SIZE_LIMIT_IN_BYTE = 50 * 1024 * 1024;
    private Channel channel;
    private String queueName;
    private String queueUrl;
    private Connection connection;

    public RabbitMQSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.RABBITMQ;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("MLOPS_RABBITMQ_QUEUE_URL");
        requiredKeys.add("MLOPS_RABBITMQ_QUEUE_NAME");
        return requiredKeys;
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<>();
        return optionalKeys;
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        // Keys reported as missing are named together in one message; the checks below also reject
        // a URL or name that is null or empty.
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException(
                "Missing required configuration for: " + missingKeys.toString());
        }
        // These fields are filled only here, so open depends on verifyConfig having run before it
        // connects.
        queueUrl = config.getStringValue("MLOPS_RABBITMQ_QUEUE_URL");
        queueName = config.getStringValue("MLOPS_RABBITMQ_QUEUE_NAME");
        if (queueUrl == null || queueUrl.isEmpty()) {
            throw new DRCommonException("Missing queueUrl for RabbitMQ channel");
        }
        if (queueName == null || queueName.isEmpty()) {
            throw new DRCommonException("Missing queueName for RabbitMQ channel");
        }
    }

    /**
     * Get the size limit of one message
     *
     * @return size limit of one message
     */
    @Override
    public int getMessageByteSizeLimit() {
        return RABBITMQ_MESSAGE_SIZE_LIMIT_IN_BYTE;
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        List<Record> failedRecordList = new ArrayList<>();
        // Records that fail to serialize are logged and skipped: they are left out of the returned
        // count and are never put into failedRecordList.
        int failedConvertToJson = 0;
        Iterator<Record> iterator = records.iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            String message;
            try {
                message = record.toJson();
            } catch (DRCommonException e) {
                logger.error(String.format("Failed to serialize data record, cause is %s",
                    e.getMessage()
                ));
                failedConvertToJson += 1;
                continue;
            }

            try {
                logger.debug("Sending message: size " + message.getBytes().length);

                // An empty exchange name publishes through the default exchange, which routes by
                // queue name; PERSISTENT_TEXT_PLAIN asks the broker to store the message on disk
                // in the durable queue.
                channel.basicPublish("",
                    queueName,
                    MessageProperties.PERSISTENT_TEXT_PLAIN,
                    message.getBytes("UTF-8")
                );

            } catch (Exception e) {
                String error = "Failed to send messages to RabbitMQ queue, Error: " + e.getMessage();
                logger.error(error);
                // On the first publish failure the current record and every record not yet visited
                // go into the exception, so a caller can retry just those. For example, with five
                // records and a failure on the third, the exception carries the third, fourth and
                // fifth.
                failedRecordList.add(record);
                iterator.forEachRemaining(failedRecordList::add);
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }
        // For example, 10 records with 2 serialization failures and no publish error return 8.
        return records.size() - failedConvertToJson;
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<>();
        int maxRecNum = RABBITMQ_MAX_RECORDS_TO_DEQUEUE;
        // With autoAck the broker removes each message as soon as it is delivered, which is why
        // each parsed record is registered as pending below.
        boolean autoAck = true;

        for (int i = 0; i < maxRecNum; i++) {
            GetResponse response;

            try {
                response = channel.basicGet(queueName, autoAck);
            } catch (Exception e) {
                String error = "Failed to receive messages from RabbitMQ queue, Error: " + e.getMessage();
                logger.error(error);
                // A receive failure passes the records already collected in this call inside the
                // exception.
                throw new DRQueueException(error, records);
            }

            // basicGet returns null when the queue is empty, which ends the loop early, so getting
            // fewer than ten records is normal.
            if (response == null) {
                logger.debug("Got no message from the queue");
                break;
            }

            response.getProps();
            byte[] body = response.getBody();
            response.getEnvelope().getDeliveryTag();

            String jsonStr = new String(body, StandardCharsets.UTF_8);
            logger.debug("Got a message from queue, size: " + body.length);
            logger.debug("msgJson: " + jsonStr);
            try {
                Record record = Record.fromJson(jsonStr);
                records.add(record);
                // The broker already dropped the message (autoAck): keep the record so that a nack enqueues it again.
                addPendingRecord(record.getId(), record);
            } catch (DRCommonException e) {
                logger.error("Failed to de-serialized dequeued record: " + e.getMessage());
                // A message that cannot be parsed has already been acknowledged, so it is only
                // logged and is neither returned nor kept as pending.
                continue;
            }
        }
        return records;
    }

    @Override
    public void open() throws DRCommonException {
        // This must run first because it fills queueUrl and queueName.
        verifyConfig();
        ConnectionFactory factory = new ConnectionFactory();
        try {
            logger.info("Connecting to " + maskedUrl(queueUrl) + " with queueName '" + queueName + "'");
            factory.setUri(queueUrl);
            connection = factory.newConnection();
            channel = connection.createChannel();
            // Declares the queue durable, non-exclusive and not auto-deleted; declaring a queue
            // that already exists with the same settings succeeds, so open also works against a
            // queue created earlier.
            channel.queueDeclare(queueName, true, false, false, null);
            channel.basicQos(1);
        } catch (IOException | TimeoutException | URISyntaxException | NoSuchAlgorithmException | KeyManagementException e) {
            // This leaves out a trailing " null" when the exception carries no message.
            String exceptionError = e.getMessage() != null ? " " + e.getMessage() : "";
            String error = "Error initializing RabbitMQ Spooler with queueUrl '" + maskedUrl(queueUrl)
                + "' and queueName '" + queueName + "'." + exceptionError;
            logger.error(error);
            logger.debug("\nDetails: " + Arrays.toString(e.getStackTrace()));
            throw new DRCommonException(error);
        }
        logger.info("Connection to " + maskedUrl(queueUrl) + " with queueName '" + queueName + "' successful");
    }

    @Override
    public void close() {
        try {
            // The inner finally closes the connection even when closing the channel throws; the
            // outer catches log either failure instead of passing it on.
            try {
                if (channel != null && channel.isOpen()) {
                    logger.info("Closing channel for queue: '" + queueName + ";");
                    channel.close();
                    // Nulling the fields together with the null and isOpen checks makes a second
                    // close do nothing.
                    channel = null;
                }
            } finally {
                if (connection != null && connection.isOpen()) {
                    logger.info("Closing connection to: '" + maskedUrl(queueUrl) + ";");
                    connection.close();
                    connection = null;
                }
            }
        } catch (TimeoutException e) {
            logger.warn("RabbitMQ connection closed with timeout error: " + e.getMessage());
        } catch (IOException e) {
            logger.warn("RabbitMQ connection closed with error: " + e.getMessage());
        }
    }

    @Override
    public boolean needsRetry() {
        // Reports that failed enqueues to this spooler should be retried.
        return true;
    }

    // hide credentials embedded in the queue url before it is logged
    private static String maskedUrl(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("//[^/@]*@", "//***@");
    }
}
