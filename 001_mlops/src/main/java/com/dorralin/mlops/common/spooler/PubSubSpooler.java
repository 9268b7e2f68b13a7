/*
 * Moves records through a Google Cloud Pub/Sub topic as UTF-8 JSON, publishing, pulling, or both,
 * depending on the configured action. open() validates the configuration and resolves the topic.
 * It then builds a Publisher for the enqueue modes and, for the dequeue modes, a gRPC subscriber
 * stub plus a reusable pull request. enqueue needs the publisher and dequeue and ackRecords need
 * the subscriber, so open() must run first. When the inherited enableDequeueAckRecord flag is set,
 * dequeue only extends the ack deadline and keeps each record's ack id in recordsPendingAck for
 * ackRecords to acknowledge later; otherwise pulled messages are acknowledged at once. close()
 * shuts everything down and logs rather than throws.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.google.api.core.ApiFuture;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.pubsub.v1.stub.GrpcSubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStubSettings;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.PullResponse;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

public class PubSubSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(PubSubSpooler.class);

    /**
     * Upper bound on messages returned by a single pull, so one dequeue call yields at most 10
     * records.
     */
    public static final int MAX_RECORDS_TO_DEQUEUE = 10;
    /**
     * 10 << 20 is 10 × 1,048,576 = 10,485,760 bytes; it is reported as the message limit and also
     * set as the gRPC inbound size limit.
     */
    private static final int MESSAGE_SIZE_LIMIT_IN_BYTE = 10 << 20;   // 10MB
    private static final String DEFAULT_SPOOLER_DATA_FORMAT = "JSON";
    /**
     * Given in milliseconds; open() converts it to whole seconds, so this default becomes a 10 s
     * ack deadline.
     */
    private static final int DEFAULT_PUBSUB_ACK_DEADLINE_MS = 10000;
    private Action action;
    private String projectId;
    private String topicName;
    private Topic topic;
    private Publisher publisher = null;
    private PubSubHelper pubSubHelper = null;
    /**
     * This field and the two below stay null unless open() runs with a dequeue action.
     */
    private String subscriptionName = null;
    private SubscriberStub subscriber = null;
    private PullRequest pullRequest = null;
    private int ackDeadline;
    private Subscription subscription;
    /**
     * Subscription used when MLOPS_PUBSUB_SUBSCRIPTION_NAME is not configured.
     */
    private String defaultSubscriptionName = "TrackingAgentSubscription";

    public PubSubSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.PUBSUB;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<String>();
        requiredKeys.add("MLOPS_SPOOLER_ACTION");
        requiredKeys.add("MLOPS_PUBSUB_PROJECT_ID");
        requiredKeys.add("MLOPS_PUBSUB_TOPIC_NAME");

        return requiredKeys;
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<String>();
        optionalKeys.add("MLOPS_PUBSUB_SUBSCRIPTION_NAME");
        optionalKeys.add("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE");
        return optionalKeys;
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        // Any required key from getRequiredConfigKeys that is absent fails validation, and all
        // missing keys are named in one message.
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys.toString());
        }

        // The data format defaults to JSON, and any other configured format is rejected because
        // records are sent and read as JSON text.
        DataFormat dataFormat = DataFormat.fromString(this.config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));
        if (dataFormat != DataFormat.JSON) {
            throw new DRCommonException("Data Format: '" + dataFormat.toString() + "' is not supported for the PubSub " +
                                            "spooler");
        }

        this.projectId = this.config.getStringValue("MLOPS_PUBSUB_PROJECT_ID");
        this.topicName = this.config.getStringValue("MLOPS_PUBSUB_TOPIC_NAME");
        // Enum valueOf throws IllegalArgumentException for a name that matches no Action constant.
        this.action = Action.valueOf(this.config.getStringValue("MLOPS_SPOOLER_ACTION"));
    }

    @Override
    public int getMessageByteSizeLimit() {
        return MESSAGE_SIZE_LIMIT_IN_BYTE;
    }

    @Override
    public void open() throws DRCommonException {
        // Runs before the try block, so a validation failure leaves nothing open and skips
        // close().
        verifyConfig();
        try {
            this.pubSubHelper = new PubSubHelper(this.projectId);
            this.topic = this.pubSubHelper.getTopic(this.topicName);
            // A missing topic is thrown as DRCommonException, which the matching catch below
            // closes and rethrows unchanged.
            if (this.topic == null) {
                throw new DRCommonException("Failed to find PubSub spooler topic: '" + this.topicName + "' " +
                                                "in project: '" + this.projectId + "' Please verify the project id and " +
                                                "topic name.");
            }
            // ENQUEUE_DEQUEUE satisfies both checks, so it builds the publisher here and the
            // subscriber below.
            if (action == Action.ENQUEUE || action == Action.ENQUEUE_DEQUEUE) {
                publisher = Publisher.newBuilder(this.topic.getName()).build();
            }
            if (action == Action.DEQUEUE || action == Action.ENQUEUE_DEQUEUE) {
                subscriptionName = config.getValueWithDefault("MLOPS_PUBSUB_SUBSCRIPTION_NAME", defaultSubscriptionName);
                int ackDeadlineMs = config.getValueWithDefault("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE",
                                                               DEFAULT_PUBSUB_ACK_DEADLINE_MS);
                // A zero or negative deadline is rejected; close() releases the helper that was
                // already created.
                if (ackDeadlineMs <= 0) {
                    close();
                    throw new DRCommonException("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE" + " must be > 0.");
                }
                // Integer division truncates: 1500 ms gives 1 s, and anything from 1 to 999 ms
                // is raised to 1 s.
                ackDeadline = Math.max(1, ackDeadlineMs / 1000);
                // A subscription that cannot be found fails open() rather than surfacing later on
                // the first pull.
                subscription = this.pubSubHelper.getSubscription(subscriptionName);
                if (subscription == null) {
                    close();
                    throw new DRCommonException("Cannot find the provided subscription '" + subscriptionName +
                        "'. Please check the value of " +
                        "MLOPS_PUBSUB_SUBSCRIPTION_NAME");
                }
                logger.info("Using subscription: " + subscriptionName);

                // Setup Pub sub subscriber
                SubscriberStubSettings.Builder settingsBuilder = SubscriberStubSettings.newBuilder();
                // Gives subscription creation calls a 30 s total retry timeout, keeping the rest
                // of the default retry settings.
                settingsBuilder.createSubscriptionSettings()
                               .setRetrySettings(settingsBuilder.createSubscriptionSettings()
                                                                .getRetrySettings()
                                                                .toBuilder()
                                                                .setTotalTimeout(Duration.ofSeconds(30))
                                                                .build());
                // Matching the inbound gRPC limit to the 10 MB message limit lets the stub accept
                // pulled messages up to that size.
                settingsBuilder.setTransportChannelProvider(SubscriberStubSettings.defaultGrpcTransportProviderBuilder()
                                                                                  .setMaxInboundMessageSize(
                                                                                      MESSAGE_SIZE_LIMIT_IN_BYTE)
                                                                                  .build());
                subscriber = GrpcSubscriberStub.create(settingsBuilder.build());
                // Built once and reused by every dequeue call; it pulls from the subscription
                // resolved above.
                pullRequest = PullRequest.newBuilder()
                                         .setMaxMessages(MAX_RECORDS_TO_DEQUEUE)
                                         .setSubscription(subscription.getName())
                                         .build();
            }
        }
        catch (DRCommonException e) {
            close();
            throw e;
        }
        catch (Exception e) {
            // Unexpected failures, such as errors from the Pub/Sub client, are logged and
            // rewrapped with the project id as a hint, after closing what was opened.
            String message = "Failed to open PubSub spooler. Please verify the projectId " +
                "'" + this.projectId + "' as set in " + "MLOPS_PUBSUB_PROJECT_ID" + ". " +
                "Details: " + e.getMessage();
            logger.error(message);
            close();
            throw new DRCommonException(message);
        }
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        // Records that fail JSON conversion are counted and skipped. Each remaining record is
        // published and awaited one at a time. For example, 5 records with 1 bad one returns 4
        // when every publish succeeds.
        List<Record> failedRecordList = new ArrayList<Record>();
        int failedConvertToJson = 0;

        Iterator<Record> it = records.iterator();
        while (it.hasNext()) {
            Record record = it.next();
            String message;
            ByteString data;
            try {
                message = record.toJson();
                data = ByteString.copyFromUtf8(message);
            }
            catch (DRCommonException e) {
                logger.error("Failed to serialize data record, Error: " + e.getMessage());
                failedConvertToJson++;
                continue;
            }

            try {
                logger.debug("Sending message: size " + message.getBytes().length);
                PubsubMessage pubsubMessage = PubsubMessage.newBuilder().setData(data).build();
                ApiFuture<String> messageIdFuture = publisher.publish(pubsubMessage);
                // get() blocks until Pub/Sub returns a message id, so records are sent strictly
                // one after another.
                String messageId = messageIdFuture.get();
                logger.debug("Published message ID: " + messageId);
            }
            catch (ExecutionException | InterruptedException e) {
                String error = "Failed to send messages to PubSub queue, Error: " + e.getMessage();
                logger.error(error);
                failedRecordList.add(record);
                // The failed record and every record not yet tried go into the exception so the
                // caller can resend them; records already published and those skipped for bad JSON
                // are not included.
                it.forEachRemaining(failedRecordList::add);
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }
        // it will return a number lower than the records length if any record failed to convert to json.
        return records.size() - failedConvertToJson;
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<Record>();
        try {
            // A single synchronous pull that returns at most MAX_RECORDS_TO_DEQUEUE messages and
            // may return none.
            PullResponse pullResponse = subscriber.pullCallable().call(pullRequest);
            List<String> ackIds = new ArrayList<>();
            for (ReceivedMessage message : pullResponse.getReceivedMessagesList()) {
                try {
                    String jsonStr = message.getMessage().getData().toStringUtf8();
                    logger.debug("msgJson: " + jsonStr);
                    Record record = Record.fromJson(jsonStr);
                    records.add(record);
                    // Ack ids are collected only for messages that parsed, so malformed messages
                    // are never acknowledged by this code.
                    ackIds.add(message.getAckId());
                    addPendingRecord(record.getId(), message.getAckId());
                }
                catch (Exception e) {
                    // Record is not in json format
                    logger.error("Badly formatted message. " + e.getMessage());
                }
            }

            if (!ackIds.isEmpty()) {
                // With deferred acks, the deadline of each pulled message is set to ackDeadline
                // seconds so ackRecords can confirm it later; otherwise the messages are
                // acknowledged immediately.
                if (enableDequeueAckRecord) {
                    ModifyAckDeadlineRequest modifyAckDeadlineRequest = ModifyAckDeadlineRequest.newBuilder()
                                                                                                .setSubscription(
                                                                                                    subscription.getName())
                                                                                                .addAllAckIds(ackIds)
                                                                                                .setAckDeadlineSeconds(
                                                                                                    ackDeadline)
                                                                                                .build();
                    subscriber.modifyAckDeadlineCallable().call(modifyAckDeadlineRequest);
                }
                else {
                    subscriberAckRecords(ackIds);
                }
            }
        }
        catch (Exception e) {
            // Any failure here, including a failed deadline or ack call, is thrown with the
            // records already parsed so the caller still sees them.
            String error = "Failed to receive messages from PubSub " + "Error: " + e.getMessage();
            logger.error(error);
            throw new DRQueueException(error, records);
        }

        return records;
    }

    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        // Without deferred acks, dequeue already acknowledged everything, so there is nothing to
        // do.
        if (!enableDequeueAckRecord) {
            return;
        }

        // Find the ackIds of the given record ids.
        List<String> ackIds =
            recordIdList.stream().map(recordId -> recordsPendingAck.get(recordId)).filter(Objects::nonNull).collect(
                Collectors.toList());

        // Record ids with no pending ack id map to null and are dropped before sending. All given
        // ids are removed from recordsPendingAck only after the acknowledge call succeeds, so a
        // failed ack keeps them pending.
        try {
            subscriberAckRecords(ackIds);
            recordIdList.forEach(recordId -> recordsPendingAck.remove(recordId));
        }
        catch (Exception e) {
            throw new DRQueueException(recordIdList, "Failed to send ack");
        }
    }

    /**
     * Confirms the given ack ids on the resolved subscription, and Pub/Sub then stops redelivering
     * those messages.
     */
    private void subscriberAckRecords(List<String> ackIds) {
        AcknowledgeRequest acknowledgeRequest = AcknowledgeRequest.newBuilder()
                                                                  .setSubscription(subscription.getName())
                                                                  .addAllAckIds(ackIds)
                                                                  .build();
        subscriber.acknowledgeCallable().call(acknowledgeRequest);
    }

    /**
     * Both clients are told to stop before any waiting starts. The publisher then gets up to 15
     * waits of 10 s, 150 s in all, and is cleared only if it terminates. The subscriber gets one 2
     * s wait and is cleared either way.
     */
    private void shutdown() throws Exception {
        Boolean done;
        if (publisher != null) {
            publisher.shutdown();
        }
        if (subscriber != null) {
            subscriber.shutdownNow();
        }
        if (publisher != null) {
            done = false;
            int maxTries = 15;
            for (int i = 0; i < maxTries; i++) {
                done = publisher.awaitTermination(10, TimeUnit.SECONDS);
                if (done) {
                    logger.info("Shutdown complete.");
                    publisher = null;
                    break;
                }
            }
            if (!done) {
                logger.error("Shutdown not complete after " + maxTries + " tries. Giving up.");
            }
        }
        if (subscriber != null) {
            subscriber.awaitTermination(2, TimeUnit.SECONDS);
            subscriber = null;
        }
        if (pubSubHelper != null) {
            pubSubHelper.shutdown();
            pubSubHelper = null;
        }
    }

    @Override
    public void close() {
        try {
            shutdown();
        }
        catch (Exception e) {
            logger.error("Error during shutdown: " + e.getMessage());
        }
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
