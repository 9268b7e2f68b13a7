/*
 * Spooler that keeps records in a LinkedBlockingQueue inside this JVM. verifyConfig reads the
 * queue name, open looks up or creates the queue under that name in a static map, and close only
 * drops this instance's reference to it. enqueue adds all records at once, and dequeue drains at
 * most 100 without waiting. Because the map is static, every instance opened on the same name
 * shares one queue, and that queue is never removed from the map.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spooler that keeps records in a queue inside this JVM. Every memory spooler opened on the same
 * MLOPS_MEMORY_QUEUE_URL shares one queue, so a producer and a consumer in one process meet there.
 */
public class MemorySpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(MemorySpooler.class);
    // limit the max records to dequeue per call
    private static final int MEMORY_MAX_RECORDS_TO_DEQUEUE = 100;

    /**
     * Static, so queues outlive the spoolers that use them; ConcurrentHashMap lets instances on
     * different threads open the same name at once.
     */
    private static final Map<String, BlockingQueue<Record>> queues = new ConcurrentHashMap<>();

    protected BlockingQueue<Record> queue;
    protected String queueName;

    public MemorySpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.MEMORY;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("MLOPS_MEMORY_QUEUE_URL");
        return requiredKeys;
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        return new ArrayList<>();
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys);
        }
        // The name is set only here, so open depends on verifyConfig having run first.
        queueName = config.getStringValue("MLOPS_MEMORY_QUEUE_URL");
    }

    /**
     * No limit on the size of one record.
     */
    @Override
    public int getMessageByteSizeLimit() {
        return 0;
    }

    @Override
    public void open() throws DRCommonException {
        // Without this call queueName would be null, and ConcurrentHashMap rejects a null key with
        // NullPointerException.
        verifyConfig();
        // computeIfAbsent is atomic, so two spoolers opening the same name at once still get one
        // shared queue.
        queue = queues.computeIfAbsent(queueName, name -> new LinkedBlockingQueue<>());
        logger.info("Memory spooler opened on queue '" + queueName + "'");
    }

    /**
     * Records left in the queue stay there for the next spooler opened on the same name.
     */
    @Override
    public void close() {
        // Only this instance loses the queue; after close, enqueue and dequeue throw
        // DRQueueException until open is called again.
        queue = null;
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        // The field is read once, so a concurrent close cannot null it between the check and the
        // add.
        BlockingQueue<Record> target = queue;
        if (target == null) {
            throw new DRQueueException("Memory spooler is not open", records);
        }
        target.addAll(records);
        return records.size();
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        BlockingQueue<Record> source = queue;
        if (source == null) {
            throw new DRQueueException("Memory spooler is not open", Collections.emptyList());
        }
        List<Record> records = new ArrayList<>();
        // drainTo does not block: an empty queue gives an empty list, and 250 waiting records take
        // three calls, returning 100, 100 and 50.
        source.drainTo(records, MEMORY_MAX_RECORDS_TO_DEQUEUE);
        for (Record record : records) {
            addPendingRecord(record.getId(), record);
        }
        updateEmptyCount(records.size());
        return records;
    }

    @Override
    public boolean needsRetry() {
        // Always false: nothing in this spooler asks the caller to try again.
        return false;
    }
}
