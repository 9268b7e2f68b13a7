package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains logic and provides methods needed by producer and consumer to
 * enqueue and dequeue Records to the Spooler.
 */
public abstract class RecordSpooler implements Spooler<Record> {
    /**
     * Failed queue operations are tried at most this many times. With the delay doubling from
     * RETRY_DELAY_MS, the waits are 1, 2, 4 … 512 s, about 1023 s in total before giving up.
     */
    private static final Logger logger = LoggerFactory.getLogger(RecordSpooler.class);
    private static final int MAX_QUEUE_OP_ATTEMPTS = 10;
    private static final int RETRY_DELAY_MS = 1000;
    private static final boolean DEFAULT_DEQUEUE_ACK_RECORDS = true;
    private static final int DEFAULT_CONSUMER_MAX_FETCH_BEFORE_SET_EMPTY = 5;

    public enum Action {
        ENQUEUE,
        DEQUEUE,
        ENQUEUE_DEQUEUE
    }

    /**
     * Counts consecutive dequeues that returned nothing. Any non-empty dequeue resets it to zero.
     */
    private int spoolerEmptyCount = 0;

    protected MappedConfig config;
    protected Map<String, Object> recordsPendingAck;
    protected boolean enableDequeueAckRecord;
    protected String connectionError;

    protected RecordSpooler(MappedConfig config) {
        this.config = config;
        this.enableDequeueAckRecord = config.getValueWithDefault("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS",
                    DEFAULT_DEQUEUE_ACK_RECORDS);
        // Each single put, get and remove is synchronized. The get-then-remove pair in nackRecords
        // is not atomic as a unit.
        this.recordsPendingAck = Collections.synchronizedMap(new HashMap<String, Object>());
        this.connectionError = "";
    }

    public abstract SpoolerType getType();

    public abstract List<String> getRequiredConfigKeys();

    public abstract List<String> getOptionalConfigKeys();

    public abstract void verifyConfig() throws DRCommonException;

    /**
     * A fetch of zero records increments the count and any positive fetch resets it. Only a run of
     * consecutive empty fetches can make empty() true.
     */
    protected void updateEmptyCount(int recordsDequeued) {
        if (recordsDequeued > 0) {
            spoolerEmptyCount = 0;
        } else {
            spoolerEmptyCount += 1;
        }
    }

    /**
     * With a limit of 5, this is true after five empty fetches in a row. One non-empty fetch makes
     * it false again.
     */
    public boolean empty() {
        return spoolerEmptyCount >= DEFAULT_CONSUMER_MAX_FETCH_BEFORE_SET_EMPTY;
    }

    /**
     * Adds a record to the list of records that was dequeued but not yet acknowledged.
     */
    public void addPendingRecord(String recordId, Object record) {
        // When acking is disabled, nothing is cached, so later ack or nack calls find nothing to
        // act on.
        if(!enableDequeueAckRecord){
            return;
        }

        recordsPendingAck.put(recordId, record);
    }

    /**
     * Acknowledges that a record has been successfully dequeued.
     */
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        // In this base class, acking only drops the records from the pending cache.
        if(!enableDequeueAckRecord){
            return;
        }

