package com.dorralin.mlops.bosun.core;

import com.dorralin.mlops.bosun.core.config.BosunConfig;
import com.dorralin.mlops.bosun.core.configurationService.ConfigurationService;
import com.dorralin.mlops.common.exceptions.DRBosunException;

import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Management Agent background thread that periodically poll MLOps server,
 * retrieving list of deployments (work units), then delegating the deployments
 * to Bosun Followers using Leader-Follower mechanism.
 */
public class BosunCoordinator implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(BosunCoordinator.class);

    private final BosunConfig bosunConfig;
    private ConfigurationService confService;
    /**
     * volatile so the false written by shutdown() on another thread is seen by both polling loops
     * without further locking.
     */
    private volatile boolean running;

    // Timer used for renewing leader token periodically
    private Timer renewLeaderTokenTimer;
    private ConfigurationService.WorkUnit workUnit;

    /**
     * BosunCoordinator constructor
     *
     * @param confService Service used for leader election
     *                    and configuration management
     * @param bosunConfig Contains Bosun configuration information
     */
    public BosunCoordinator(ConfigurationService confService,
                            BosunConfig bosunConfig) {
        this.confService = confService;
        this.bosunConfig = bosunConfig;
        this.running = true;
        this.workUnit = ConfigurationService.WorkUnit.PREDICTION_ENVIRONMENT;
    }

    @Override
    public void run() {
        logger.info("Starting Management Agent coordinator...");

        boolean followerMessagePrinted = false;
        // Polls the election once per second until this instance leads or shutdown() clears
        // running. If it exits because of shutdown, the leader message still logs, but
        // managerExecutionCycle() returns at once.
        while (!confService.checkIfLeader() && running) {
            if (!followerMessagePrinted) {
                logger.info("Coordinator elected as follower");
                followerMessagePrinted = true;
            }
            try {
                // Wait for election result
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        logger.info("Coordinator elected as leader");

        // Running Leader task
        managerExecutionCycle();
    }

    private void managerExecutionCycle() {
        while (running) {
            // Called every cycle but creates the renewal timer only once. Later calls return early
            // because the timer field is already set.
            setupRenewLeaderTokenTask();
            try {
                // Get PE list
                List<String> workUnitIdList = getWorkUnitList(workUnit);
                logger.debug("Work unit id list: " + workUnitIdList);

                // Get list of registered Bosun Workers
                Collection<BosunWorker> workerList = confService.getBosunWorkers();
                logger.debug("List of active workers: " + workerList);

                // Method that delegate work unit to Bosun Followers.
                distributeWorkUnitToBosunWorkers(workUnitIdList, workerList);
            } catch (DRBosunException e) {
                logger.error("Error during coordinator cycle - " + e.getMessage());
            }
            try {
                // Sleep between job executions
                Thread.sleep(bosunConfig.getMlopsPollIntervalSec() * 1000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private List<String> getWorkUnitList(ConfigurationService.WorkUnit workUnit) throws DRBosunException {
        switch (workUnit) {
            case PREDICTION_ENVIRONMENT:
                return bosunConfig.getConfiguredPredictionEnvironmentIds();
            // Other worker units are not supported yet
            default:
                throw new DRBosunException(
                        "Work " + workUnit + " unit not supported");
        }
    }

    /**
     * Bosun Organizer service by nature take care of the followers.
     * After the list of work units is retrieved, all the bosun followers
     * need to be told which work units each of them should take care of.
     *
     * In this method, the leader divide the Work unit between the registered
     * Workers and assign them with the equal work load.
     *
     * @param workUnitIdsList The ids of the work units
     *                        (e.g Prediction Environment IDs)
     * @param workerList  List of registered workers
     */
    private void distributeWorkUnitToBosunWorkers(List<String> workUnitIdsList,
                                                  Collection<BosunWorker> workerList)
                                                  throws DRBosunException {
        // The old distribution is cleared before the checks below. With no workers or no units,
        // the previous assignment is gone and nothing replaces it.
        confService.clearWorkDistribution();
        if (workerList == null || workerList.size() == 0) {
            throw new DRBosunException("No workers registered");
        }

        if (workUnitIdsList == null || workUnitIdsList.size() == 0) {
            throw new DRBosunException("No PE provided");
        }

        // Ceiling division spreads the units evenly. Example: 7 units over 3 workers gives chunk
        // 3, so the slices are [0,3), [3,6) and [6,7). With 2 units over 4 workers the chunk is 1,
        // and workers 3 and 4 get [2,2).
        int chunkSize = (int) Math.ceil((double) workUnitIdsList.size() / workerList.size());
        int start = 0;
        for (BosunWorker worker : workerList) {
            int end = Math.min(start + chunkSize, workUnitIdsList.size());
            // Workers beyond the available work units get an empty chunk
            List<String> workUnitChunk = workUnitIdsList.subList(Math.min(start, end), end);
            confService.assignToBosunWorker(worker, workUnitChunk, workUnit);
            start += chunkSize;
        }
    }

    private synchronized void setupRenewLeaderTokenTask() {
        // A negative or zero interval disables renewal. A non-null timer means renewal is already
        // scheduled.
        if (confService.getRenewLeaderInterval() <= 0 || renewLeaderTokenTimer != null || !running) {
            return;
        }
        // Enable leader token renewal
        TimerTask renewLeaderTokenTask = new TimerTask() {
            @Override
            public void run() {
                confService.renewLeader();
            }
        };
        renewLeaderTokenTimer = new Timer("Renew Leader Token Timer");
        // An initial delay of 0 renews right away and then repeats every interval, with seconds
        // converted to milliseconds.
        renewLeaderTokenTimer.scheduleAtFixedRate(renewLeaderTokenTask, 0,
                TimeUnit.SECONDS.toMillis(confService.getRenewLeaderInterval()));
    }

    public boolean isRunning() {
        return running;
    }

    public void shutdown() {
        logger.info("Shutting down Management Agent coordinator..");

        // Both loops exit at their next check of running. Leadership is released after the renewal
        // timer is cancelled.
        running = false;
        // Stop leader update thread
        synchronized (this) {
            if (renewLeaderTokenTimer != null) {
                renewLeaderTokenTimer.cancel();
            }
        }
        // Release leader and close resources
        confService.releaseLeader();
    }
}
