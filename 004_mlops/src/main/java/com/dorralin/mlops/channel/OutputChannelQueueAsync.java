package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.Config;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.metrics.Metric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
This class implements a non-blocking data queue that is used during
spooling metrics to output channel.
The class uses 2 queues inside: ready queue and worker queue. Tasks in both queues are
the lists of metrics. There are two consuming sides -- the one that enqueues metrics (User) and
the other one that pushes metrics from the worker queue to output channel (Output Channel Worker).

ready queue provides "lists" to "User" for enqueuing metrics. "User" works with only
one active list at a time. Each new element that is to be enqueued goes to the active list.
When the list is full (the number of metrics is equal to the predefined value), "User"
pushes the list to worker queue. After that it tries to take the new list from ready queue
to continue the work. Output Channel Worker side takes these pushed lists from worker
queue and writes metrics from these lists to output channel till no more metrics left.
Then it pushes the empty list to ready queue to reuse it later.

The class has default predefined size of lists in the queue. It also triggers the reporting
of the active buffer by time when it exceeds predefined timeout (in msec).
 */
public class OutputChannelQueueAsync extends OutputChannelQueue {
    private static final Logger logger = LoggerFactory.getLogger(OutputChannelQueueAsync.class);

    private final int DEFAULT_REPORT_QUEUE_LIST_SIZE = 100000;
    private final int DEFAULT_REPORT_QUEUE_NUM_LISTS = 10;
    //time during which active buffer stays without report
    private final int MAX_TIME_FOR_REPORT_IN_QUEUE_MSEC = 1000;
    private final int REPORT_TRIGGER_DELAY_MSEC = 1000; //start triggering report
    private final int REPORT_TRIGGER_PERIOD_MSEC = 1000; //millisecs between report triggers

    private Worker worker;
    private Thread workerTh;

    private ArrayBlockingQueue<ArrayList<Metric>> readyQueue;
    private ArrayBlockingQueue<ArrayList<Metric>> workerQueue;

    private ArrayList<Metric> userActiveList = null;
    private int numMetricsPerList;

    private volatile long lastOfferTime = 0;
    private long losses = 0;

    private TimerTask reportTriggeringRepeatedTask;
    private ScheduledExecutorService reportTriggeringExec;

    public OutputChannelQueueAsync(String deploymentId,
                                   DataFormat dataFormat,
                                   IOutputChannel<Record> outputChannel)
                                   throws DRCommonException {

        super(deploymentId, dataFormat, outputChannel);

        numMetricsPerList = Config.getInstance().getIntValueWithDefault("MLOPS_REPORT_QUEUE_LIST_SIZE",
                DEFAULT_REPORT_QUEUE_LIST_SIZE);
        if (numMetricsPerList < 1) {
            throw new DRInvalidValue("List size in report queue should be greater then 1");
        }

        int numLists= Config.getInstance().getIntValueWithDefault("MLOPS_REPORT_QUEUE_NUM_LISTS",
                DEFAULT_REPORT_QUEUE_NUM_LISTS);
        if (numLists < 1) {
            throw new DRInvalidValue("Number of lists in report queue should be greater then 1");
        }

        workerQueue = new ArrayBlockingQueue<>(numLists);
        // Holds one more list than the worker queue because one list is always held as
        // userActiveList. With the default 10, there are 11 lists of 100000 preallocated slots, so
        // the worker's add to readyQueue can never overflow.
        int readyNumLists = numLists + 1;
        readyQueue = new ArrayBlockingQueue<>(readyNumLists);
        try {
            for (int i = 0; i < readyNumLists; ++i) {
                readyQueue.put(new ArrayList<Metric>(numMetricsPerList));
            }

            // This cannot block, because the loop above just filled the queue.
            userActiveList = readyQueue.take(); //we use the first list

        } catch (InterruptedException e) {
            throw new DRCommonException(e.getMessage());
        }

        worker = new Worker(this, workerQueue, readyQueue);
        workerTh = new Thread(worker);
        workerTh.start();

        setupReportTriggeringRepeatedTask();
    }

    /**
     * Synchronized with submit so it reads losses under the same lock that offerBuffer updates
     * them under.
     */
    public synchronized long getLosses() {
        return losses;
    }

    /**
     * Shares its lock with offerNonEmptyBuffer so the timer thread and callers never swap the
     * active list at the same time. A full list is only offered when the next metric arrives or
     * the timer fires.
     */
    public synchronized void submit(Metric metric) throws DRCommonException { //worker maybe triggered
        if (userActiveList.size() == numMetricsPerList) {
            offerBuffer();
        }
        userActiveList.add(metric);
        ++enqueued;
    }

