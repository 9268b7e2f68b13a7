/*
 * Sends and receives records as JSON through Google Cloud Pub/Sub, as a RecordSpooler whose
 * MLOPS_SPOOLER_ACTION picks enqueue, dequeue or both. open must run first: it checks config,
 * resolves credentials, confirms through PubSubHelper that the topic and subscription exist, and
 * builds a publisher and/or a synchronous pull subscriber. enqueue publishes one record at a time
 * and waits for each message id. dequeue pulls a batch and either acknowledges it at once, or
 * extends its deadline and holds the ack ids until ackRecords. close stops whatever clients exist,
 * so it copes with a partly opened spooler.
 */
package com.dorralin.mlops.spooler.pubsub;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.google.api.core.ApiFuture;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.cloud.pubsub.v1.stub.GrpcSubscriberStub;
import com.google.cloud.pubsub.v1.stub.PublisherStubSettings;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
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

/*
 * Implementation of a pubsub spooler.
 */
public class PubSubSpooler extends RecordSpooler {

  private static final Logger logger = LoggerFactory.getLogger(PubSubSpooler.class);

  /**
   * Upper bound on the messages one pull asks for; a pull may return fewer, or none.
   */
  public static final int MAX_RECORDS_TO_DEQUEUE = 10;
  /**
   * 10 MiB. It is reported by getMessageByteSizeLimit and is also set as the subscriber channel's
   * largest inbound gRPC message, so pulls carrying messages up to this size are not rejected by
   * the channel.
   */
  private static final int MESSAGE_SIZE_LIMIT_IN_BYTE = 10 * 1024 * 1024; // PubSub maximum message size
  private static final String DEFAULT_SPOOLER_DATA_FORMAT = "JSON";

  /* Default ack deadline */
  private static final int DEFAULT_PUBSUB_ACK_DEADLINE_MS = 10 * 60 * 1000; // 10 minutes

  /**
   * Set in verifyConfig; open reads it to decide which clients to build.
   */
  private Action action;
  private String projectId;
  private String topicName;
  private Topic topic;
  /**
   * Stays null unless open ran with ENQUEUE or ENQUEUE_DEQUEUE, and enqueue expects it to be set.
   */
  private Publisher publisher = null; // if topic, create a publisher object to enqueue messages
  private CredentialsProvider credentialProvider = null;
  private PubSubHelper pubSubHelper = null;

  private String subscriptionName = null;
  /**
   * subscriber, pullRequest and subscription are set only for DEQUEUE or ENQUEUE_DEQUEUE, and
   * dequeue and the ack calls rely on them.
   */
  private SubscriberStub subscriber = null;
  private PullRequest pullRequest = null;
  /**
   * Deadline in seconds sent with ModifyAckDeadlineRequest; open derives it from the millisecond
   * config value.
   */
  private int ackDeadline;
  private Subscription subscription;

  public PubSubSpooler(MappedConfig config) {
    super(config);
  }

  @Override
  public SpoolerType getType(){
    return SpoolerType.PUBSUB;
  }

  @Override
  public List<String> getRequiredConfigKeys() {
    // Returned as required for every action, so the subscription name is listed even though only
    // the dequeue modes read it.
    ArrayList<String> requiredKeys = new ArrayList<>();
    requiredKeys.add("MLOPS_SPOOLER_ACTION");
    requiredKeys.add("MLOPS_PUBSUB_PROJECT_ID");
    requiredKeys.add("MLOPS_PUBSUB_TOPIC_NAME");
    requiredKeys.add("MLOPS_PUBSUB_SUBSCRIPTION_NAME");
    return requiredKeys;
  }

  @Override
  public List<String> getOptionalConfigKeys() {
    ArrayList<String> optionalKeys = new ArrayList<>();
    // The deadline is in milliseconds, because open divides it by 1000. The secret holds the
    // service-account JSON read by buildCredentialProvider.
    optionalKeys.add("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE");
    optionalKeys.add("MLOPS_PUBSUB_CREDENTIALS_SECRET");
    return optionalKeys;
  }

