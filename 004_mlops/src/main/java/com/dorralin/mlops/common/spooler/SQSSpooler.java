package com.dorralin.mlops.common.spooler;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements functionality to talk to AWS Simple Queue Service
 */
public class SQSSpooler extends RecordSpooler {

  private static final Logger logger = LoggerFactory.getLogger(SQSSpooler.class);

  private static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
  private static final String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";
  private static final String AWS_REGION = "AWS_REGION";

  private static final int MAX_BATCH_NUMBER = 10;
  /**
   * Two minutes, i.e. 120 seconds.
   */
  private static final long VISIBILITY_TIMEOUT_IN_SECOND = 2 * 60;

  private AmazonSQS sqsClient;
  private String queueUrl;
  private LinkedList<Message> receivedMessages;

  /**
   * Initialize with a builder.
   * .
   * @param sqsSpoolerBuilder Builder with the necessary parameters to initialize
   * @throws DRCommonException The queue URL is empty or not valid.
   */
  public SQSSpooler(Builder sqsSpoolerBuilder) throws DRCommonException {
    // isUrlValid either returns true or throws, so a null, empty or malformed URL stops
    // construction here.
    if (isUrlValid(sqsSpoolerBuilder.queueUrl)) {
      this.queueUrl = sqsSpoolerBuilder.queueUrl;
    }

    if (sqsSpoolerBuilder.sqsClient == null) {
      // With no client supplied, the SDK's default credential and region lookup is used.
      this.sqsClient = AmazonSQSClientBuilder.defaultClient();
    } else {
      this.sqsClient = sqsSpoolerBuilder.sqsClient;
    }

    this.receivedMessages = new LinkedList<>();

    // Runs last because it needs both sqsClient and queueUrl. Its AWS errors are only logged, so
    // the constructor still succeeds when the queue attribute cannot be read or set.
    updateVisibilityTimeout();
  }

  /**
   * Serializes the Record and sends it to the AWS SQS Queue.
   * .
   * @param record MLOps Record object to be serialized and enqueued.
   * @return True or False to indicate whether the message is sent successfully.
   */
  @Override
  public boolean enqueue(Record record) {
    try {
      String message = record.toJson();
      this.sendMessage(message);
    } catch (DRCommonException ex) {
      logger.error(String.format("Failed to serialize data record, cause is %s", ex.getMessage()));
      return false;
    } catch (AmazonServiceException ase) {
      logger.error(
          String.format(
              "Failed to send messages to AWS SQS queue (%s), cause is %s, %s",
              queueUrl, ase.getMessage(), ase.getErrorMessage()));
      return false;
    } catch (AmazonClientException ace) {
      logger.error(
          String.format(
              "Failed to connect to AWS SQS queue (%s), cause is %s", queueUrl, ace.getMessage()));
      return false;
    }
    return true;
  }

  /**
   * Deserializes the messages to Records from AWS SQS Queue.
   * .
   * @return A Record object, or null if no record is available or an error occurred.
   */
  @Override
  public Record dequeue() {
    Record record;
    try {
      // The buffer is refilled only once it is empty. A receive that returns no messages leaves it
      // empty, and dequeue then returns null.
      if (this.receivedMessages.isEmpty()) {
        this.receivedMessages.addAll(this.receiveMessages());
      }
      record = this.retrieveRecord();
    } catch (DRCommonException ex) {
      logger.error(String.format("Failed to deserialize data record, cause is %s", ex.getMessage()));
      return null;
    } catch (AmazonServiceException ase) {
      logger.error(
          String.format(
              "Failed to send messages to AWS SQS queue (%s), cause is %s, %s",
              queueUrl, ase.getMessage(), ase.getErrorMessage()));
      return null;
    } catch (AmazonClientException ace) {
      logger.error(
          String.format(
              "Failed to connect to AWS SQS queue (%s), cause is %s", queueUrl, ace.getMessage()));
      return null;
    }
    return record;
  }

  /**
   * Internal method to retrieve and remove the head of the currently waiting record queue.
   * .
   * @return Returns a Record object, or null if no message is waiting.
   * @throws DRCommonException If an error occurs during parsing data.
   */
  private Record retrieveRecord() throws DRCommonException {
    if (this.receivedMessages.isEmpty()) {
      return null;
    }

    Message message = receivedMessages.getFirst();
    // The head is removed before parsing. A message whose body fails to parse is dropped, and the
    // next call moves on to the following one.
    receivedMessages.removeFirst();

    return Record.fromJson(message.getBody());
  }

  /**
   * Sends the message to AWS SQS Queue.
   * .
   * @param message A message string serialized from Record object.
   */
  public void sendMessage(String message) {
    this.sqsClient.sendMessage(new SendMessageRequest(this.queueUrl, message));
  }

  /**
   * Sends a list of message to AWS SQS Queue.
   * .
   * @param listOfMessages A list of message strings serialized from Record object.
   */
  public void sendMessageBatch(List<String> listOfMessages) {
    List<SendMessageBatchRequestEntry> listOfMessageEntries = new ArrayList<>();
    for (String messageBody : listOfMessages) {
      // A random UUID gives each entry an id that is unique within the batch request.
      String messageId = UUID.randomUUID().toString();
      listOfMessageEntries.add(new SendMessageBatchRequestEntry(messageId, messageBody));
    }

    this.sqsClient.sendMessageBatch(this.queueUrl, listOfMessageEntries);
  }

  /**
   * Sends a receive message request to AWS SQS and delete the messages after receiving.
   * .
   * @return A list of Message object from the response.
   */
  public List<Message> receiveMessages() {
    List<Message> messages =
        this.sqsClient.receiveMessage(new ReceiveMessageRequest(this.queueUrl)).getMessages();

    // Messages are deleted as soon as they are received, before any is parsed. Buffered messages
    // therefore never reappear when the visibility timeout expires.
    this.deleteMessageBatch(messages);

    return messages;
  }