        // Clean up cache
        for (String recordId : recordIdList) {
            recordsPendingAck.remove(recordId);
        }
    }

    /**
     * Negatively acknowledges that a record was not successfully dequeued.
     */
    @SuppressWarnings("unchecked")
    public void nackRecords(Collection<String> recordIdList) throws DRQueueException {
        // With acking disabled, records are not re-enqueued, because none were cached.
        if(!enableDequeueAckRecord){
            return;
        }

        Collection<Record> records = new ArrayList<>();
        for (String recordId : recordIdList) {
            // The record is looked up before it is removed, so it can still be handed back to
            // enqueue.
            records.add((Record) recordsPendingAck.get(recordId));
            recordsPendingAck.remove(recordId);
        }

        // Re-enqueue the records
        try {
            enqueue(records);
        } catch (DRQueueException e) {
            Collection<Record> failedRecords = e.getRecords();
            List<String> failedIds = new ArrayList<>();
            Iterator<Record> recordIterator = records.iterator();
            for (String recordId : recordIdList) {
                Record record = recordIterator.next();
                if (failedRecords.contains(record)) {
                    recordsPendingAck.put(recordId, record);
                    failedIds.add(recordId);
                }
            }
            throw new DRQueueException(failedIds, e.getMessage());
        }
    }

    /**
     * Only the required keys are checked. An empty result means every one of them resolved.
     */
    public List<String> FindMissingConfigKeys() {
        List<String> requiredKeys = this.getRequiredConfigKeys();
        ArrayList<String> missing = new ArrayList<>();
        for (String configKey : requiredKeys) {
            try {
                // This method will throw a Missing Config Exception
                // if key is not found
                this.config.getStringValue(configKey);
            } catch (DRVarNotFound v) {
                missing.add(configKey);
            }
        }
        return missing;
    }

    /**
     * Disconnect and then reconnect to the spooler
     * @param sleepTimeMs amount of time (milliseconds) to sleep between disconnect and reconnect, allowing time for the
     *                    spooler server to clean up resources
     * @param previouslyConnected whether the connection has been established in the first place, or this is a new
     *                            producer/consumer
     * @return true if reconnect is successful
     */
    private boolean tryToReconnect(int sleepTimeMs, boolean previouslyConnected) {
        // If the previous attempt left no open connection, close() is skipped and only open() is
        // tried.
        if (previouslyConnected) {
            close();
        }
        try {
            // sleep to allow time for server to clean up resources
            Thread.sleep(sleepTimeMs);
        } catch (InterruptedException iex) {
            // keep the interrupt status and attempt to connect
            Thread.currentThread().interrupt();
        }
        try {
            open();
            connectionError = ""; // clear error
            return true;
        } catch (Exception reconnectException) {
            // Kept so that dequeueWithRetry can report why the spooler ended up disconnected.
            connectionError = reconnectException.getMessage();
            logger.error("Failed to reconnect to spooler: " + reconnectException.getMessage());
            return false;
        }
    }

    /**
     * Enqueue records to the queue. This method may retry if the queue operation fails.
     * @param records records to enqueue
     * @return number of records enqueued
     */
    public int enqueueWithRetry(Collection<Record> records) {
        // Don't retry if spooler doesn't need it
        if (!needsRetry()) {
            try {
                return enqueue(records);
            }
            catch (DRQueueException e) {
                logger.error("Failed to enqueue records: " + e.getMessage());
                // Returns the count that made it. For example, 10 records with 3 handed back in
                // the exception gives 7.
                return (records.size() - e.getRecords().size());
            }
        }

        // For queues that need retry
        int enqueueSize = records.size();
        int retSize = 0;
        // Failure while disconnected is forced into the catch block below, so a reconnect attempt
        // is still made and the attempt counter still advances.
        boolean connected = true; // assumes we start off connected
        int attempt = 0;
        int sleepTimeMs = RETRY_DELAY_MS;
        while (attempt < MAX_QUEUE_OP_ATTEMPTS) {
            try {
                if (connected) {
                    int enqueuedRecords = enqueue(records);
                    retSize += enqueuedRecords;
                    return retSize;
                } else {
                    // There was an error before, while we were attempting to reconnect, and the reconnection was
                    // unsuccessful
                    throw new DRQueueException("", records);
                }
            } catch (DRQueueException e) {
                // The returned records are failed to be enqueued, they need to be re-enqueued
                Collection<Record> failedRecords = e.getRecords();

                // Always measured against the original batch size. For example, 10 records with 3
                // failing gives 7. If the retry then enqueues those 3, line 190 brings the total
                // to 10.
                retSize = enqueueSize - failedRecords.size();
                logger.error("Enqueue failed: number of failed records: " + failedRecords.size());
                logger.warn("Retrying enqueue in " + TimeUnit.MILLISECONDS.toSeconds(sleepTimeMs) + " sec");
                // The result of this reconnect decides whether the next iteration tries enqueue or
                // goes straight back into the catch block.
                connected = tryToReconnect(sleepTimeMs, connected);
                // Only the failed subset is retried, so records already enqueued are not sent
                // twice.
                records = failedRecords;
                attempt += 1;
                // The delay doubles after every failure: 1000, 2000, 4000 ms and so on.
                sleepTimeMs *= 2;
            }
        }
        return retSize; // Return number of enqueued records
    }

    /**
     * Acknowledges that a record has been successfully sent to the DR app.
     * This function retries if ack fails.
     * @param recordIdList a list of record IDs that was successfully dequeued previously.
     */
    public void ackRecordsWithRetry(Collection<String> recordIdList) {
        // Don't retry if spooler doesn't need it
        if (!needsRetry()) {
            try {
                ackRecords(recordIdList);
            } catch (DRQueueException queueException) {
                logger.error("Failed to ACK records: " + queueException.getMessage());
            }
            return;
        }

        // For queues that need retry
        boolean connected = true; // assumes we start off connected
        int attempt = 0;
        int sleepTimeMs = RETRY_DELAY_MS;
        while (attempt < MAX_QUEUE_OP_ATTEMPTS) {
            try {
                if (connected) {
                    ackRecords(recordIdList);
                    return;
                } else {
                    // There was an error before, while we were attempting to reconnect, and the reconnection was
                    // unsuccessful
                    throw new DRQueueException(recordIdList, "No connection to send ack records");
                }
            } catch (DRQueueException queueException) {
                logger.warn("Retrying ackRecords in " + TimeUnit.MILLISECONDS.toSeconds(sleepTimeMs) + " sec");
                connected = tryToReconnect(sleepTimeMs, connected);
                // The next attempt covers only the ids carried by the exception.
                recordIdList = queueException.getRecordIdList();
                attempt += 1;
                sleepTimeMs *= 2;
            }
        }
    }

    /**
     * Negatively acknowledges that a record was not sent to the DR app.
     * @param recordIdList a list of record IDs previously dequeued.
     */
    public void nackRecordsWithRetry(Collection<String> recordIdList) {
        // Don't retry if spooler doesn't need it
        if (!needsRetry()) {
            try {
                nackRecords(recordIdList);
            } catch (DRQueueException queueException) {
                logger.error("Failed to NACK records: " + queueException.getMessage());
            }
            return;
        }

        // For queues that need retry
        boolean connected = true;
        int attempt = 0;
        int sleepTimeMs = RETRY_DELAY_MS;
        while (attempt < MAX_QUEUE_OP_ATTEMPTS) {
            try {
                if (connected) {
                    nackRecords(recordIdList);
                    return;
                } else {
                    throw new DRQueueException(recordIdList, "No connection to send NACK records");
                }
            } catch (DRQueueException queueException) {
                logger.warn("Retrying nackRecords in " + TimeUnit.MILLISECONDS.toSeconds(sleepTimeMs) + " sec");
                connected = tryToReconnect(sleepTimeMs, connected);
                recordIdList = queueException.getRecordIdList();
                attempt += 1;
                sleepTimeMs *= 2;
            }
        }
    }

    /**
     * Dequeue records from the queue. This method may retry if the queue operation fails.
     * @throws DRCommonException
     */
    public Collection<Record> dequeueWithRetry() throws DRCommonException {
        // Don't retry if spooler doesn't need it
        if (!needsRetry()) {
            try {
                return dequeue();
            } catch (OutOfMemoryError oom) {
                // The OOM is absorbed. Resetting the empty count keeps this failed fetch from
                // counting toward empty().
                logger.error("No enough memory space to dequeue records. Triggering garbage collection..");
                System.gc();
                spoolerEmptyCount = 0;
                return Collections.emptyList();
            } catch (DRQueueException e) {
                logger.error("Failed to dequeue records: " + e.getMessage());
                return e.getRecords();
            }
        }

        // For queues that need retry
        // If spooler do not support tracking of submitted records, we need to accumulate
        // all dequeued records in case there are exceptions
        Collection<Record> allDequeuedRecords = new ArrayList<>();
        boolean connected = true; // assumes we start off connected
        int attempt = 0;
        int sleepTime = RETRY_DELAY_MS;
        while (attempt < MAX_QUEUE_OP_ATTEMPTS) {
            try {
                if (connected) {
                    Collection<Record> dequeuedRecords = dequeue();
                    allDequeuedRecords.addAll(dequeuedRecords);
                    return allDequeuedRecords;
                } else {
                    // There was an error before, while we were attempting to reconnect, and the reconnection was
                    // unsuccessful
                    throw new DRQueueException("", Collections.emptyList());
                }
            } catch (DRQueueException e) {
                Collection<Record> partialDequeuedRecords = e.getRecords();
                allDequeuedRecords.addAll(partialDequeuedRecords);
                logger.error("Dequeue failed: number of records dequeued successfully: " + partialDequeuedRecords.size());
                logger.info("Total dequeued records in this call: " + allDequeuedRecords.size());
                logger.warn("Retrying dequeue in " + TimeUnit.MILLISECONDS.toSeconds(sleepTime) + " sec");
                connected = tryToReconnect(sleepTime, connected);
                attempt += 1;
                sleepTime *= 2;
            }
        }
        // Running out of attempts while still disconnected raises an error when no records were
        // accumulated; otherwise the accumulated records are returned.
        if (!connected && allDequeuedRecords.isEmpty()) {
            throw new DRCommonException("Spooler not connected: " + connectionError);
        }
        return allDequeuedRecords;
    }

    public String getVersion() {
        return Constants.getVersion();
    }
}
