package com.dorralin.mlops.common.spooler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/*
 * This is a class to keep track of messages placed in the spooler. Different backing spoolers (e.g. Kafka)
 * track offsets in their own way. This provides a common, easy way of tracking messages regardless of the backing spooler.
 */
public class SpoolerOffsetManager {

    /**
     * Partition used by the single-partition overloads and by OffsetMeta's three-argument
     * constructor.
     */
    private static final int DEFAULT_PARTITION = 0;
    //Keyed by partition then keyed by each offset then values with the offset details
    private final Map<Integer, Map<Long, OffsetMeta>> partitionMap;
    /**
     * Milliseconds that clearRecordsProcessed waits between clears of recordsProcessed.
     */
    private final long clearRecordTimeoutMs;
    /**
     * Record ids acked since the last clear; isRecordProcessed reads this set.
     */
    private final Set<String> recordsProcessed;
    private long lastClearRecordsProcessed;

    private final int maxRetry;

    public SpoolerOffsetManager(long clearRecordTimeoutMs, int maxRetry) {
        this.lastClearRecordsProcessed = System.currentTimeMillis();
        this.clearRecordTimeoutMs = clearRecordTimeoutMs;
        this.maxRetry = maxRetry;
        this.partitionMap = new HashMap<>();
        this.recordsProcessed = new HashSet<>();
    }

    /*
     * Commit the offset, removing it and every earlier offset of its partition. We no longer need to track them,
     * they've already been processed.
     */
    public synchronized void setLastCommittedOffset(OffsetMeta offsetMeta)
    {
        // An untracked partition is left alone. Offsets are visited in insertion order, so with 3,
        // 4, 5 and 7 tracked, committing 5 (or 6) drops 3, 4 and 5 and keeps 7. The emptied map is
        // returned rather than null, so the partition entry stays.
        this.partitionMap.computeIfPresent(offsetMeta.getPartition(), (partition, ackRecordsMap) ->
        {
            //This only remove offset for this give partition
            Iterator<Long> iterator =  ackRecordsMap.keySet().iterator();
            while(iterator.hasNext()) {
                long offset = iterator.next();
                if(offset > offsetMeta.getOffset()) {
                    break;
                }
                iterator.remove();
            }
            return ackRecordsMap;
        });
    }

    // Clears the processed record ids once the clear timeout has elapsed
    public synchronized void clearRecordsProcessed() {
        // Strictly after the timeout: with 60000 ms and a clear at t, the next clear happens only
        // once now exceeds t + 60000.
        if (lastClearRecordsProcessed + this.clearRecordTimeoutMs < System.currentTimeMillis()) {
            this.recordsProcessed.clear();
            lastClearRecordsProcessed = System.currentTimeMillis();
        }
    }

    //For each partition, return the leading offsets that are acknowledged or exceeded the retry limit, up to the first one that is not
    public synchronized Map<Integer, LinkedList<OffsetMeta>> findNextOffsets() {
        Map<Integer, LinkedList<OffsetMeta>> offsetMap = new HashMap<>();

        this.partitionMap.forEach((partition, ackRecordMap) -> {
            LinkedList<OffsetMeta> list = new LinkedList<>();

            // With 3 acked, 4 past its retry limit, 5 pending and 6 acked, the list is [3, 4]; 6
            // waits until 5 is done. A partition with no leading done offset still gets an empty
            // list.
            for( OffsetMeta offsetMeta: ackRecordMap.values() ) {
                if( !offsetMeta.isAckOrRetryExceedLimit(this.maxRetry) ) {
                    //We assume at each partition all offset are in order
                    break;
                }
                list.addLast(offsetMeta);
            }
            offsetMap.put(partition, list);
        });

        return offsetMap;
    }

    public LinkedList<OffsetMeta> findNextOffsetSinglePartition(){
        Map<Integer, LinkedList<OffsetMeta>> offsetMetaMap = findNextOffsets();
        if (offsetMetaMap == null){
            return null;
        }
        return offsetMetaMap.get(DEFAULT_PARTITION);
    }

