package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.metrics.Metric;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class to buffer the records asynchronously before pushing them into output queue.
 */
public class OutputChannelQueueAsync extends OutputChannelQueue {
    private static final Logger logger = LoggerFactory.getLogger(OutputChannelQueueAsync.class);
    public static final int REPORT_TRIGGER_PERIOD_MSEC = 1000;
    /*
    Report Queue List Size : Max number of records we can store in one list before it gets pushed
                             to Queue, default 10000 records
    Report Queue Num Lists : Number of lists used for these records. Reads and writes will be
                             asynchronous.
     */
    private static final int DEFAULT_REPORT_QUEUE_LIST_SIZE = 10000;
    private static final int DEFAULT_REPORT_QUEUE_NUM_LISTS = 10;
    private static final int DEFAULT_TIMEOUT_PROCESS_QUEUE_MS = 10000;
    private static final int TIMEOUT_FETCH_ACTIVE_LIST_MSEC = 100;
    private static final int REPORT_TRIGGER_DELAY_MSEC = 1000;



    // A queue of shuttled lists as input into the pipeline
    private ArrayBlockingQueue<List<Metric>> readyQueue;

    // A queue of lists as output from the pipeline
    private ArrayBlockingQueue<List<Metric>> workerQueue;

    // list of records as input from the user app
    private List<Metric> userActiveList;

    private int numMetricsPerList;

    private int timeoutProcessQueueMs;

    // Timestamp of last Queue Offer call, used to decide if we should
    // enqueue our list even if not full
    private volatile long lastOfferTime = 0;

    // How many times we lost an entry due to buffer being full
    private long losses = 0;


    private TimerTask reportTriggeringRepeatedTask;
    private ScheduledExecutorService reportTriggeringExec;

    private AsyncWorkerExecutor asyncWorkerExecutor;
    private Thread asyncWorkerExecutorThread;
    /*
    Queue Implementation:

    UserThread:                  WorkerThread:

    get entry from LB       -->  process entry
        ^                             |
        |                             |
        |                             v
    [buffer 0 back]  <-        return entry


                       |
                       V

    [buffer 0 front] -> |      [worker q back]
    [ .............. ] |      [worker q fron]
    [buffer n back]  -> |   ==> [worker q back]

        ready_queue           worker queue

     */
    public OutputChannelQueueAsync(
        MappedConfig config, String deploymentId, DataFormat dataFormat,
        IOutputChannel<Record> outputChannel) throws DRCommonException {
        super(deploymentId, dataFormat, outputChannel);

        this.numMetricsPerList = config.getValueWithDefault(
            "MLOPS_REPORT_QUEUE_LIST_SIZE", DEFAULT_REPORT_QUEUE_LIST_SIZE);

        // Sizes below 1 are rejected. A size of 1 hands off every metric as soon as it is
        // submitted.
        if (this.numMetricsPerList < 1) {
            throw new DRInvalidValue("List size in report queue should be greater than 1");
        }

        int numLists = config.getValueWithDefault(
            "MLOPS_REPORT_QUEUE_NUM_LISTS", DEFAULT_REPORT_QUEUE_NUM_LISTS);
        if(numLists < 1) {
            throw new DRInvalidValue("Number of lists in report queue should be greater then 1");
        }

        this.timeoutProcessQueueMs = config.getValueWithDefault(
            "MLOPS_TIMEOUT_PROCESS_QUEUE_MS", DEFAULT_TIMEOUT_PROCESS_QUEUE_MS);
        this.workerQueue = new ArrayBlockingQueue<>(numLists);
        // An extra list beyond the number assigned, should allow as much
        // concurrency for worker thread as user thread
        int readyNumLists = numLists + 1;
        // With the default of 10 lists, 11 lists are pre-allocated. One becomes userActiveList,
        // leaving 10 ready, while the worker queue holds at most 10.
        this.readyQueue = new ArrayBlockingQueue<>(readyNumLists);

        // Now push several lists in
        try {
            // put never blocks here because the queue capacity equals the number of lists put.
            for (int i = 0; i < readyNumLists; i++) {
                readyQueue.put(new ArrayList<>(this.numMetricsPerList));
            }

            // The first list is taken up front so the first submit does not have to poll.
            this.userActiveList = readyQueue.take();
        } catch (InterruptedException e) {
            throw new DRCommonException(e.getMessage());
        }



        int threadPoolSize = 1;
        // The default is 1 + 10 = 11 slots, one per list that can be in flight.
        int asyncWorkerQueueSize = threadPoolSize + numLists;
        this.asyncWorkerExecutor = new AsyncWorkerExecutor(
            asyncWorkerQueueSize, threadPoolSize, workerQueue, readyQueue, this
        );
        this.asyncWorkerExecutorThread = new Thread(asyncWorkerExecutor);
        asyncWorkerExecutorThread.start();

        logger.debug("Executur thread started");

        // The timer starts last so its task never sees unset fields.
        setupReportTriggeringRepeatedTask();

    }


