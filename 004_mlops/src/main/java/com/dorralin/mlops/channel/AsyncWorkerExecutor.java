package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.metrics.Metric;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the asynchronous execution of job received from
 * report queue.
 */
public class AsyncWorkerExecutor implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(AsyncWorkerExecutor.class);
    private static final int WAIT_FOR_FUTURE_TASK = 100; // msec
    private static final int WAIT_TO_EMPTY_WORKER_QUEUE = 200; // msec
    private static final int TERMINATION_WAIT_SEC = 60; // sec
    /**
     * Cleared only by shutdown; the run loop checks it on each pass.
     */
    private AtomicBoolean run = new AtomicBoolean(true);
    private LinkedBlockingQueue<AsyncWorker> asyncWorkerQueue;
    private ArrayBlockingQueue<List<Metric>> workerQueue;
    /**
     * Number of workers when all are idle; shutdown waits until the worker queue is back to this
     * size.
     */
    private int asyncQueueOriginSize;
    private ExecutorService asyncExecutorService;
    private ExecutorCompletionService<AsyncWorker> completionService;

    public AsyncWorkerExecutor(int asyncWorkerQueueSize, int threadPoolSize,
                               ArrayBlockingQueue<List<Metric>> workerQueue,
                               ArrayBlockingQueue<List<Metric>> readyQueue,
                               OutputChannelQueue outputChannelQueue) {
        this.workerQueue = workerQueue;
        this.asyncQueueOriginSize = asyncWorkerQueueSize;
        this.asyncWorkerQueue = new LinkedBlockingQueue<>();
        for (int i = 0; i < asyncWorkerQueueSize; ++i) {
            AsyncWorker worker = new AsyncWorker(outputChannelQueue, workerQueue, readyQueue);
            asyncWorkerQueue.add(worker);
        }
        // Fixed-size pool because core and maximum sizes are equal, so the zero keep-alive has no
        // effect. Pending tasks wait in an unbounded queue.
        this.asyncExecutorService = new ThreadPoolExecutor(threadPoolSize,
                threadPoolSize,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        this.completionService = new ExecutorCompletionService<>(asyncExecutorService);
    }

    @Override
    public void run() {
        while (run.get()) {
            try {
                // A short poll keeps the loop checking workerQueue and the run flag about every
                // 100 ms.
                Future<AsyncWorker> future = completionService.poll(WAIT_FOR_FUTURE_TASK, TimeUnit.MILLISECONDS);
                if (future != null) {
                    // When a future task is completed, recycle its worker back to asyncWorkerQueue for new request
                    AsyncWorker finishedWorker = future.get();
                    asyncWorkerQueue.add(finishedWorker);
                }

                // concurrently: 1. 1 worker polling from the workerQueue; 2. get a taskWorker from asyncWorkerQueue
                // and execute that request
                if (!workerQueue.isEmpty() && !asyncWorkerQueue.isEmpty()) {
                    // blocking operation in case new push. Try to utilize all the taskWorkers
                    // while its workerQueue has item
                    AsyncWorker taskWorker = asyncWorkerQueue.take();
                    // The worker is passed as both task and result so its completed future hands
                    // it back for recycling.
                    completionService.submit(taskWorker, taskWorker);
                }
            } catch (InterruptedException | ExecutionException e) {
                // An interruption or a failed worker task ends the loop, and no further lists are
                // dispatched after that.
                logger.error("Error in asynchronized queue channel, ", e);
                //exit if unexpected exception
                break;
            }
        }

    }

    /**
     * First waiting for report queue to empty and asyncWorkerQueue to refill, then
     * ask asynchronous executor to shut down.
     */
    public void shutdown() {
        //make sure worker queue fully drained
        try {
            // Returns only after the run loop has dispatched every queued list.
            while (!workerQueue.isEmpty()) {
                Thread.sleep(WAIT_TO_EMPTY_WORKER_QUEUE);
            }
            //make sure all task workers are ready for new request
            while (asyncWorkerQueue.size() != asyncQueueOriginSize) {
                // Every worker is back only when all submitted tasks have completed and been
                // collected by run, so the run loop must still be active here.
                Thread.sleep(WAIT_FOR_FUTURE_TASK);
            }
            asyncExecutorService.shutdown();
            asyncExecutorService.awaitTermination(TERMINATION_WAIT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("Failed to shut down AsyncWorkerExecutor " + e.getMessage());
        } finally {
            // Set in finally so the run loop stops even if the waits above were interrupted.
            run.getAndSet(false);
            asyncExecutorService.shutdownNow();
        }
    }
}
