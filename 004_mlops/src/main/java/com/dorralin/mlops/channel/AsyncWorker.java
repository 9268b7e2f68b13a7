package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates the operation to pull out messages from a Worker queue and
 * pass them to output channel for submission.
 */
public class AsyncWorker implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(AsyncWorker.class);

    private OutputChannelQueue outputChannelQueue;
    private ArrayBlockingQueue<List<Metric>> workerQueue;
    private ArrayBlockingQueue<List<Metric>> readyQueue;

    public AsyncWorker(OutputChannelQueue outputChannelQueue,
                       ArrayBlockingQueue<List<Metric>> workerQueue,
                       ArrayBlockingQueue<List<Metric>> readyQueue) {
        this.outputChannelQueue = outputChannelQueue;
        this.workerQueue = workerQueue;
        this.readyQueue = readyQueue;
    }

    @Override
    public void run() {
        try {
            // Waits at most one second so the task always ends; a null result means no list
            // arrived in time.
            List<Metric> metrics = workerQueue.poll(1000, TimeUnit.MILLISECONDS);
            if (metrics != null && !metrics.isEmpty()) {
                try {
                    outputChannelQueue.pushMetric(metrics);
                } finally {
                    // empty the metric list and add to ready queue
                    metrics.clear();
                    // The cleared list goes back to the ready queue so it can be reused as an
                    // active buffer, also when pushMetric throws.
                    readyQueue.add(metrics);
                }
            }
        } catch (DRCommonException  | InterruptedException e) {
            logger.error("Failed to report metric, " + e.getMessage());
        }
    }
}
