/*
 * Buffers the records waiting to be sent for one deployment. It tells a caller when the batch
 * should go out: when it reaches the size limit, or when the timeout has passed since the last
 * send. Only the send timestamp is atomic; the list and the counter have no synchronization of
 * their own.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.common.records.Record;

import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

class DeploymentAccumRecords {

    long totalSentRecords = 0L;

    String deploymentId;
    LinkedList<Record> records;
    private AtomicLong lastSentTimeMs;
    private final long recordsPendingTimeout;
    private final long maxAggregatedRecords;

    DeploymentAccumRecords(String deploymentId,
                           Duration recordsPendingTimeout,
                           long maxAggregatedRecords) {
        this.deploymentId = deploymentId;
        this.records = new LinkedList<>();
        // The clock starts at construction, so a new buffer times out one timeout after creation
        // unless updateLastSentTimeMs resets it.
        this.lastSentTimeMs = new AtomicLong(System.currentTimeMillis());
        this.recordsPendingTimeout = recordsPendingTimeout.toMillis();
        this.maxAggregatedRecords = maxAggregatedRecords;
    }

    /**
     * The comparison is strict: with a 5000 ms timeout and a last send at 1000, a check at 6000
     * gives false and one at 6001 gives true.
     */
    boolean hasTimeOut() { return System.currentTimeMillis() - lastSentTimeMs.get() > recordsPendingTimeout;  }

    void updateLastSentTimeMs() {
        lastSentTimeMs.set(System.currentTimeMillis());
    }

    boolean hasMaxAggregatedRecords() {
        return records.size() >= maxAggregatedRecords;
    }

    void addRecord(Record record) { records.add(record); }
}
