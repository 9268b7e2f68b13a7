/*
 * Adds a single daemon worker thread on top of MemorySpooler, created in open and shut down in
 * close. enqueue only hands a copy of the batch to that worker, which does the actual addAll on
 * the shared queue. dequeue and the rest come unchanged from MemorySpooler.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory spooler whose enqueue returns at once: a background thread of this spooler puts the
 * records on the shared in-JVM queue, in the order they were enqueued. close() waits until every
 * record handed over so far is on the queue.
 */
public class AsyncMemorySpooler extends MemorySpooler {
    private static final Logger logger = LoggerFactory.getLogger(AsyncMemorySpooler.class);
    private static final int CLOSE_WAIT_SECONDS = 30;

    private ExecutorService executor;

    public AsyncMemorySpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.ASYNC_MEMORY;
    }

    @Override
    public void open() throws DRCommonException {
        super.open();
        // super.open must run first: it sets queueName, which the thread name uses, and the queue
        // that enqueue needs.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "async-memory-spooler-" + queueName);
            // A daemon thread does not keep the JVM alive, so records not yet on the queue at exit
            // can be lost unless close is called.
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void close() {
        if (executor != null) {
            executor.shutdown();
            try {
                // Waits at most 30 seconds for queued tasks; after that close goes on and only
                // logs a warning.
                if (!executor.awaitTermination(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    logger.warn("Records still pending on close of queue '" + queueName + "'");
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the executor is still dropped and
                // super.close still runs.
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
        super.close();
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        // Both fields are read once into locals, so a concurrent close cannot null them part way
        // through this call.
        BlockingQueue<Record> target = queue;
        ExecutorService worker = executor;
        if (target == null || worker == null) {
            throw new DRQueueException("Memory spooler is not open", records);
        }
        // The copy keeps the caller's later changes to records from reaching the queue.
        Collection<Record> batch = new ArrayList<>(records);
        try {
            worker.execute(() -> target.addAll(batch));
        } catch (RejectedExecutionException e) {
            // A worker already shut down by close rejects the task; the exception carries the
            // original records so the caller still holds them.
            throw new DRQueueException("Memory spooler is closing", records);
        }
        // The count is returned before the records are on the queue, so a dequeue right after may
        // not see them yet.
        return batch.size();
    }
}
