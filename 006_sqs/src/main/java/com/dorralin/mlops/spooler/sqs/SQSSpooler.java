/*
 * Moves records through an Amazon SQS queue as JSON messages. open must run before anything else:
 * it validates config, builds the client, resolves the queue URL from the name when no URL was
 * given, ensures a visibility timeout and marks the queue FIFO when its URL ends in .fifo. enqueue
 * converts records to JSON and sends them in batches of up to ten, mapping failed entries back to
 * records through UUID entry ids. dequeue parses received messages; when enableDequeueAckRecord is
 * set they stay in recordsPendingAck until ackRecords deletes them, otherwise they are deleted on
 * receipt. close releases the client.
 */
package com.dorralin.mlops.spooler.sqs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for communicating data to writer via an SQS queue (standard or FIFO).
 *
 */
public class SQSSpooler extends RecordSpooler {

    private static final Logger logger = LoggerFactory.getLogger(SQSSpooler.class);

    private static final String FIFO_SUFFIX = ".fifo";
    /**
     * Message group for FIFO sends when MLOPS_DEPLOYMENT_ID is not configured; every message from
     * one spooler shares a single group, so SQS delivers them in send order.
     */
    private static final String DEFAULT_MESSAGE_GROUP_ID = "MLOpsAgentGroup";

    // Based on SQS doc, the max batch number is 10. If the limit is increased,
    // this value should be changed.
    private static final int MAX_BATCH_NUMBER = 10;
    /**
     * Seconds; applied by updateVisibilityTimeout only when the queue reports no VisibilityTimeout
     * attribute.
     */
    private static final int DEFAULT_VISIBILITY_TIMEOUT_IN_SECOND = 120;
    /**
     * Chunk size for deleteMessageBatch; 23 messages are deleted as batches of 10, 10 and 3.
     */
    private static final int DEFAULT_BATCH_NUM = 10;

    // Max size for a message is 256k
    private static final int SQS_MESSAGE_SIZE_LIMIT_IN_BYTES = 256000;

    /**
     * The only format verifyConfig accepts; any other configured MLOPS_SPOOLER_DATA_FORMAT raises
     * an exception.
     */
    private static final String DEFAULT_SPOOLER_DATA_FORMAT = "JSON";

    /**
     * Created in open and set to null by close; every SQS call below assumes open has run.
     */
    private AmazonSQS sqsClient;
    private String queueName;
    /**
     * Either configured directly or resolved from queueName in open; a configured URL takes
     * precedence and the name is then not looked up.
     */
    private String queueUrl;
    /**
     * Derived in open from the URL suffix and read when building each send entry.
     */
    private SQSQueueType queueType;
    /**
     * Taken from MLOPS_DEPLOYMENT_ID, falling back to DEFAULT_MESSAGE_GROUP_ID; only attached to
     * sends on FIFO queues.
     */
    private String messageGroupId;
    private int visibilityTimeout;

