package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;

import java.util.Collection;

/**
 * API for any type of spooler.
 */
public interface Spooler<E> {
    /**
     * Get spooler protocol version
     */
    String getVersion();

    /**
     * Records returned here stay pending until they are acked or nacked.
     */
    Collection<E> dequeue() throws DRQueueException;

    /**
     * Returns how many records were enqueued. Records that failed travel with the thrown
     * DRQueueException.
     */
    int enqueue(Collection<E> records) throws DRQueueException;

    /**
     * Actually remove a dequeued record from the queue
     */
    void ackRecords(Collection<String> recordIdList) throws DRQueueException;

    /**
     * Adds records back to the queue (similar to unput()) because they could not be processed downstream
     */
    void nackRecords(Collection<String> recordIdList) throws DRQueueException;

    /**
     * Get Max Limit of the Message Queue
     */
    int getMessageByteSizeLimit();

    /**
     * Opens queue for further requests. Can be reopened after close()
     */
    void open() throws DRCommonException;

    /**
     * Closes queue and terminates all OS resources
     */
    void close();

    /**
     * The spooler may need periodic attempts to reconnect to the transport if the connection is temporarily lost.
     */
    boolean needsRetry();
}