    /**
     * get current losses so far
     * @return the number of records lose
     */
    @Override
    synchronized public long getLosses() {
        return losses;
    }


    /**
     * submit a metric into the buffer
     * @param metric  the metric object to submit
     */
    @Override
    synchronized
    public void submit(Metric metric) throws DRCommonException {

        // The list is null when the previous hand-off timed out waiting for a free list. The retry
        // here does not wait, and if no list is free the metric is dropped and counted as one
        // loss.
        if(userActiveList == null) {
            userActiveList = this.readyQueue.poll();
            if (userActiveList == null) {
                losses += 1;
                MLOpsStatsInternal.getInstance().incTotalBufferDrops();
                return;
            }
        }

        userActiveList.add(metric);
        // Counts only accepted metrics; dropped ones go to losses.
        enqueued += 1;
        // The full list is handed off on the metric that fills it, e.g. the 10000th with defaults.
        if(userActiveList.size() == numMetricsPerList) {
            offerBuffer();
        }
    }

    /**
     * Called from the timer thread. It is synchronized on the same monitor as submit, so the two
     * threads never touch userActiveList at once.
     */
    synchronized private boolean offerNonEmptyBuffer() throws  DRCommonException {
        if(userActiveList == null || userActiveList.isEmpty()) {
            return false;
        }

        offerBuffer();
        return true;
    }

    @Override
    public void shutdown() throws DRCommonException  {


        try {
            // Unlike offerBuffer, put blocks until the worker queue has room, so the partial list
            // is not dropped. It is queued before asyncWorkerExecutor.shutdown is called.
            List<Metric> pendingList = null;
            synchronized (this) {
                if(userActiveList != null && !userActiveList.isEmpty()) {
                    pendingList = userActiveList;
                    userActiveList = null;
                }
            }
            if(pendingList != null) {
                this.workerQueue.put(pendingList);
            }

            this.reportTriggeringExec.shutdown();
            this.reportTriggeringRepeatedTask.cancel();

            this.asyncWorkerExecutor.shutdown();
            this.asyncWorkerExecutorThread.join();

        } catch (InterruptedException e) {
            // On interrupt the timer is stopped at once and the worker thread is not joined.
            reportTriggeringExec.shutdownNow();
            throw new DRCommonException("Failed to shut down MLOps, " + e.getMessage());
        }
    }

    private void setupReportTriggeringRepeatedTask() {
        this.reportTriggeringRepeatedTask = new TimerTask() {
            @Override
            public void run() {
                long currentTimeMsec = System.currentTimeMillis();
                long diff = currentTimeMsec - lastOfferTime;
                // The task runs every 1000 ms after a 1000 ms delay. A partial list is flushed
                // only once no hand-off has happened for more than timeoutProcessQueueMs, 10000 ms
                // by default. lastOfferTime starts at 0, so the first tick flushes any pending
                // metrics.
                if(diff > timeoutProcessQueueMs){
                    try {
                        offerNonEmptyBuffer();
                    } catch (DRCommonException e) {
                        // The exception is caught so it never escapes run, because a thrown
                        // exception would stop all later scheduled runs.
                        logger.error(e.getMessage());
                    }
                }

            }
        };

        reportTriggeringExec = Executors.newSingleThreadScheduledExecutor();
        reportTriggeringExec.scheduleAtFixedRate(
            reportTriggeringRepeatedTask,
            REPORT_TRIGGER_DELAY_MSEC,
            REPORT_TRIGGER_PERIOD_MSEC,
            TimeUnit.MILLISECONDS
        );
    }


    /**
     * Callers hold the monitor. If the worker queue is full, the whole list is counted as lost and
     * cleared, then kept as the active list. Otherwise the list is handed off and replaced from
     * the ready queue, waiting up to 100 ms; a null result makes submit retry.
     */
    private void offerBuffer() throws DRCommonException {
        if(!this.workerQueue.offer(userActiveList)){
            losses += userActiveList.size();
            MLOpsStatsInternal.getInstance().addTotalBufferDrops(userActiveList.size());
            userActiveList.clear();
        } else {
            try {
                // busing waiting with a timeout, instead of sleeping
                userActiveList = readyQueue.poll(
                    TIMEOUT_FETCH_ACTIVE_LIST_MSEC, TimeUnit.MILLISECONDS
                );
            } catch (InterruptedException e) {
                // Restores the interrupt flag that poll cleared.
                Thread.currentThread().interrupt();
                throw new DRCommonException(e.getMessage());
            }
        }
        // Also set after a drop, so the timer waits a full timeout again.
        this.lastOfferTime = System.currentTimeMillis();
    }
}
