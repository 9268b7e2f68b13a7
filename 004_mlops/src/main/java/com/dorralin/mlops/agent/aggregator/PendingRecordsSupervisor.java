/*
 * Drives registered aggregators from a daemon Timer. run, called every second, asks each
 * aggregator to process its deployment records with forceSend false. deactivate stops the timer
 * and then makes each aggregator process its records once more with forceSend true. Registration
 * rejects an aggregator that is already in the set.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.exceptions.DRAgentException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingRecordsSupervisor extends TimerTask {
    private static final Logger logger = LoggerFactory.getLogger(PendingRecordsSupervisor.class);
    private static final long FIXED_RATE_TIMEOUT_MS = 1000;

    private Set<IAggregatorSupervisor> aggregators = Collections.synchronizedSet(new HashSet<>());

    private Timer timer;

    PendingRecordsSupervisor() {
    }

    synchronized void activate() throws DRAgentException {
        if (timer != null) {
            throw new DRAgentException("Post timer already activated!");
        }
        timer = new Timer( true);
        // The first run is immediate, then one follows every 1000 ms, and at fixed rate late runs
        // are executed in quick succession to catch up. A TimerTask can be scheduled only once, so
        // activating this instance again after deactivate makes Timer throw IllegalStateException.
        timer.scheduleAtFixedRate(this, 0, FIXED_RATE_TIMEOUT_MS);
    }

    synchronized boolean isActivated() {
        return timer != null;
    }

    synchronized void deactivate() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        logger.info("Deactivating records supervisor...");
        for (IAggregatorSupervisor aggregator : aggregators) {
            aggregator.processAllDeploymentRecords(true);
        }
    }

    void register(IAggregatorSupervisor aggregator) throws DRAgentException {
        boolean added = aggregators.add(aggregator);
        if (!added) {
            throw new DRAgentException("The aggregator has already been registered in post timer. Type: " + aggregator.getDataType());
        }
    }

    @Override
    public void run() {
        for (IAggregatorSupervisor aggregator : aggregators) {
            aggregator.processAllDeploymentRecords(false);
        }
    }
}
