/*
 * Translates between channel and spooler identifiers and normalizes channel config keys.
 * standardizeConfigKey maps a user-facing key, qualified by spooler type, to an MLOPS_* name such
 * as the MLOPS_FILESYSTEM_DIRECTORY key that AgentConfig writes. ChannelTypeToOutputType and
 * spoolerTypeToApiKeyName map enum values to a spooler type or a short name, and getSpoolerType
 * reads the type from a MappedConfig. All methods are static and stateless over immutable tables,
 * so the order of calls does not matter.
 */
package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.channels.ChannelType;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConfigHelper {
  private static final Logger logger = LoggerFactory.getLogger(AgentConfigHelper.class);

  /**
   * Keys that apply to every spooler type; standardizeConfigKey checks them before the
   * type-specific table.
   */
  private static final Map<String, String> genericConfigKeys =
      ImmutableMap.<String, String>builder().put("name", "CHANNEL_NAME").build();

  /**
   * Keyed by spooler type plus key, because the same key maps differently per type, e.g.
   * "queueUrl" for SQS versus RabbitMQ. Pair compares by value, so a freshly built Pair finds its
   * entry.
   */
  private static final Map<Pair<SpoolerType, String>, String> standardizedConfigKeyNames =
      ImmutableMap.<Pair<SpoolerType, String>, String>builder()
          .put(
              Pair.with(SpoolerType.FILESYSTEM, "spoolDirectoryPath"),
              "MLOPS_FILESYSTEM_DIRECTORY")
          .put(
              Pair.with(SpoolerType.FILESYSTEM, "ackDeadline"),
              "MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE")
          .put(
              Pair.with(SpoolerType.RABBITMQ, "queueUrl"), "MLOPS_RABBITMQ_QUEUE_URL")
          .put(
              Pair.with(SpoolerType.RABBITMQ, "queueName"), "MLOPS_RABBITMQ_QUEUE_NAME")
          .put(
              Pair.with(SpoolerType.RABBITMQ, "caCertificatePath"),
              "MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH")
          .put(
              Pair.with(SpoolerType.RABBITMQ, "certificatePath"),
              "MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH")
          .put(
              Pair.with(SpoolerType.RABBITMQ, "keyfilePath"),
              "MLOPS_RABBITMQ_SSL_KEYFILE_PATH")
          .put(
              Pair.with(SpoolerType.RABBITMQ, "tlsVersion"),
              "MLOPS_RABBITMQ_SSL_TLS_VERSION")
          .put(Pair.with(SpoolerType.SQS, "queueUrl"), "MLOPS_SQS_QUEUE_URL")
          .put(Pair.with(SpoolerType.SQS, "queueName"), "MLOPS_SQS_QUEUE_NAME")
          .put(Pair.with(SpoolerType.SQS, "visibilityTimeout"), "MLOPS_SQS_VISIBILITY_TIMEOUT")
          .put(Pair.with(SpoolerType.PUBSUB, "projectId"), "MLOPS_PUBSUB_PROJECT_ID")
          .put(Pair.with(SpoolerType.PUBSUB, "topicName"), "MLOPS_PUBSUB_TOPIC_NAME")
          .put(
              Pair.with(SpoolerType.PUBSUB, "subscriptionName"),
              "MLOPS_PUBSUB_SUBSCRIPTION_NAME")
          .put(
              Pair.with(SpoolerType.PUBSUB, "ackDeadline"),
              "MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE")
          .put(Pair.with(SpoolerType.KAFKA, "topicName"), "MLOPS_KAFKA_TOPIC_NAME")
          .put(Pair.with(SpoolerType.KAFKA, "bootstrapServers"), "MLOPS_KAFKA_BOOTSTRAP_SERVERS")
          .put(
              Pair.with(SpoolerType.KAFKA, "ackDeadline"),
              "MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE")
          .build();

  /**
   * Logs and returns the type MappedConfig reports; when that lookup throws DRCommonException, the
   * exception is swallowed and NONE is returned, so callers never see it.
   */
  public static SpoolerType getSpoolerType(MappedConfig config) {
    try {
      SpoolerType spoolerType = config.getSpoolerType();
      logger.info("Environment variable set for '" + spoolerType + "'. Overriding with that value.");
      return spoolerType;
    } catch (DRCommonException e) {
      // no spooler type configured
    }
    return SpoolerType.NONE;
  }

  /**
   * Each spool channel maps to its spooler type; any other channel type yields INVALID rather than
   * an exception.
   */
  public static SpoolerType ChannelTypeToOutputType(ChannelType channelType) {
    switch (channelType) {
      case FS_SPOOL:
        return SpoolerType.FILESYSTEM;
      case RABBITMQ_SPOOL:
        return SpoolerType.RABBITMQ;
      case SQS_SPOOL:
        return SpoolerType.SQS;
      case PUBSUB_SPOOL:
        return SpoolerType.PUBSUB;
      case KAFKA_SPOOL:
        return SpoolerType.KAFKA;
      default:
        return SpoolerType.INVALID;
    }
  }

  /**
   * Returns the short name for each listed type; NONE, INVALID and any other type fall to
   * "invalid".
   */
  public static String spoolerTypeToApiKeyName(SpoolerType spoolerType) {
    switch (spoolerType) {
      case STDOUT:
        return "stdout";
      case FILESYSTEM:
        return "filesystem";
      case SQS:
        return "sqs";
      case RABBITMQ:
        return "rabbitMQ";
      case PUBSUB:
        return "pubSub";
      case KAFKA:
        return "kafka";
      case MEMORY:
        return "memory";
      case ASYNC_MEMORY:
        return "asyncMemory";
      default:
        return "invalid";
    }
  }

  /**
   * Example: ("name") gives "CHANNEL_NAME" for any type; (SQS, "queueUrl") gives
   * "MLOPS_SQS_QUEUE_URL"; (KAFKA, "queueUrl") has no entry and comes back unchanged as
   * "queueUrl".
   */
  public static String standardizeConfigKey(SpoolerType spoolerType, String inputKey) {
    if (genericConfigKeys.containsKey(inputKey)) {
      return genericConfigKeys.get(inputKey);
    } else {
      return standardizedConfigKeyNames.getOrDefault(Pair.with(spoolerType, inputKey), inputKey);
    }
  }
}