    /*
    Called by the periodic report trigger and on shutdown.
    Offers the active list to the worker queue if it contains metrics; returns whether
    an offer was made (the list may still be dropped if the worker queue is full).
     */
    private synchronized boolean offerNonEmptyBuffer() throws DRCommonException {
        if (userActiveList.size() > 0) {
            offerBuffer();
            return true;
        }
        return false;
    }

    /**
     * Order matters. The active list is offered first, then the timer stops so it cannot offer
     * again, then the worker is told to stop and joined. The worker drains every queued list
     * before it exits.
     */
    public void shutdown() throws DRCommonException {
        offerNonEmptyBuffer();
        reportTriggeringExec.shutdown();
        reportTriggeringRepeatedTask.cancel();
        worker.stop();
        try {
            workerTh.join();
        } catch (InterruptedException e) {
            throw new DRCommonException(e.getMessage());
        }
    }

    private void setupReportTriggeringRepeatedTask() {
        reportTriggeringRepeatedTask = new TimerTask() {
            @Override
            public void run() {
                long currentTimeMsec = System.currentTimeMillis();

                long diff = currentTimeMsec - lastOfferTime;
                // The buffer is offered only if nothing was offered, or dropped, within the last
                // 1000 ms.
                if (diff > MAX_TIME_FOR_REPORT_IN_QUEUE_MSEC) {
                    try {
                        offerNonEmptyBuffer();
                    } catch (DRCommonException e) {
                        // The error is logged rather than thrown, because an exception escaping a
                        // fixed-rate task stops all of that task's later runs.
                        logger.error(e.getMessage());
                    }
                }
            }
        };

        reportTriggeringExec = Executors.newSingleThreadScheduledExecutor();
        reportTriggeringExec.scheduleAtFixedRate(reportTriggeringRepeatedTask,
                REPORT_TRIGGER_DELAY_MSEC,
                REPORT_TRIGGER_PERIOD_MSEC,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Callers hold the instance lock: submit and offerNonEmptyBuffer are synchronized.
     */
    private void offerBuffer() throws DRCommonException { //active buffer is assumed to contain metrics
        // offer does not block. When the worker queue is full, the whole list is dropped and
        // counted, then cleared and reused as the active list.
        if(!workerQueue.offer(userActiveList)) {
            //worker queue is full: couldn't report metrics (drop the buffer)
            losses += userActiveList.size();
            MLOpsStatsInternal.getInstance().addTotalBufferDrops(userActiveList.size());
            userActiveList.clear();
        } else {
            try {
                // This can block until the worker returns a list, when every other list is queued
                // or being written.
                userActiveList = readyQueue.take();
            } catch (InterruptedException e) {
                throw new DRCommonException(e.getMessage());
            }
        }
        // Updated on a drop as well, so the timer waits another full interval before the next
        // offer.
        lastOfferTime = System.currentTimeMillis();
    }

    /**
     * Runs on its own thread. After construction it is the only consumer of workerQueue and the
     * only code that returns lists to readyQueue.
     */
    private class Worker implements Runnable {
        private final Logger logger = LoggerFactory.getLogger(Worker.class);
        private OutputChannelQueue outputChannelQueue;
        private ArrayBlockingQueue<ArrayList<Metric>> workerQueue;
        private ArrayBlockingQueue<ArrayList<Metric>> readyQueue;
        private volatile boolean stop = false;

        Worker(OutputChannelQueue outputChannelQueue,
               ArrayBlockingQueue<ArrayList<Metric>> workerQueue,
               ArrayBlockingQueue<ArrayList<Metric>> readyQueue) {
            this.outputChannelQueue = outputChannelQueue;
            this.workerQueue = workerQueue;
            this.readyQueue = readyQueue;
        }

        void stop() {stop = true;}

        @Override
        public void run() {
            ArrayList<Metric> metrics;
            try {
                for (;;) {
                    // The one-second timeout makes the worker recheck stop at least once a second
                    // even when no lists arrive.
                    metrics = workerQueue.poll(1000, TimeUnit.MILLISECONDS);
                    if (stop || metrics != null ) {
                        // Drains every queued list before checking stop, so lists offered before
                        // shutdown are written first.
                        while (metrics != null) {
                            for (Metric metric : metrics) {
                                try {
                                    outputChannelQueue.pushMetric(Collections.singletonList(metric));
                                } catch (DRCommonException e) {
                                    logger.error(e.getMessage());
                                }
                            }
                            metrics.clear();
                            // add, not put, is enough here because readyQueue's capacity equals
                            // the total number of lists.
                            readyQueue.add(metrics);
                            metrics = workerQueue.poll(); //may be null
                        }
                        if (stop) break;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the worker thread; it is logged, not rethrown. Channel
                // failures are logged per metric and the worker continues.
                logger.error(e.getMessage());
            }
        }
    }
}
