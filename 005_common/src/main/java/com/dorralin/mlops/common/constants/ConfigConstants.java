/*
 * Holds the catalogue of configuration variable names the program recognises, each tied to a
 * declared value type, plus a table mapping deprecated names to their replacements. The
 * constructor fills both instance maps, so every lookup goes through a constructed instance.
 * getConfigKey first rewrites a deprecated name to its new one, then returns the registered key
 * whose name ends with the given text, ignoring case. verifyAllStaticStringMembersAreRegistered
 * uses reflection to check that each static String constant declared here appears in one of the
 * two maps, so a constant added without a matching registration is reported.
 */
package com.dorralin.mlops.common.constants;

import com.dorralin.mlops.common.exceptions.DRVarNotFound;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigConstants {

    /**
     * Only tags a registered key with the kind of value it holds; nothing in this class reads or
     * converts a value by it.
     */
    public static enum KeyType {
        STRING_KEY,
        INT_KEY,
        BOOLEAN_KEY,
        FLOAT_KEY
    }

    /**
     * Pairs a variable name with its KeyType; for each registered instance, keyName equals its map
     * key in configKeysMap. getConfigKey returns the map's own instance and the fields are public,
     * so a caller that changes them changes the shared registry entry.
     */
    public static class ConfigKey {
        public String keyName;
        public KeyType keyType;

        public ConfigKey(String keyName, KeyType keyType) {
            this.keyName = keyName;
            this.keyType = keyType;
        }

        /**
         * Used in the ambiguous-key warning, both for the chosen key and, through the list's own
         * toString, for every candidate.
         */
        @Override
        public String toString() {
            return "key: " + keyName + " type: " + keyType;
        }
    }

    /**
     * Static but of type Logger, so the reflection check skips it at its String type test.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigConstants.class);
    /**
     * Registered name to its descriptor; filled only by the constructor through registerConfigKey
     * and read by the lookup methods and the registration check.
     */
    private HashMap<String, ConfigKey> configKeysMap = new HashMap<>();
    /**
     * Deprecated names live only here and are never registered in configKeysMap, so getAllKeys
     * omits them.
     */
    private HashMap<String, String> renameMap = new HashMap<>(); // key is name old, value is new name.

    // base params
    public static final String SERVICE_URL = "MLOPS_SERVICE_URL";
    /**
     * Lookups and the registration check work on these string values, not on the constant names,
     * so it is a constant's value that must be registered in the constructor.
     */
    public static final String API_TOKEN = "MLOPS_API_TOKEN";
    public static final String MLOPS_DORRALIN_APP_VERSION = "MLOPS_DORRALIN_APP_VERSION";
    public static final String MLOPS_MAX_FEATURES_TO_MONITOR = "MLOPS_MAX_FEATURES_TO_MONITOR";
    public static final String MLOPS_SAMPLES_GROUP_SIZE_FOR_MLOPS_API_ENDPOINT = "MLOPS_SAMPLES_GROUP_SIZE_FOR_MLOPS_API_ENDPOINT";
    public static final String MLOPS_MAX_GROUPS_FOR_MLOPS_API_ENDPOINT = "MLOPS_MAX_GROUPS_FOR_MLOPS_API_ENDPOINT";
    public static final String MLOPS_MAX_ROWS_FOR_MLOPS_API_ENDPOINT = "MLOPS_MAX_ROWS_FOR_MLOPS_API_ENDPOINT";
    public static final String MLOPS_MAX_ACTUALS_ROWS_FOR_MLOPS_API_ENDPOINT = "MLOPS_MAX_ACTUALS_ROWS_FOR_MLOPS_API_ENDPOINT";

    public static final String DEPLOYMENT_ID_STR = "MLOPS_DEPLOYMENT_ID";
    public static final String MODEL_ID_STR = "MLOPS_MODEL_ID";
    public static final String ASSOCIATION_ID_COLUMN_NAME_STR = "MLOPS_ASSOCIATION_ID_COLUMN_NAME";
    public static final String FEATURE_TYPES_JSON = "MLOPS_FEATURE_TYPES_JSON";
    public static final String FEATURE_TYPES_FILENAME = "MLOPS_FEATURE_TYPES_FILENAME";

    public static final String ASYNC_REPORTING_STR = "MLOPS_ASYNC_REPORTING";
    public static final String REPORT_QUEUE_MAX_SIZE_STR = "MLOPS_REPORT_QUEUE_MAX_SIZE";
    public static final String REPORT_QUEUE_NUM_LISTS_STR = "MLOPS_REPORT_QUEUE_NUM_LISTS";
    public static final String REPORT_QUEUE_LIST_SIZE_STR = "MLOPS_REPORT_QUEUE_LIST_SIZE";
    public static final String TIMEOUT_PROCESS_QUEUE_MS_STR = "MLOPS_TIMEOUT_PROCESS_QUEUE_MS";

    /**
     * This value has no MLOPS_ prefix; getConfigKey("NAME") matches it together with
     * MLOPS_KAFKA_TOPIC_NAME, MLOPS_SQS_QUEUE_NAME, MLOPS_FEATURE_TYPES_FILENAME and other names
     * ending in NAME, so such a short lookup is resolved as ambiguous.
     */
    public static final String CHANNEL_NAME_STR = "CHANNEL_NAME";
    public static final String SPOOLER_TYPE_STR = "MLOPS_SPOOLER_TYPE";
    public static final String SPOOLER_ACTION_STR = "MLOPS_SPOOLER_ACTION";
    public static final String SPOOLER_INCLUDE_CHECKSUM_STR = "MLOPS_SPOOLER_CHECKSUM";
    public static final String FEATURE_DATA_ROWS_IN_ONE_MESSAGE_STR = "MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE";
    public static final String SPOOLER_DEQUEUE_ACK_RECORDS = "MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS";
    public static final String SPOOLER_CONFIG_RECORD_DELIMITER = "MLOPS_SPOOLER_CONFIG_RECORD_DELIMITER";
    public static final String SPOOLER_CONFIG_KEY_VALUE_SEPARATOR = "MLOPS_SPOOLER_CONFIG_KEY_VALUE_SEPARATOR";

    public static final String STAT_AGGREGATION_HISTOGRAM_BIN_COUNT = "MLOPS_STATS_AGGREGATION_HISTOGRAM_BIN_COUNT";
    public static final String STAT_AGGREGATION_DISTINCT_CATEGORY_COUNT = "MLOPS_STATS_AGGREGATION_DISTINCT_CATEGORY_COUNT";
    public static final String STAT_AGGREGATION_SEGMENT_VALUE_COUNT = "MLOPS_STATS_AGGREGATION_SEGMENT_VALUE_COUNT";

    public static final String STAT_AGGREGATION_PREDICTION_TS_COLUMN_NAME = "MLOPS_STATS_AGGREGATION_PREDICTION_TS_COLUMN_NAME";
    public static final String STAT_AGGREGATION_PREDICTION_TS_COLUMN_FORMAT = "MLOPS_STATS_AGGREGATION_PREDICTION_TS_COLUMN_FORMAT";
    public static final String STAT_AGGREGATION_SEGMENT_ATTRIBUTES = "MLOPS_STATS_AGGREGATION_SEGMENT_ATTRIBUTES";
    public static final String STAT_AGGREGATION_AUTO_SAMPLING_PERCENTAGE = "MLOPS_STATS_AGGREGATION_AUTO_SAMPLING_PERCENTAGE";

    // filesystem spooler params
    public static final String FILESYSTEM_DIRECTORY_STR = "MLOPS_FILESYSTEM_DIRECTORY";
    /**
     * In this filesystem group, every key except the acknowledgement deadline and lockfile keys
     * also receives lookups made with a deprecated spooler name through renameMap.
     */
    public static final String FILESYSTEM_MAX_FILE_SIZE_STR = "MLOPS_FILESYSTEM_MAX_FILE_SIZE";
    public static final String FILESYSTEM_MAX_NUM_FILES_STR = "MLOPS_FILESYSTEM_MAX_NUM_FILES";
    public static final String FILESYSTEM_METADATA_FILE_STR = "MLOPS_FILESYSTEM_METADATA_FILE";
    public static final String FILESYSTEM_ACK_DEADLINE_STR = "MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE";
    public static final String FILESYSTEM_SKIP_LOCKFILE_STR = "MLOPS_FILESYSTEM_SKIP_LOCKFILE_CHECK";

    /**
     * Declared apart from the other spooler keys but registered with them in the constructor as a
     * STRING_KEY.
     */
    public static final String MLOPS_SPOOLER_DATA_FORMAT = "MLOPS_SPOOLER_DATA_FORMAT";

    // SQS
    public static final String SQS_QUEUE_URL_STR = "MLOPS_SQS_QUEUE_URL";
    public static final String SQS_QUEUE_NAME_STR = "MLOPS_SQS_QUEUE_NAME";
    public static final String SQS_VISIBILITY_TIMEOUT_STR = "MLOPS_SQS_VISIBILITY_TIMEOUT";

    // RabbitMQ
    public static final String RABBITMQ_QUEUE_URL_STR = "MLOPS_RABBITMQ_QUEUE_URL";
    /**
     * MLOPS_RABBITMQ_QUEUE_URL also answers lookups made with the deprecated MLOPS_RABBITMQ_URL.
     */
    public static final String RABBITMQ_QUEUE_NAME_STR = "MLOPS_RABBITMQ_QUEUE_NAME";
    public static final String RABBITMQ_SSL_CERTIFICATE_PATH_STR = "MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH";
    public static final String RABBITMQ_SSL_KEYFILE_PATH_STR = "MLOPS_RABBITMQ_SSL_KEYFILE_PATH";
    public static final String RABBITMQ_SSL_CA_CERTIFICATE_PATH_STR = "MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH";
    public static final String RABBITMQ_SSL_TLS_VERSION_STR = "MLOPS_RABBITMQ_SSL_TLS_VERSION";

    // PubSub
    public static final String PUBSUB_PROJECT_ID_STR = "MLOPS_PUBSUB_PROJECT_ID";
    public static final String PUBSUB_TOPIC_NAME_STR = "MLOPS_PUBSUB_TOPIC_NAME";
    public static final String PUBSUB_SUBSCRIPTION_NAME_STR = "MLOPS_PUBSUB_SUBSCRIPTION_NAME";
    public static final String PUBSUB_ACK_DEADLINE_STR = "MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE";
    public static final String PUBSUB_CREDENTIALS_STR = "MLOPS_PUBSUB_CREDENTIALS_SECRET";

    // Kafka
    public static final String KAFKA_TOPIC_NAME = "MLOPS_KAFKA_TOPIC_NAME";
    /**
     * Several Kafka values share suffixes with each other and with agent keys:
     * getConfigKey("TIMEOUT_MS") matches the poll, request, session and delivery timeouts plus the
     * two agent timeouts, so a short suffix resolves to whichever candidate comes first.
     */
    public static final String KAFKA_BOOTSTRAP_SERVERS = "MLOPS_KAFKA_BOOTSTRAP_SERVERS";
    public static final String KAFKA_CONSUMER_POLL_TIMEOUT_MS = "MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS";
    public static final String KAFKA_BUFFER_MAX_KB = "MLOPS_KAFKA_BUFFER_MAX_KB";
    public static final String KAFKA_MESSAGE_BYTE_SIZE_LIMIT = "MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT";
    public static final String KAFKA_AUTO_RELEASE_OFFSET = "MLOPS_KAFKA_AUTO_RELEASE_OFFSET";
    public static final String KAFKA_MAX_FLUSH_MS = "MLOPS_KAFKA_MAX_FLUSH_MS";
    public static final String KAFKA_CONSUMER_GROUP_ID = "MLOPS_KAFKA_CONSUMER_GROUP_ID";
    public static final String KAFKA_CONSUMER_MAX_NUM_MESSAGES = "MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES";
    public static final String KAFKA_ACK_DEADLINE_STR = "MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE";
    public static final String KAFKA_REQUEST_TIMEOUT_MS = "MLOPS_KAFKA_REQUEST_TIMEOUT_MS";
    public static final String KAFKA_SESSION_TIMEOUT_MS = "MLOPS_KAFKA_SESSION_TIMEOUT_MS";
    public static final String KAFKA_DELIVERY_TIMEOUT_MS = "MLOPS_KAFKA_DELIVERY_TIMEOUT_MS";
    public static final String KAFKA_METADATA_MAX_AGE_MS = "MLOPS_KAFKA_METADATA_MAX_AGE_MS";
    public static final String KAFKA_CONNECTIONS_MAX_IDLE_MS = "MLOPS_KAFKA_CONNECTIONS_MAX_IDLE_MS";
    public static final String KAFKA_LINGER_MS = "MLOPS_KAFKA_LINGER_MS";
    public static final String KAFKA_SSL_TRUSTSTORE_LOCATION = "MLOPS_KAFKA_SSL_TRUSTSTORE_LOCATION";
    public static final String KAFKA_SSL_KEYSTORE_LOCATION = "MLOPS_KAFKA_SSL_KEYSTORE_LOCATION";
    public static final String KAFKA_SSL_KEYSTORE_PASSWORD = "MLOPS_KAFKA_SSL_KEYSTORE_PASSWORD";
    public static final String KAFKA_SSL_KEY_PASSWORD = "MLOPS_KAFKA_SSL_KEY_PASSWORD";
    public static final String KAFKA_SECURITY_PROTOCOL = "MLOPS_KAFKA_SECURITY_PROTOCOL";
    public static final String KAFKA_SASL_MECHANISM = "MLOPS_KAFKA_SASL_MECHANISM";
    public static final String KAFKA_SASL_JAAS_CONFIG = "MLOPS_KAFKA_SASL_JAAS_CONFIG";
    public static final String KAFKA_SASL_LOGIN_CALLBACK_CLASS = "MLOPS_KAFKA_SASL_LOGIN_CALLBACK_CLASS";

    // Memory Queue
    public static final String MEMORY_QUEUE_URL_STR = "MLOPS_MEMORY_QUEUE_URL";

    // Agent specific params
    public static final String AGENT_RUN_ONCE = "MLOPS_AGENT_RUN_ONCE";
    public static final String AGENT_DRYRUN = "MLOPS_AGENT_DRYRUN";
    public static final String AGENT_SHUTDOWN_WAIT_SECS = "MLOPS_AGENT_SHUTDOWN_WAIT_SECS";
    public static final String AGENT_VERIFY_SSL = "MLOPS_AGENT_VERIFY_SSL";
    public static final String AGENT_HTTP_CONCURRENT_REQUESTS = "MLOPS_AGENT_HTTP_CONCURRENT_REQUESTS";
    public static final String AGENT_PENDING_RECORDS_TIMEOUT_MS = "MLOPS_AGENT_PENDING_RECORDS_TIMEOUT_MS";
    public static final String AGENT_MAX_AGGREGATED_SIZE = "MLOPS_AGENT_MAX_AGGREGATED_SIZE";
    public static final String AGENT_WAIT_FOR_GROUP_WORKER_TIMEOUT_MS = "MLOPS_AGENT_WAIT_FOR_GROUP_WORKER_TIMEOUT_MS";
    public static final String AGENT_PREDICTION_ENVIRONMENT_ID = "MLOPS_AGENT_PREDICTION_ENVIRONMENT_ID";
    public static final String AGENT_PING_MSG_FREQUENCY_MS = "MLOPS_AGENT_PING_MSG_FREQUENCY_MS";
    /**
     * The value omits the AGENT part of the constant name, so
     * getConfigKey("AGENT_REPORT_INTERNAL_STATS_FREQUENCY_MS") finds no key and throws, while
     * "REPORT_INTERNAL_STATS_FREQUENCY_MS" or the full value resolves.
     */
    public static final String AGENT_REPORT_INTERNAL_STATS_FREQUENCY_MS = "MLOPS_REPORT_INTERNAL_STATS_FREQUENCY_MS";

    // Supported environment variables for prediction server and model connector
    public static final String PRED_ENV_ID_KEY = "MLOPS_BOSUN_PRED_ENV_ID";
    public static final String PRED_ENV_TYPE_KEY = "MLOPS_BOSUN_PRED_ENV_TYPE";
    public static final String PRED_ENV_PLATFORM_KEY = "MLOPS_BOSUN_PRED_ENV_PLATFORM";
    public static final String PRED_ENV_ENABLE_MONITORING_KEY = "MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING";
    public static final String PRED_ENV_MLOPS_MONITORING_URL = "MLOPS_BOSUN_MONITORING_URL";
    public static final String PRED_ENV_MLOPS_MONITORING_TOKEN = "MLOPS_BOSUN_MONITORING_TOKEN";
    public static final String MODEL_CONNECTOR_TYPE_KEY = "MLOPS_BOSUN_MODEL_CONNECTOR_TYPE";
    public static final String MODEL_CONNECTOR_SCRATCH_DIR_KEY = "MLOPS_BOSUN_MODEL_CONNECTOR_SCRATCH_DIR";
    public static final String CONFIGURATION_SERVICE_TAG_KEY = "MLOPS_BOSUN_CONFIGURATION_SERVICE_TAG";
    public static final String CONFIGURATION_SERVICE_TYPE_KEY = "MLOPS_BOSUN_CONFIGURATION_SERVICE_TYPE";
    public static final String CONFIGURATION_SERVICE_CONN_DETAIL_KEY = "MLOPS_BOSUN_CONFIGURATION_SERVICE_CONN_DETAIL";

    // Deprecated old names, mapped to their new names
    public static final String OUTPUT_TYPE_STR = "MLOPS_OUTPUT_TYPE";
    /**
     * These deprecated names go only into renameMap: getConfigKey reaches them only through
     * translation, and the registration check accepts them through its renameMap test. Because
     * INCLUDE_CHECKSUM is the only deprecated name ending in CHECKSUM, getConfigKey("CHECKSUM") is
     * rewritten to MLOPS_SPOOLER_CHECKSUM with a deprecation warning.
     */
    public static final String INCLUDE_CHECKSUM_STR = "INCLUDE_CHECKSUM";
    public static final String SPOOLER_DIR_PATH_STR = "MLOPS_SPOOLER_DIR_PATH";
    public static final String SPOOLER_FILE_MAX_SIZE_STR = "MLOPS_SPOOLER_FILE_MAX_SIZE";
    public static final String SPOOLER_MAX_FILES_STR = "MLOPS_SPOOLER_MAX_FILES";
    public static final String SPOOLER_METADATA_FILE = "MLOPS_SPOOLER_METADATA_FILE";
    public static final String RABBITMQ_URL_STR = "MLOPS_RABBITMQ_URL";

    /**
     * A second call with the same name replaces the earlier descriptor, so the last registration's
     * type wins and getAllKeys still lists the name once.
     */
    private void registerConfigKey(String keyStr, KeyType keyType) {
        configKeysMap.put(keyStr, new ConfigKey(keyStr, keyType));
    }

    /**
     * Throws DRVarNotFound naming the first static String field whose value is neither a
     * registered name nor a deprecated name. "First" follows the array from getDeclaredFields,
     * whose order the platform does not guarantee. Only values are compared, so two constants with
     * the same value pass or fail together.
     */
    public void verifyAllStaticStringMembersAreRegistered() throws DRVarNotFound {
        // Covers every field declared in this class, private ones included, so the instance maps
        // and the logger are present here and must be filtered out below.
        Field fields[] = ConfigConstants.class.getDeclaredFields();

        //List of Static fields
        List<Field> staticFields = new ArrayList<Field>();
        // Keeping only static fields matters because get(null) in the loop below reads a field
        // without an instance, which works only for statics.
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                staticFields.add(field);
            }
        }
        try {
            for (Field constantField : staticFields){
                // Skips static fields of other types, such as logger.
                if (constantField.getType() != String.class)
                    continue;
                // The comparison is exact and case-sensitive on the constant's value, unlike the
                // case-insensitive suffix matching in getConfigKey.
                if (configKeysMap.containsKey(constantField.get(null)))
                    continue;
                // if it is old key, we also let it go, those keys are auto-warn.
                if (renameMap.containsKey(constantField.get(null)))
                    continue;
                // Stops at the first unregistered constant, so with several missing registrations
                // only one is reported per run.
                throw new DRVarNotFound("Variable " + constantField.getName() + " is not handled in config list");
            }
        } catch (IllegalAccessException e) {
            // Wrapped so that callers deal with a single checked exception type.
            throw new DRVarNotFound("Error in constant definition: " + e);
        }
    }

    /**
     * Each renameMap value put below must be a name registered above; otherwise getConfigKey's
     * search after translation finds nothing and throws.
     */
    public ConfigConstants() {
        registerConfigKey(DEPLOYMENT_ID_STR, KeyType.STRING_KEY);
        registerConfigKey(MODEL_ID_STR, KeyType.STRING_KEY);
        registerConfigKey(ASSOCIATION_ID_COLUMN_NAME_STR, KeyType.STRING_KEY);
        registerConfigKey(SERVICE_URL, KeyType.STRING_KEY);
        registerConfigKey(API_TOKEN, KeyType.STRING_KEY);
        registerConfigKey(MLOPS_DORRALIN_APP_VERSION, KeyType.STRING_KEY);
        registerConfigKey(MLOPS_MAX_FEATURES_TO_MONITOR, KeyType.INT_KEY);
        registerConfigKey(MLOPS_SAMPLES_GROUP_SIZE_FOR_MLOPS_API_ENDPOINT, KeyType.INT_KEY);
        registerConfigKey(MLOPS_MAX_GROUPS_FOR_MLOPS_API_ENDPOINT, KeyType.INT_KEY);
        registerConfigKey(MLOPS_MAX_ROWS_FOR_MLOPS_API_ENDPOINT, KeyType.INT_KEY);
        registerConfigKey(MLOPS_MAX_ACTUALS_ROWS_FOR_MLOPS_API_ENDPOINT, KeyType.INT_KEY);

        // shared
        registerConfigKey(ASYNC_REPORTING_STR, KeyType.BOOLEAN_KEY);
        registerConfigKey(REPORT_QUEUE_MAX_SIZE_STR, KeyType.INT_KEY);
        registerConfigKey(REPORT_QUEUE_LIST_SIZE_STR, KeyType.INT_KEY);
        registerConfigKey(REPORT_QUEUE_NUM_LISTS_STR, KeyType.INT_KEY);
        registerConfigKey(TIMEOUT_PROCESS_QUEUE_MS_STR, KeyType.INT_KEY);

        registerConfigKey(STAT_AGGREGATION_HISTOGRAM_BIN_COUNT, KeyType.INT_KEY);
        registerConfigKey(STAT_AGGREGATION_DISTINCT_CATEGORY_COUNT, KeyType.INT_KEY);
        registerConfigKey(STAT_AGGREGATION_SEGMENT_VALUE_COUNT, KeyType.INT_KEY);

        registerConfigKey(STAT_AGGREGATION_PREDICTION_TS_COLUMN_NAME, KeyType.STRING_KEY);
        registerConfigKey(STAT_AGGREGATION_PREDICTION_TS_COLUMN_FORMAT, KeyType.STRING_KEY);
        registerConfigKey(STAT_AGGREGATION_SEGMENT_ATTRIBUTES, KeyType.STRING_KEY);
        // The only FLOAT_KEY in the registry.
        registerConfigKey(STAT_AGGREGATION_AUTO_SAMPLING_PERCENTAGE, KeyType.FLOAT_KEY);
        // mlops lib
        registerConfigKey(FEATURE_TYPES_JSON, KeyType.STRING_KEY);
        registerConfigKey(FEATURE_TYPES_FILENAME, KeyType.STRING_KEY);

        registerConfigKey(CHANNEL_NAME_STR, KeyType.STRING_KEY);
        registerConfigKey(SPOOLER_TYPE_STR, KeyType.STRING_KEY);
        registerConfigKey(SPOOLER_ACTION_STR, KeyType.STRING_KEY);
        registerConfigKey(SPOOLER_INCLUDE_CHECKSUM_STR, KeyType.BOOLEAN_KEY);
        // Registered here with the spooler keys, although its constant is declared after the
        // filesystem group.
        registerConfigKey(MLOPS_SPOOLER_DATA_FORMAT, KeyType.STRING_KEY);
        registerConfigKey(FEATURE_DATA_ROWS_IN_ONE_MESSAGE_STR, KeyType.INT_KEY);

        registerConfigKey(SPOOLER_DEQUEUE_ACK_RECORDS, KeyType.BOOLEAN_KEY);
        registerConfigKey(SPOOLER_CONFIG_RECORD_DELIMITER, KeyType.STRING_KEY);
        registerConfigKey(SPOOLER_CONFIG_KEY_VALUE_SEPARATOR, KeyType.STRING_KEY);

        // filesystem
        registerConfigKey(FILESYSTEM_DIRECTORY_STR, KeyType.STRING_KEY);
        registerConfigKey(FILESYSTEM_MAX_FILE_SIZE_STR, KeyType.INT_KEY);
        registerConfigKey(FILESYSTEM_MAX_NUM_FILES_STR, KeyType.INT_KEY);
        registerConfigKey(FILESYSTEM_METADATA_FILE_STR, KeyType.STRING_KEY);
        registerConfigKey(FILESYSTEM_ACK_DEADLINE_STR, KeyType.INT_KEY);
        registerConfigKey(FILESYSTEM_SKIP_LOCKFILE_STR, KeyType.BOOLEAN_KEY);

        // SQS
        registerConfigKey(SQS_QUEUE_URL_STR, KeyType.STRING_KEY);
        registerConfigKey(SQS_QUEUE_NAME_STR, KeyType.STRING_KEY);
        registerConfigKey(SQS_VISIBILITY_TIMEOUT_STR, KeyType.INT_KEY);

        // RabbitMQ
        registerConfigKey(RABBITMQ_QUEUE_URL_STR, KeyType.STRING_KEY);
        registerConfigKey(RABBITMQ_QUEUE_NAME_STR, KeyType.STRING_KEY);
        // Registration order differs from declaration order, which has no effect because the map
        // keys by name.
        registerConfigKey(RABBITMQ_SSL_CA_CERTIFICATE_PATH_STR, KeyType.STRING_KEY);
        registerConfigKey(RABBITMQ_SSL_CERTIFICATE_PATH_STR, KeyType.STRING_KEY);
        registerConfigKey(RABBITMQ_SSL_KEYFILE_PATH_STR, KeyType.STRING_KEY);
        registerConfigKey(RABBITMQ_SSL_TLS_VERSION_STR, KeyType.STRING_KEY);

        // PubSub
        registerConfigKey(PUBSUB_PROJECT_ID_STR, KeyType.STRING_KEY);
        registerConfigKey(PUBSUB_TOPIC_NAME_STR, KeyType.STRING_KEY);
        registerConfigKey(PUBSUB_SUBSCRIPTION_NAME_STR, KeyType.STRING_KEY);
        registerConfigKey(PUBSUB_ACK_DEADLINE_STR, KeyType.INT_KEY);
        registerConfigKey(PUBSUB_CREDENTIALS_STR, KeyType.STRING_KEY);

        // Kafka
        registerConfigKey(KAFKA_BOOTSTRAP_SERVERS, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_TOPIC_NAME, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_CONSUMER_POLL_TIMEOUT_MS, KeyType.INT_KEY);
        registerConfigKey(KAFKA_MESSAGE_BYTE_SIZE_LIMIT, KeyType.INT_KEY);
        registerConfigKey(KAFKA_BUFFER_MAX_KB, KeyType.INT_KEY);
        registerConfigKey(KAFKA_AUTO_RELEASE_OFFSET, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_MAX_FLUSH_MS, KeyType.INT_KEY);
        registerConfigKey(KAFKA_CONSUMER_GROUP_ID, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_CONSUMER_MAX_NUM_MESSAGES, KeyType.INT_KEY);
        registerConfigKey(KAFKA_ACK_DEADLINE_STR, KeyType.INT_KEY);
        registerConfigKey(KAFKA_REQUEST_TIMEOUT_MS, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_SESSION_TIMEOUT_MS, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_DELIVERY_TIMEOUT_MS, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_METADATA_MAX_AGE_MS, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_CONNECTIONS_MAX_IDLE_MS, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_LINGER_MS, KeyType.STRING_KEY);

        // Kafka SSL and SASL
        registerConfigKey(KAFKA_SSL_TRUSTSTORE_LOCATION, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_SSL_KEYSTORE_LOCATION, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_SSL_KEYSTORE_PASSWORD, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_SSL_KEY_PASSWORD, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_SECURITY_PROTOCOL, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_SASL_MECHANISM, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_SASL_JAAS_CONFIG, KeyType.STRING_KEY);
        registerConfigKey(KAFKA_SASL_LOGIN_CALLBACK_CLASS, KeyType.STRING_KEY);

        // Memory Queue
        registerConfigKey(MEMORY_QUEUE_URL_STR, KeyType.STRING_KEY);

        // Agent specific params
        registerConfigKey(AGENT_RUN_ONCE, KeyType.BOOLEAN_KEY);
        registerConfigKey(AGENT_DRYRUN, KeyType.BOOLEAN_KEY);
        registerConfigKey(AGENT_SHUTDOWN_WAIT_SECS, KeyType.INT_KEY);
        registerConfigKey(AGENT_VERIFY_SSL, KeyType.BOOLEAN_KEY);
        registerConfigKey(AGENT_HTTP_CONCURRENT_REQUESTS, KeyType.INT_KEY);
        registerConfigKey(AGENT_PENDING_RECORDS_TIMEOUT_MS, KeyType.INT_KEY);
        registerConfigKey(AGENT_MAX_AGGREGATED_SIZE, KeyType.INT_KEY);
        registerConfigKey(AGENT_WAIT_FOR_GROUP_WORKER_TIMEOUT_MS, KeyType.INT_KEY);
        registerConfigKey(AGENT_PING_MSG_FREQUENCY_MS, KeyType.INT_KEY);
        registerConfigKey(AGENT_REPORT_INTERNAL_STATS_FREQUENCY_MS, KeyType.INT_KEY);

        registerConfigKey(AGENT_PREDICTION_ENVIRONMENT_ID, KeyType.STRING_KEY);

        // Supported environment variable for prediction server and model connector.
        registerConfigKey(PRED_ENV_ID_KEY, KeyType.STRING_KEY);
        registerConfigKey(PRED_ENV_TYPE_KEY, KeyType.STRING_KEY);
        registerConfigKey(PRED_ENV_PLATFORM_KEY, KeyType.STRING_KEY);
        // The only BOOLEAN_KEY among the prediction-environment keys; the rest are strings.
        registerConfigKey(PRED_ENV_ENABLE_MONITORING_KEY, KeyType.BOOLEAN_KEY);
        registerConfigKey(PRED_ENV_MLOPS_MONITORING_URL, KeyType.STRING_KEY);
        registerConfigKey(PRED_ENV_MLOPS_MONITORING_TOKEN, KeyType.STRING_KEY);
        registerConfigKey(MODEL_CONNECTOR_TYPE_KEY, KeyType.STRING_KEY);
        registerConfigKey(MODEL_CONNECTOR_SCRATCH_DIR_KEY, KeyType.STRING_KEY);
        registerConfigKey(CONFIGURATION_SERVICE_TAG_KEY, KeyType.STRING_KEY);
        registerConfigKey(CONFIGURATION_SERVICE_TYPE_KEY, KeyType.STRING_KEY);
        registerConfigKey(CONFIGURATION_SERVICE_CONN_DETAIL_KEY, KeyType.STRING_KEY);
        // put deprecated keys into the map
        // key is old key, value is new key.
        // shared
        renameMap.put(OUTPUT_TYPE_STR, SPOOLER_TYPE_STR);
        // Neither side of this pair shares the other's wording beyond CHECKSUM, so lookups by the
        // new name go through the registry directly and only the old name is translated.
        renameMap.put(INCLUDE_CHECKSUM_STR, SPOOLER_INCLUDE_CHECKSUM_STR);
        // filesystem
        renameMap.put(SPOOLER_DIR_PATH_STR, FILESYSTEM_DIRECTORY_STR);
        // Old and new names here differ in word order, not just prefix, so a lookup must match one
        // of them as a whole suffix.
        renameMap.put(SPOOLER_FILE_MAX_SIZE_STR, FILESYSTEM_MAX_FILE_SIZE_STR);
        renameMap.put(SPOOLER_MAX_FILES_STR, FILESYSTEM_MAX_NUM_FILES_STR);
        renameMap.put(SPOOLER_METADATA_FILE, FILESYSTEM_METADATA_FILE_STR);
        // RabbitMQ
        renameMap.put(RABBITMQ_URL_STR, RABBITMQ_QUEUE_URL_STR);
    }

    /**
     * Resolution is two suffix matches, both ignoring case: first over deprecated names, then over
     * registered names. For example, "deployment_id" ends no deprecated name, and among registered
     * names only MLOPS_DEPLOYMENT_ID ends with DEPLOYMENT_ID, so that descriptor is returned.
     * Throws DRVarNotFound when nothing matches; a null key fails with NullPointerException inside
     * getNewName.
     */
    public ConfigKey getConfigKey(String key) throws DRVarNotFound {
        // Runs before the registered-name search, so a text that ends a deprecated name is
        // rewritten even when it also ends current names. "URL" ends only MLOPS_RABBITMQ_URL among
        // deprecated names, so it becomes MLOPS_RABBITMQ_QUEUE_URL with a warning instead of being
        // resolved among MLOPS_SERVICE_URL and the other URL keys.
        String newName = getNewName(key);
        if (newName != null) {
            logger.warn("Note that configuration key '" + key + "' has been deprecated." +
                "Please use '" + newName + "' instead.");
            // From here the search uses the full new name, which matches at least its own
            // registration.
            key = newName;
        }
        ArrayList<ConfigKey> found = new ArrayList<>(10);
        for (ConfigKey configKey : configKeysMap.values()) {
            // endsWith rather than equals lets callers drop a leading part such as MLOPS_. A full
            // name always matches itself, but it also matches any longer registered name that ends
            // with it.
            if (configKey.keyName.toUpperCase().endsWith(key.toUpperCase()))
                found.add(configKey);
        }
        if (found.isEmpty()) {
            throw new DRVarNotFound("Key: " + key + " is not defined as a config variable");
        }
        // A single candidate is returned without a warning, whether the match was the whole name
        // or only a tail.
        if (found.size() == 1) {
            return found.get(0);
        }

        // There is more than one key that 'ends with'. Note that we get the task done,
        // but log it so everyone knows. In the future this may be an exception, so that
        // users avoid making ambiguous calls.

        logger.warn("Key '{}' is ambiguous and in the future this warning will be an error. " +
            "We have resolved it to config '{}' out of: {}. Please qualify the config key more to disambiguate it.",
            key, found.get(0), found);
        // The candidates come from iterating a HashMap, so which one is first depends on that
        // map's iteration order, not on registration order, and can shift when keys are added.
        return found.get(0);
    }

    /**
     * Reverse of getNewName: returns the deprecated name whose replacement ends with newName,
     * ignoring case, or null if none. For example, "SPOOLER_TYPE" ends only MLOPS_SPOOLER_TYPE
     * among replacements, giving MLOPS_OUTPUT_TYPE. If several replacements share the suffix, the
     * first in HashMap iteration order is returned.
     */
    public String getPreviousName(String newName) {
        // Return old name.
        for (Map.Entry<String, String> entry : renameMap.entrySet()) {
            if (entry.getValue().toUpperCase().endsWith(newName.toUpperCase()))
                return entry.getKey();
        }
        return null;
    }

    /**
     * Returns the replacement for the first deprecated name ending with oldName, ignoring case, or
     * null when none does. For example, "spooler_dir_path" upper-cases to a tail of
     * MLOPS_SPOOLER_DIR_PATH and yields MLOPS_FILESYSTEM_DIRECTORY. A current name gives null as
     * long as no deprecated name ends with it.
     */
    public String getNewName(String oldName) {
        // Return new name
        for (Map.Entry<String, String> entry : renameMap.entrySet()) {
            if (entry.getKey().toUpperCase().endsWith(oldName.toUpperCase()))
                return entry.getValue();
        }
        return null;
    }

    /**
     * Lists registered names only, sorted in natural String order; deprecated names in renameMap
     * are never included.
     */
    public List<String> getAllKeys() {
        // Copying the key set into a new ArrayList gives a list that can be sorted and changed
        // without touching configKeysMap.
        List keys = new ArrayList<String>(configKeysMap.keySet());
        Collections.sort(keys);
        return keys;
    }
}