  /**
   * Sends a request to set the visibility timeout value for the specified queue in seconds.
   * .
   * @param visibilityTimeoutSeconds Message timeout value in seconds.
   */
  public void setVisibilityTimeOut(String visibilityTimeoutSeconds) {
    SetQueueAttributesRequest request =
        new SetQueueAttributesRequest()
            .withQueueUrl(this.queueUrl)
            .addAttributesEntry(
                QueueAttributeName.VisibilityTimeout.toString(), visibilityTimeoutSeconds);

    this.sqsClient.setQueueAttributes(request);
  }

  /**
   * Deletes the specified message from the queue.
   * .
   * @param message A message object to be deleted from the queue.
   */
  public void deleteMessage(Message message) {
    this.sqsClient.deleteMessage(this.queueUrl, message.getReceiptHandle());
  }

  /**
   * Deletes the specified batch of messages from the queue.
   * .
   * @param listOfMessages A list of message objects to be deleted from the queue.
   */
  public void deleteMessageBatch(List<Message> listOfMessages) {
    List<DeleteMessageBatchRequestEntry> listOfDeleteBatchRequestEntries = new ArrayList<>();
    for (Message message : listOfMessages) {
      listOfDeleteBatchRequestEntries.add(
          new DeleteMessageBatchRequestEntry(message.getMessageId(), message.getReceiptHandle()));
      // SQS takes at most 10 entries per batch delete, so entries are sent in full chunks. For
      // example, 23 messages go out as 10, 10 and 3.
      if (listOfDeleteBatchRequestEntries.size() == MAX_BATCH_NUMBER) {
        this.sqsClient.deleteMessageBatch(this.queueUrl, listOfDeleteBatchRequestEntries);
        listOfDeleteBatchRequestEntries.clear();
      }
    }

    // Sends the last partial chunk. An empty input list sends no request at all.
    if (!listOfDeleteBatchRequestEntries.isEmpty()) {
      this.sqsClient.deleteMessageBatch(this.queueUrl, listOfDeleteBatchRequestEntries);
    }
  }

  /** Sets the default visibility timeout if it is not set or is lower than the default. */
  public void updateVisibilityTimeout() {
    String visibilityTimeout = QueueAttributeName.VisibilityTimeout.toString();

    try {
      GetQueueAttributesResult queueAttributesResult =
          this.sqsClient.getQueueAttributes(
              this.queueUrl, Arrays.asList(visibilityTimeout));

      if (queueAttributesResult.getAttributes().containsKey(visibilityTimeout)) {
        long currentSqsVisibilityTimeout = Long.parseLong(queueAttributesResult.getAttributes()
                .get(visibilityTimeout));

        // The timeout is only ever raised to 120 seconds, never lowered. A queue already set
        // higher keeps its value.
        if (currentSqsVisibilityTimeout < VISIBILITY_TIMEOUT_IN_SECOND) {
          this.setVisibilityTimeOut(String.valueOf(VISIBILITY_TIMEOUT_IN_SECOND));
        }
      } else {
        // If the attribute is absent from the response, the default is applied.
        this.setVisibilityTimeOut(String.valueOf(VISIBILITY_TIMEOUT_IN_SECOND));
      }
    } catch (AmazonServiceException ase) {
      logger.error(
              String.format(
                      "Failed to set message visibility timeout to AWS SQS queue (%s), cause is %s, %s",
                      this.queueUrl, ase.getMessage(), ase.getErrorMessage()));
    } catch (AmazonClientException ace) {
      logger.error(
              String.format(
                      "Failed to connect to AWS SQS queue (%s), cause is %s", this.queueUrl, ace.getMessage()));
    }
  }

  /**
   * Validate the queue url.
   * .
   * @param url URL for the queue.
   * @return True or False to indicate if the URL is valid.
   * @throws DRCommonException If the URL passed is a null, empty or not a valid URL.
   */
  private boolean isUrlValid(String url) throws DRCommonException {
    if (url == null || url.isEmpty()) {
      throw new DRCommonException("AWS SQS queue URL is empty");
    }

    try {
      URL urlMethod = new URL(url);
      urlMethod.toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      throw new DRCommonException(
              "Invalid AWS SQS queue URL - " + url);
    }

    return true;
  }

  /**
   * Validate the AWS credentials.
   * .
   * @throws DRCommonException If any of the 3 AWS environment variables are missing.
   */
  public static void checkAWSCredentials() throws DRCommonException {
    List<String> awsConfigs =
            new ArrayList<String>(
                    Arrays.asList(AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY, AWS_REGION));
    List<String> emptyConfigs = new ArrayList<>();
    for (String config : awsConfigs) {
      // Only the absence of a variable is checked, not its value. All missing names are collected
      // so that a single exception reports every one of them.
      if(System.getenv(config) == null) {
        emptyConfigs.add(config);
      }
    }
    if (emptyConfigs.size() > 0) {
      throw new DRCommonException("Missing the following environment variables: " + String.join(", ", emptyConfigs));
    }
  }

  /**
   * A builder class for constructing an SQSSpooler.
   */
  public static class Builder {
    private AmazonSQS sqsClient;
    private String queueUrl;

    /**
     * Both builder fields are optional here. A missing queue URL is rejected by the constructor.
     */
    public SQSSpooler build() throws DRCommonException {
      return new SQSSpooler(this);
    }

    public Builder setQueueUrl(String queueUrl) {
      this.queueUrl = queueUrl;
      return this;
    }

    public Builder setSqsClient(AmazonSQS sqsClient) {
      this.sqsClient = sqsClient;
      return this;
    }
  }
}
