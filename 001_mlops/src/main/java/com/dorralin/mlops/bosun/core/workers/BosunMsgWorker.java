package com.dorralin.mlops.bosun.core.workers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to process messages read from the message processing queue.  All worker types must
 * extend this class
 */
public abstract class BosunMsgWorker implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(BosunMsgWorker.class);

    private String threadName;
    private Thread thread;
    protected BlockingQueue<Object> msgQueue;
    /**
     * Bounds how long the loop takes to notice stop(): at most about 500 ms plus any item already
     * being processed.
     */
    public static final int QUEUE_POLL_TIMEOUT = 500; // milliseconds

    private AtomicBoolean running = new AtomicBoolean(false);

    public BosunMsgWorker(String threadName, BlockingQueue<Object> msgQueue) {
        this.threadName = threadName;
        this.msgQueue = msgQueue;
    }

    /**
     * Start a worker thread to read messages from the message queue.  This main execution loop will be terminated
     * if the stop() method is invoked.
     */
    @Override
    public void run() {
        // The flag is set in start(), before this thread begins, so isRunning() also needs the
        // thread to be alive.
        while(running.get()) {
            Object queueItem;
            try {
                // Use timed poll so this worker thread notices a stop request
                queueItem = msgQueue.poll(QUEUE_POLL_TIMEOUT, TimeUnit.MILLISECONDS);
                // A null result means the poll timed out with nothing queued; looping back
                // re-checks the running flag.
                if (queueItem == null)
                    continue;
            }
            catch (InterruptedException e) {
                // The interrupt is swallowed and its flag cleared, so an interrupt alone never
                // ends the loop; only stop() clearing the running flag does.
                continue;
            }

            logger.debug("Running thread: " + this.threadName);
            try {
                processQueueItem(queueItem);
            }
            catch (RuntimeException e) {
                logger.error("Failed to process queue item in worker: " + this.threadName, e);
            }
        }
    }

    /**
     * Invoked when the worker is stopped.  By draining the queue we should clean up any managed resources
     * which workers want to disconnect from.
     */
    private void drainMsgQueue() {
        // This runs on the thread that called stop(), after the worker thread has exited, so
        // processQueueItem does not run on two threads at once here.
        Object queueItem;
        while((queueItem = msgQueue.poll()) != null) {
            processQueueItem(queueItem);
        }
        logger.debug("Message queue drained for worker: " + threadName);
    }

    public boolean isRunning() {
        // All three must hold; a worker that was never started has a null thread and reports
        // false.
        return running.get() && (thread != null) && thread.isAlive();
    }

    public void start() {
        logger.debug("Starting thread: " + this.threadName);
        thread = new Thread(this);
        thread.setName(threadName);
        running.set(true);
        thread.start();
    }

    /**
     * Signal this worker (thread) to stop processing whilst also draining the message queue to clean up any
     * managed resources.
     */
    public void stop() {
        logger.debug("Stopping thread: " + this.threadName);
        running.set(false);
        awaitWorkerExit();
        drainMsgQueue();
    }

    private void awaitWorkerExit() {
        Thread worker = thread;
        if (worker == null || worker == Thread.currentThread())
            return;
        try {
            worker.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public abstract void processQueueItem(Object queueItem);

    protected String getThreadName() {
        return this.threadName;
    }
}
