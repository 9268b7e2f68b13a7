/*
 * Queue kinds; FIFO ones get a message group id on each send.
 */
package com.dorralin.mlops.spooler.sqs;

public enum SQSQueueType {
    STANDARD,
    FIFO,
}
