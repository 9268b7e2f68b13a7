package com.dorralin.mlops.common.enums;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The spoolers that carry records from the reporting library to the agent. The types that live outside the
 * common code are loaded by the class name given here.
 */
public enum SpoolerType {
    NONE(null),
    STDOUT(null),
    FILESYSTEM(null),
    MEMORY(null),
    ASYNC_MEMORY(null),
    SQS("com.dorralin.mlops.spooler.sqs.SQSSpooler"),
    RABBITMQ("com.dorralin.mlops.common.spooler.RabbitMQSpooler"),
    PUBSUB("com.dorralin.mlops.spooler.pubsub.PubSubSpooler"),
    KAFKA("com.dorralin.mlops.spooler.kafka.KafkaSpooler"),
    INVALID(null);

    private final String spoolerClassName;

    SpoolerType(String spoolerClassName) {
        this.spoolerClassName = spoolerClassName;
    }

    public String getSpoolerClassName() {
        return spoolerClassName;
    }

    /**
     * Case insensitive lookup; an unknown name throws IllegalArgumentException.
     */
    public static SpoolerType valueOfCI(String valueStr) {
        return valueOf(valueStr.toUpperCase());
    }

    public static String listValidValues() {
        return Arrays.stream(values()).filter(type -> type != INVALID).map(Enum::name)
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