    /**
     * Returns the first unacked offset, in insertion order, whose deadline has passed; null for an
     * unknown or empty partition.
     */
    public synchronized OffsetMeta findNextExpiredOffset( long ackDeadlineMs, int partition)
    {
        Map<Long, OffsetMeta> ackRecordMap = this.partitionMap.get(partition);

        if( ackRecordMap == null || ackRecordMap.isEmpty()) {
            return null;
        }

        for( OffsetMeta offsetMeta: ackRecordMap.values() ) {
            if( offsetMeta.isExpired( ackDeadlineMs )) {
                return offsetMeta;
            }
        }
        return null;
    }
    public synchronized OffsetMeta findNextExpiredOffset( long ackDeadlineMs)
    {
        return findNextExpiredOffset(ackDeadlineMs, DEFAULT_PARTITION);
    }

    /* Just send an acknowledgement */
    public synchronized void ackRecord(Long offset, int partition)
    {
        // An unknown partition or offset is ignored. The record id is kept so isRecordProcessed
        // reports it until the next clear.
        this.partitionMap.computeIfPresent(partition, (k, v) ->
        {
            if( v.containsKey(offset) )
            {
                OffsetMeta meta = v.get(offset);
                meta.ack();
                this.recordsProcessed.add(meta.getRecordId());
            }
            return v;
        });
    }

    public synchronized void ackRecord(Long offset)
    {
        ackRecord(offset, DEFAULT_PARTITION);
    }


    public synchronized void trackOffsetRecord(OffsetMeta offsetMeta){
        // New partitions get an insertion-ordered map, which the early breaks in the offset scans
        // rely on. Tracking an offset already present keeps the first OffsetMeta and drops the one
        // passed in.
        Map<Long, OffsetMeta> ackRecordMap = this.partitionMap.computeIfAbsent(offsetMeta.getPartition(), (k)->new LinkedHashMap<>());
        // Put the computed metadata if it hasn't already been put
        OffsetMeta meta = ackRecordMap.computeIfAbsent(offsetMeta.getOffset(), (k)-> offsetMeta);
        // Every call counts, the first one included, so tracking the same offset again is a retry.
        // The timestamp reset restarts its expiry.
        meta.incRetryCounter();
        meta.setTimestamp(System.currentTimeMillis());
    }


    public synchronized boolean isRecordProcessed(String recordId)
    {
        return this.recordsProcessed.contains(recordId);
    }

    /*
     * Used internally as meta data for tracking offset information
     */
    public static class OffsetMeta
    {
        boolean acknowledgeReceived;    // Stores whether we've received an ack
        int retryCounter;               //Stores how many time this message was retried
        long timestamp;                 // Millisecond timestamp for when this data was added. Used to calculate expiration time (ttl)
        long offset;                    // The actual offset of the record
        long recordSize;                // The size of the current record
        String recordId;                // Id of the record
        int partition;                  // partition ID. If there is only one partition, it will be set to zero

        public OffsetMeta(long offset, long recordSize, String recordId, int partition)
        {
            this.offset = offset;
            this.recordSize = recordSize;
            this.acknowledgeReceived = false;
            this.timestamp = System.currentTimeMillis();
            this.recordId = recordId;
            this.retryCounter = 0;
            this.partition = partition;
        }

        public OffsetMeta(long offset, long recordSize, String recordId )
        {
            this(offset, recordSize, recordId, 0);
        }

        public void incRetryCounter(){
            retryCounter +=1;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getOffset() {
            return this.offset;
        }
        public long getRecordSize() {
            return this.recordSize;
        }
        public String getRecordId() {
            return this.recordId;
        }
        public void ack()
        {
            this.acknowledgeReceived = true;
        }

        public boolean isAckOrRetryExceedLimit(int maxRetry)
        {
            // Strictly greater: with maxRetry 2, an unacked offset counts as done after its third
            // trackOffsetRecord call.
            return this.acknowledgeReceived || this.retryCounter > maxRetry;
        }

        public boolean isExpired( long ackDeadlineMs )
        {
            // Strictly less: an entry stamped at t with a 1000 ms deadline expires only once now
            // passes t + 1000.
            return (!this.acknowledgeReceived) // Skip those that have been acknowledged
                    && ((this.timestamp + ackDeadlineMs) < System.currentTimeMillis()); // Check timestamp
        }
        public int getPartition() {
            return partition;
        }
    }
}