  @Override
  public void verifyConfig() throws DRCommonException {
    // get config values + verify
    List<String> missingKeys = this.FindMissingConfigKeys();
    // The error lists every missing key at once.
    if (missingKeys.size() > 0) {
      throw new DRCommonException("Missing required configuration for: " + missingKeys);
    }
    // The data format defaults to JSON when unset, and any other value fails, because records
    // travel as JSON text.
    DataFormat dataFormat =
            DataFormat.fromString(config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));
    if (dataFormat != DataFormat.JSON) {
      throw new DRCommonException(
              "Data Format: '"
                      + dataFormat.toString()
                      + "' is not supported for the PubSub spooler");
    }
    this.projectId = config.getStringValue("MLOPS_PUBSUB_PROJECT_ID");
    this.topicName = config.getStringValue("MLOPS_PUBSUB_TOPIC_NAME");
    // valueOf must match an Action constant name exactly; otherwise it throws
    // IllegalArgumentException rather than DRCommonException.
    this.action = RecordSpooler.Action.valueOf(config.getStringValue("MLOPS_SPOOLER_ACTION"));
  }

  @Override
  public int getMessageByteSizeLimit() {
    return MESSAGE_SIZE_LIMIT_IN_BYTE;
  }

  /**
   * Build a credential provider from credential string provided by user
   *
   * @return credential provider, returns null if there is issues with the credential
   */
  public CredentialsProvider buildCredentialProvider() {
    // The secret holds service-account JSON. A missing or unreadable secret returns null, and
    // every client then uses default credentials. Scopes come from the publisher settings and are
    // reused for the subscriber and admin clients. The emulator takes no credentials.
    if (PubSubHelper.EMULATOR_HOST != null) {
      // The emulator check comes first, so a configured secret is ignored whenever
      // PUBSUB_EMULATOR_HOST is set.
      return NoCredentialsProvider.create();
    }
    try {
      // getBytes below uses the platform default charset to turn the secret text into the stream
      // that the credential parser reads.
      String secrets = config.getStringValue("MLOPS_PUBSUB_CREDENTIALS_SECRET");
      // load the service account credentials from the secret string
      ServiceAccountCredentials sac =
              ServiceAccountCredentials.fromStream(
                      new ByteArrayInputStream(secrets.getBytes()));
      GoogleCredentials scopedCredentials = sac.createScoped(PublisherStubSettings.getDefaultServiceScopes());
      return FixedCredentialsProvider.create(scopedCredentials);
    } catch (DRVarNotFound e) {
      logger.warn("Credentials var not provided");
      return null;
    } catch (IOException e) {
      logger.warn("Fail to load credentials  - " + e.getMessage());
      return null;
    }
  }

  @Override
  public void open() throws DRCommonException {
    // verifyConfig runs inside open, so projectId, topicName and action are filled in only once
    // open has started.
    this.verifyConfig();
    try {
      this.credentialProvider = buildCredentialProvider();
      // An IOException from building the helper lands in the general catch below, which closes the
      // spooler and wraps the error.
      this.pubSubHelper = new PubSubHelper(projectId, this.credentialProvider);
      this.topic = this.pubSubHelper.getTopic(topicName);
      // The topic lookup runs for every action, so even a dequeue-only spooler needs the topic to
      // exist.
      if(this.topic == null)
      {
        throw new DRCommonException("Failed to find PubSub spooler topic: '" + topicName + "' in project: '" + projectId + "' Please verify the project id and topic name.");
      }

      if (action == Action.ENQUEUE || action == Action.ENQUEUE_DEQUEUE) {
        // The publisher is built from the full topic resource name returned by the lookup, not
        // from the short config name.
        Publisher.Builder publisherBuilder =
                Publisher.newBuilder(this.topic.getName());
        if (this.credentialProvider != null) {
          publisherBuilder.setCredentialsProvider(this.credentialProvider);
        }
        // In emulator mode the publisher gets the same plaintext emulator channel as the admin
        // clients.
        if (PubSubHelper.EMULATOR_HOST != null) {
          publisherBuilder.setChannelProvider(PubSubHelper.emulatorChannel(TopicAdminSettings.defaultGrpcTransportProviderBuilder()).build());
        }
        this.publisher =
                publisherBuilder.build();
      }

      if (action == Action.DEQUEUE || action == Action.ENQUEUE_DEQUEUE) {
        // The value is in milliseconds, defaults to 10 minutes, and is rejected when it is zero or
        // negative.
        int ackDeadlineMs = config.getValueWithDefault("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE", DEFAULT_PUBSUB_ACK_DEADLINE_MS);
        if( ackDeadlineMs <= 0 )
        {
          this.close();
          throw new DRCommonException("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE must be > 0.");
        }

        // Converted to whole seconds, rounded down, then raised to at least 1. For example, 600000
        // ms gives 600 s, while both 1500 ms and 500 ms give 1 s.
        this.ackDeadline = Math.max(1, (int) ackDeadlineMs / 1000);
        this.subscriptionName = config.getStringValue("MLOPS_PUBSUB_SUBSCRIPTION_NAME");
        // Even though the key is required, an empty value is caught here with a message that names
        // the key.
        if (this.subscriptionName == null || this.subscriptionName.isEmpty()){
          this.close();
          throw new DRCommonException("Provided subscription name is null or empty. Please check the value of MLOPS_PUBSUB_SUBSCRIPTION_NAME");
        }

        // A null here means the helper got NOT_FOUND; other lookup errors fall into the general
        // catch instead.
        this.subscription = this.pubSubHelper.getSubscription(this.subscriptionName);
        if (this.subscription == null){
          this.close();
          throw new DRCommonException("Cannot find the provided subscription '" + config.getStringValue("MLOPS_PUBSUB_SUBSCRIPTION_NAME")
                  + "'. Please check the value of " + "MLOPS_PUBSUB_SUBSCRIPTION_NAME");
        }

        logger.info("Using subscription: "+ this.subscriptionName);

        // Limit the total timeout of subscription calls to 30 seconds
        SubscriberStubSettings.Builder settingsBuilder = SubscriberStubSettings.newBuilder();
        // Only the create-subscription call gets the 30 s total timeout; pull, acknowledge and
        // modify-ack-deadline keep the library's default retry settings.
        settingsBuilder.createSubscriptionSettings().setRetrySettings(
                settingsBuilder.createSubscriptionSettings().getRetrySettings().toBuilder()
                        .setTotalTimeout(Duration.ofSeconds(30))
                        .build());

        //Increase the size limit
        settingsBuilder.setTransportChannelProvider(PubSubHelper.emulatorChannel(SubscriberStubSettings.defaultGrpcTransportProviderBuilder())
                        .setMaxInboundMessageSize(MESSAGE_SIZE_LIMIT_IN_BYTE)
                .build());

        if (this.credentialProvider != null) {
          settingsBuilder.setCredentialsProvider(this.credentialProvider);
        }
        // The stub is created with the raised inbound limit and the optional credentials, so pulls
        // can carry messages of up to 10 MiB.
        this.subscriber = GrpcSubscriberStub.create(settingsBuilder.build());
        // Built once and reused by every dequeue. It names the subscription by its full resource
        // name and asks for at most MAX_RECORDS_TO_DEQUEUE messages.
        this.pullRequest = PullRequest.newBuilder()
                .setMaxMessages(MAX_RECORDS_TO_DEQUEUE)
                .setSubscription(this.subscription.getName())
                .build();
      }
    } catch (DRCommonException e) {
      // Config and lookup failures are closed and rethrown unchanged. close checks each client for
      // null, so it handles a failure at any point; where close already ran before the throw, the
      // second call acts only on references still set.
      this.close();
      throw e;
    } catch (Exception e) {
      // Any other failure, such as an API, I/O or enum error, is logged, then closed, then wrapped
      // with the project id in the message.
      String message = "Failed to open PubSub spooler. Please verify the projectId '" + this.projectId + "' as set in " + "MLOPS_PUBSUB_PROJECT_ID" + ". Details: " + e.getMessage();
      logger.error(message);
      this.close();
      throw new DRCommonException(message);
    }
  }


  @Override
  public int enqueue(Collection<Record> records) throws DRQueueException {
    // Will hold the record that failed to publish plus every record after it, so the caller can
    // resubmit them in order.
    List<Record> failedRecordList = new ArrayList<>();
    int failedConvertToJson = 0;
    for (Iterator<Record> iterator = records.iterator(); iterator.hasNext(); ) {
      Record record = iterator.next();

      String message;
      ByteString data;
      try {

        message = record.toJson();

        // Convert message to byte string
        data = ByteString.copyFromUtf8(message);
      } catch (DRCommonException e) {
        //Catch serialization specifically as failure there should not result in exception
        logger.error("Failed to serialize data record, Error: " + e.getMessage());
        // Serialization failures are counted and skipped instead of failing the batch, and they
        // never enter failedRecordList.
        failedConvertToJson++;
        continue;
      }

      try {
        logger.debug("Sending message: size " + message.getBytes().length);
        PubsubMessage pubsubMessage = PubsubMessage.newBuilder()
                .setData(data)
                .build();

        // publish is asynchronous, but get blocks until the server returns the message id, so
        // records go out one at a time and in order.
        ApiFuture<String> messageIdFuture = this.publisher.publish(pubsubMessage);
        String messageId = messageIdFuture.get();
        logger.debug("Published message ID: " + messageId);

      } catch (ExecutionException | InterruptedException e){
        // Consider failure to queue as fatal so we'll avoid out of order queue submissions and allow for
        // retries to resubmit in correct order
        String error = "Failed to send messages to PubSub queue, Error: " + e.getMessage();
        logger.error(error);

        failedRecordList.add(record);
        // forEachRemaining drains the rest of the iterator, adding the records not yet tried.
        // Records skipped earlier for serialization are not included.
        iterator.forEachRemaining(failedRecordList::add);
        throw new DRQueueException("Failed to enqueue records" ,failedRecordList);
      }
    }

    // Counts the records published. For example, 5 records with one that cannot be serialized
    // returns 4.
    return  records.size() - failedConvertToJson;
  }

  @Override
  public Collection<Record> dequeue() throws DRQueueException {
    Collection<Record> records = new ArrayList<>();

    try {

      // A synchronous pull using the prebuilt request; it can return fewer than ten messages, or
      // none.
      PullResponse pullResponse = this.subscriber.pullCallable().call(this.pullRequest);
      List<String> ackIds = new ArrayList<>();
      for (ReceivedMessage message : pullResponse.getReceivedMessagesList()) {
        try {
          // Catch and continue unserializable or invalid messages
          String jsonStr = message.getMessage().getData().toStringUtf8();
          logger.debug("msgJson: " + jsonStr);
          // A message whose data fails to parse is logged and skipped. Its ack id is neither
          // acknowledged nor extended, so Pub/Sub redelivers it after its deadline passes.
          Record record = Record.fromJson(jsonStr);
          records.add(record);
          ackIds.add(message.getAckId());
          // Stores the ack id under the record id so ackRecords can look it up later. This happens
          // even when the batch is acknowledged straight away below.
          this.addPendingRecord(record.getId(), message.getAckId());
        } catch (Exception e){
          logger.error("Badly formatted message. " + e.getMessage() );
        }
      }
      // updateEmptyCount receives the count of parsed messages, not the count of received ones.
      updateEmptyCount(ackIds.size());
      if (!ackIds.isEmpty()) {
        // When acking is deferred, each parsed message's deadline is set to ackDeadline seconds
        // and the ack waits for ackRecords. Otherwise the whole batch is acknowledged immediately.
        if (enableDequeueAckRecord) {
          ModifyAckDeadlineRequest modifyAckDeadlineRequest =
                  ModifyAckDeadlineRequest.newBuilder()
                          .setSubscription(this.subscription.getName())
                          .addAllAckIds(ackIds)
                          .setAckDeadlineSeconds(this.ackDeadline)
                          .build();
          this.subscriber.modifyAckDeadlineCallable().call(modifyAckDeadlineRequest);
        } else {
          subscriberAckRecords(ackIds);
        }
      }

      return records;
    } catch (Exception e) {
      // The failure in message retrieval must be fatal as fetch should only return records fetched in correct order
      String error = "Failed to receive messages from PubSub Error: " + e.getMessage();
      logger.error(error);
      // The exception carries the records parsed before the failure. If the acknowledge or
      // deadline call failed, that is the whole batch.
      throw new DRQueueException(error, records);
    }
  }

  @Override
  public void ackRecords(Collection<String> recordIdList) throws DRQueueException {

    // When messages were already acknowledged at dequeue time there is nothing to send, so this
    // returns without a call.
    if( !this.enableDequeueAckRecord)
      return;
    // Ids with no pending ack id are dropped. Ids leave the pending map only after the request
    // succeeds, so a failed ack can be retried with the same ids.
    List<String> ackIds = recordIdList.stream().map(recordID -> (String) this.recordsPendingAck.get(recordID))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    try {
      subscriberAckRecords(ackIds);
      recordIdList.forEach(this.recordsPendingAck::remove);
    } catch (Exception e) {
      // The exception names every requested id, including ids that had no pending ack id.
      throw new DRQueueException(recordIdList, "Failed to send ack");
    }
  }

  /**
   * The pending ack ids stay in recordsPendingAck, so a later ackRecords call for the same ids
   * still sends them.
   */
  @Override
  public void nackRecords(Collection<String> recordIdList) throws DRQueueException {
    // The nack simply doesn't ack the message and pub sub will put it back on the queue to attempt later - equivalent to
    // do nothing
  }

  /**
   * Acknowledges by ack id against the subscription's full name. A failure throws, and both
   * callers wrap it in DRQueueException.
   */
  private void subscriberAckRecords(List<String> ackIds) {

    AcknowledgeRequest acknowledgeRequest =
            AcknowledgeRequest.newBuilder()
                    .setSubscription(this.subscription.getName())
                    .addAllAckIds(ackIds)
                    .build();
    this.subscriber.acknowledgeCallable().call(acknowledgeRequest);
  }



  /**
   * Stops the publisher first, then the subscriber at once. It then waits for the publisher for up
   * to 15 tries of 10 s (150 s), gives the subscriber 2 s, and stops the admin clients last. The
   * publisher reference is cleared only once it has terminated.
   */
  private void shutdown() throws Exception {
    if (this.publisher != null) {
      // PubSub also uses gRPC under the hood, so shutting down
      // the publisher is the same as shutting down the channel.
      this.publisher.shutdown();
    }

    if (this.subscriber != null) {
      // Stops the subscriber stub without waiting for in-flight pulls, whereas publisher.shutdown
      // first sends any messages still batched.
      this.subscriber.shutdownNow();
    }

    if (this.publisher != null) {
      Boolean done = false;
      int maxTries = 15;
      for (int i = 0; i < maxTries; ++i) {
        // blocks until gRPC channel is terminated, or times out
        done = this.publisher.awaitTermination(10L, TimeUnit.SECONDS);
        if (done) {
          logger.info("Shutdown complete.");
          this.publisher = null;
          break;
        }
      }

      // Failing to stop is only logged, and the publisher reference stays set.
      if (! done) {
        logger.error("Shutdown not complete after " + maxTries + " tries. Giving up.");
      }
    }

    if (this.subscriber != null) {
      // The result of the 2 s wait is not checked; the reference is cleared either way.
      this.subscriber.awaitTermination(2L, TimeUnit.SECONDS);
      this.subscriber = null;
    }

    if( this.pubSubHelper != null ) {
      // The admin clients can take up to 60 s each to stop.
      this.pubSubHelper.shutdown();
      this.pubSubHelper = null;
    }
  }

  @Override
  public boolean needsRetry() {
    return false;
  }

  @Override
  public void close() {
    try{
      // Errors are logged rather than thrown, so open's failure paths can call close without
      // hiding the exception they are about to throw.
      shutdown();
    } catch(Exception e){
      logger.error("Error during shutdown: " + e.getMessage());
    }
  }
}