    public SQSSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.SQS;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        // SQS doesn't need any required config keys.
        return new ArrayList<>();
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        // SQS takes either queue name or queue url
        ArrayList<String> optionalKeys = new ArrayList<>();
        optionalKeys.add("MLOPS_SQS_QUEUE_NAME");
        optionalKeys.add("MLOPS_SQS_QUEUE_URL");
        optionalKeys.add("MLOPS_SQS_VISIBILITY_TIMEOUT");
        return optionalKeys;
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        // check there are no missing keys
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys);
        }

        // An empty string marks an absent key, so the emptiness checks below can test both queue
        // settings the same way.
        queueName = config.getValueWithDefault("MLOPS_SQS_QUEUE_NAME", "");
        queueUrl = config.getValueWithDefault("MLOPS_SQS_QUEUE_URL", "");
        visibilityTimeout = config.getValueWithDefault("MLOPS_SQS_VISIBILITY_TIMEOUT",
                DEFAULT_VISIBILITY_TIMEOUT_IN_SECOND);

        // Check data format. At this time, we only support data in JSON format.
        DataFormat dataFormat = DataFormat.fromString(
                config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));
        if (dataFormat != DataFormat.JSON) {
            throw new DRCommonException("Data Format: '" + dataFormat.toString()
                    + "' is not supported for the SQS spooler");
        }

        // check there is a queue value
        if (queueName.isEmpty() && queueUrl.isEmpty()) {
            throw new DRCommonException("Must configure either MLOPS_SQS_QUEUE_NAME or MLOPS_SQS_QUEUE_URL");
        }

        // Only a supplied URL is format-checked; a queue name is only checked later, when open
        // looks it up.
        if (!queueUrl.isEmpty()) {
            MappedConfig.validateUrl(queueUrl);
        }

        // Rejects negative values; zero is accepted.
        if (visibilityTimeout < 0) {
            throw new DRCommonException(
                    "Visibility timeout should be > 0; current value: " + visibilityTimeout);
        }
    }

    /**
     * initialize amazon sqs client via aws default credentials provider, then get the
     * queue url by queue name if queue url is not provided.
     */
    @Override
    public void open() throws DRCommonException {
        // Runs verifyConfig first so the fields read below hold configured values before the
        // client is built.
        verifyConfig();

        try {
            // Uses the SDK's default region and credential lookup; any builder failure is rethrown
            // as a DRCommonException.
            sqsClient = AmazonSQSClientBuilder.standard().build();
        } catch (Exception e) {
            String error = "Failed to create AWS SQS client. Error: " + e.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }

        // Name lookup only happens when no URL was configured, so the URL is set before the steps
        // below, which all address the queue by URL.
        if (queueUrl == null || queueUrl.isEmpty()) {
            logger.debug("Looking up SQS queue name: '" + queueName + "'");
            try {
                queueUrl = sqsClient.getQueueUrl(queueName).getQueueUrl();
                logger.info("SQS configured with queue name " + queueName);
            } catch (Exception e) {
                String error = "Failed to find queue url for queueName '"
                        + queueName + "'. Error: " + e.getMessage();
                logger.error(error);
                throw new DRCommonException(error);
            }
        }
        logger.info("SQS configured with queue url " + queueUrl);

        // Must follow URL resolution, since it queries the queue's attributes by URL.
        updateVisibilityTimeout();

        // Detected from the resolved URL: one ending in orders.fifo yields FIFO, while one ending
        // in orders stays STANDARD.
        queueType = SQSQueueType.STANDARD;
        messageGroupId = config.getValueWithDefault(
                "MLOPS_DEPLOYMENT_ID", DEFAULT_MESSAGE_GROUP_ID);

        if (queueUrl.endsWith(FIFO_SUFFIX)) {
            queueType = SQSQueueType.FIFO;
        }
        logger.info("Connection to SQS queue: '" + queueUrl + "' successful");
    }

    @Override
    public int getMessageByteSizeLimit() {
        return SQS_MESSAGE_SIZE_LIMIT_IN_BYTES;
    }

    /**
     * SQS does not recommend send more than 10 messages at a time. In enqueue
     * method, it's using batch for better performance, and each batch will
     * include at most 10 messages.
     *
     * @param records records to be sent to the spooler
     * @return records integer count of records enqueued
     */
    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        // Holds records whose batch entries came back failed, or that were in flight or unread
        // when a send threw; records that fail JSON conversion are only counted, not added here.
        List<Record> failedRecordList = new ArrayList<>();
        // Maps each entry's UUID id to its record for the current batch so failed entries can be
        // traced back; cleared after every flush.
        Map<String, Record> recordBatch = new HashMap<>();

        int failedConvertToJson = 0;
        int failedEnqueueSQS = 0;

        int numRecords = 0;
        int batchSize = 0;

        List<BatchResultErrorEntry> errorEntries = new ArrayList<>();
        List<SendMessageBatchRequestEntry> requestEntries = new ArrayList<>();

        Iterator<Record> iterator = records.iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            try {
                String message = record.toJson();

                // Build send message if needed
                SendMessageBatchRequestEntry entry = getSendMessageBatchRequestEntry(message);
                recordBatch.put(entry.getId(), record);

                // Add to the request list
                requestEntries.add(entry);

                numRecords += 1;
                // Adds the record's header data length, not the length of its JSON message, toward
                // the flush threshold.
                batchSize += record.getHeader().getDataLen();
            } catch (DRCommonException e) {
                failedConvertToJson += 1;
                logger.error("Failed to deserialize data record, Error: " + e.getMessage());
                // A conversion failure on the last record still falls through to the flush check,
                // so entries queued from earlier records are sent; three records where the third
                // fails send a batch of two.
                if (iterator.hasNext()) {
                    continue;
                }
            }

            try {
                // Flush when the batch holds ten entries, when no input records remain and the
                // batch is not empty, or when the summed header data length reaches the size limit.
                // Twenty-five records that all convert go out as batches of 10, 10 and 5.
                if (requestEntries.size() == MAX_BATCH_NUMBER
                        || (!iterator.hasNext() && !requestEntries.isEmpty())
                        || batchSize >= SQS_MESSAGE_SIZE_LIMIT_IN_BYTES) {
                    // A sent batch can still hold per-entry failures, which are collected below
                    // instead of being thrown at once.
                    SendMessageBatchResult batchRequestResult = sendMessageBatch(requestEntries);

                    // Track records in the results that we failed to write to SQS
                    List<BatchResultErrorEntry> failed = batchRequestResult.getFailed();
                    errorEntries.addAll(failed);
                    failedEnqueueSQS += failed.size();
                    for (BatchResultErrorEntry entry : failed) {
                        failedRecordList.add(recordBatch.get(entry.getId()));
                    }

                    // Clear local track lists
                    requestEntries.clear();
                    recordBatch.clear();
                    batchSize = 0;
                }
            } catch (Exception e) {
                String error;
                // AmazonServiceException is a subclass of AmazonClientException in the SDK, so it
                // has to be tested first to get the service error text.
                if (e instanceof AmazonServiceException) {
                    AmazonServiceException ase = (AmazonServiceException) e;
                    error = "Failed to send batch messages to AWS SQS queue (" + queueUrl
                            + "), Error: " + ase.getMessage() + ", " + ase.getErrorMessage();
                } else if (e instanceof AmazonClientException) {
                    AmazonClientException ace = (AmazonClientException) e;
                    error = "Failed to connect to AWS SQS queue ("
                            + queueUrl + "), Error: " + ace.getMessage();
                } else {
                    error = "Enqueue Failed: " + e.getMessage();
                }
                logger.error(error);

                // Add everything we were trying to send when the error occurred
                failedRecordList.addAll(recordBatch.values());

                // Clear these local lists and exit with a queue exception
                requestEntries.clear();
                recordBatch.clear();
                iterator.forEachRemaining(failedRecordList::add);
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }

        // Conversion failures alone only log and the method returns normally; any per-entry SQS
        // failure throws with the collected records.
        if (failedEnqueueSQS > 0 || failedConvertToJson > 0) {
            int totalEnqueueFailed = failedConvertToJson + failedEnqueueSQS;
            logger.error("Failed to send " + totalEnqueueFailed
                    + " messages to SQS queue - " + queueUrl);
            logger.debug("Failed to send " + totalEnqueueFailed
                    + " messages to SQS queue - " + queueUrl + ", "
                    + failedConvertToJson + " of them failed is because failed to serialize the data record, "
                    + failedEnqueueSQS + " of them failed is because errors in AWS SQS");

            if (failedEnqueueSQS > 0) {
                logger.debug("Detailed error about each message");
                for (BatchResultErrorEntry entry : errorEntries) {
                    logger.debug("Message id " + entry.getId()
                            + ", with error code " + entry.getCode()
                            + " and error is " + entry.getMessage());
                }
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }
        // Counts every record that converted and was sent; 12 records with 2 conversion failures
        // and no SQS errors return 10.
        return records.size() - failedConvertToJson;
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<>();

        List<Message> messages;
        try {
            messages = receiveMessages();
        } catch (Exception e) {
            String error;
            if (e instanceof AmazonServiceException) {
                AmazonServiceException ase = (AmazonServiceException) e;
                error = "Failed to receive messages from AWS SQS queue (" + queueUrl
                        + "), Error: " + ase.getMessage() + ", " + ase.getErrorMessage();
            } else if (e instanceof AmazonClientException) {
                AmazonClientException ace = (AmazonClientException) e;
                error = "Failed to connect to AWS SQS queue ("
                        + queueUrl + "), Error: " + ace.getMessage();
            } else {
                error = "Dequeue Failed: " + e.getMessage();
            }
            logger.error(error);
            // Nothing has been parsed yet, so the exception carries an empty collection.
            throw new DRQueueException(error, records);
        }

        // Unparseable bodies are logged and skipped; with ack enabled their messages are never
        // tracked or deleted, with ack disabled receiveMessages has already deleted them.
        for (Message message : messages) {
            try {
                Record record = Record.fromJson(message.getBody());
                records.add(record);

                // Keeps the message so its receipt handle is available when ackRecords deletes it.
                addPendingRecord(record.getId(), message);
            } catch (DRCommonException e) {
                logger.error("Failed to deserialize data record, Error: " + e.getMessage());
            }
        }
        updateEmptyCount(records.size());
        return records;
    }


    @Override
    public void ackRecords(Collection<String> recordIdList) {
        // Without ack mode, messages were deleted on receipt and nothing is pending.
        if (!enableDequeueAckRecord) {
            return;
        }

        // Each id's pending message is removed and collected; ids with no pending message map to
        // null and are filtered out, so they cause no delete.
        List<Message> messages = recordIdList.stream()
                .map(recordId -> (Message) recordsPendingAck.remove(recordId))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        deleteMessageBatch(messages);
    }


    /**
     * Unacked messages are left undeleted; SQS makes them visible again once the visibility
     * timeout runs out.
     */
    @Override
    public void nackRecords(Collection<String> recordIdList) throws DRQueueException {
        // nothing to do
    }

    /**
     * Shuts down the SQS client if it is open.
     */
    @Override
    public void close() {
        // Clearing the reference makes a second close a no-op.
        if (sqsClient != null) {
            logger.info("Shutting down SQS client");
            sqsClient.shutdown();
            sqsClient = null;
        }
    }

    @Override
    public boolean needsRetry() {
        return true;
    }

    // send single message to SQS if needed
    private void sendMessage(String message) {
        sqsClient.sendMessage(getSendMessageRequest(message));
    }

    private SendMessageBatchResult sendMessageBatch(List<SendMessageBatchRequestEntry> requestEntries) {
        return sqsClient.sendMessageBatch(queueUrl, requestEntries);
    }

    /**
     * Uses a request with only the queue URL set, so service defaults apply for message count and
     * wait time.
     */
    private List<Message> receiveMessages() {
        List<Message> messages = sqsClient.receiveMessage(new ReceiveMessageRequest(queueUrl)).getMessages();

        // In non-ack mode messages are deleted before the caller parses them, so a later
        // processing failure cannot bring them back.
        if (!enableDequeueAckRecord) {
            deleteMessageBatch(messages);
        }
        return messages;
    }

    /**
     * The value is passed as a string of seconds, as the queue attribute API takes attribute
     * values as strings.
     */
    private void setVisibilityTimeOut(String visibilityTimeout) {
        SetQueueAttributesRequest request = new SetQueueAttributesRequest()
                .withQueueUrl(queueUrl)
                .addAttributesEntry(QueueAttributeName.VisibilityTimeout.toString(), visibilityTimeout);
        sqsClient.setQueueAttributes(request);
    }

    private void deleteMessageBatch(List<Message> messages) {
        List<DeleteMessageBatchRequestEntry> requestEntries = new ArrayList<>();
        for (Message message : messages) {
            // The message id serves as the batch entry id, which only needs to be unique within
            // one delete batch.
            requestEntries.add(new DeleteMessageBatchRequestEntry(message.getMessageId(), message.getReceiptHandle()));
            if (requestEntries.size() == DEFAULT_BATCH_NUM) {
                sqsClient.deleteMessageBatch(queueUrl, requestEntries);
                requestEntries.clear();
            }
        }
        // Sends the remainder; an empty input makes no call at all.
        if (!requestEntries.isEmpty()) {
            sqsClient.deleteMessageBatch(queueUrl, requestEntries);
        }
    }

    /**
     * Reads the queue's VisibilityTimeout attribute and writes the configured value only when the
     * attribute is absent, so an existing queue setting is left unchanged; needs the client and
     * resolved URL from open.
     */
    public void updateVisibilityTimeout() throws DRCommonException {
        // Initial configuration has the correct queueUrl
        String visibilityTimeoutStrAttribute = QueueAttributeName.VisibilityTimeout.toString();
        try {
            GetQueueAttributesResult attributesResult = sqsClient.getQueueAttributes(
                    queueUrl, Collections.singletonList(visibilityTimeoutStrAttribute));
            if (!attributesResult.getAttributes().containsKey(visibilityTimeoutStrAttribute)) {
                setVisibilityTimeOut(String.valueOf(visibilityTimeout));
            }
        } catch (AmazonServiceException ase) {
            logger.error("Failed to set message visibility timeout to AWS SQS queue: " + queueUrl);
            String errorMsg = "Error: " + ase.getErrorMessage() + ".";
            // An ExpiredToken code gets a hint appended telling the operator to refresh
            // credentials and restart.
            if (ase.getErrorCode().equals("ExpiredToken")) {
                errorMsg += " Update the AWS credentials and restart the agent.";
            }
            logger.error(errorMsg);
            throw new DRCommonException(errorMsg);
        } catch (AmazonClientException ace) {
            String error = "Failed to connect to AWS SQS queue (" + queueUrl + "), Error: " + ace.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }
    }

    private SendMessageRequest getSendMessageRequest(String message) {
        SendMessageRequest sendMessageRequest = new SendMessageRequest(queueUrl, message);
        if (queueType == SQSQueueType.FIFO) {
            sendMessageRequest.setMessageGroupId(messageGroupId);
        }
        return sendMessageRequest;
    }

    private SendMessageBatchRequestEntry getSendMessageBatchRequestEntry(String message) {
        // A fresh UUID per entry keeps ids unique inside a batch and is the key enqueue uses in
        // recordBatch to match failures to records.
        String messageId = UUID.randomUUID().toString();
        SendMessageBatchRequestEntry sendMessageBatchRequestEntry = new SendMessageBatchRequestEntry(messageId, message);
        if (queueType == SQSQueueType.FIFO) {
            sendMessageBatchRequestEntry.setMessageGroupId(messageGroupId);
        }
        return sendMessageBatchRequestEntry;
    }
}
