/*
 * Single shared instance that returns the prediction environment ids belonging to one worker by
 * querying a configuration service. init must be called first to supply both the worker and the
 * service, because getPEs dereferences the service.
 */
package com.dorralin.mlops.bosun.core.predictionEnvironment;

import com.dorralin.mlops.bosun.core.BosunWorker;
import com.dorralin.mlops.bosun.core.configurationService.ConfigurationService;
import com.dorralin.mlops.common.exceptions.DRBosunException;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosunPERegistry {
    private static final Logger logger = LoggerFactory.getLogger(BosunPERegistry.class);

    private static transient BosunPERegistry singleInstance = new BosunPERegistry();

    private ConfigurationService confService;
    private BosunWorker bosunWorker;

    public static BosunPERegistry getInstance() {
        return singleInstance;
    }

    private BosunPERegistry() {}

    public void init(BosunWorker bosunWorker, ConfigurationService confService) {
        this.bosunWorker = bosunWorker;
        this.confService = confService;
    }

    /**
     * Get list of PE ids
     *
     * @return List of PE ids
     */
    public Collection<String> getPEs() {
        // A DRBosunException is logged as a warning and turned into an empty list, so callers see
        // a failure and a worker with no environments the same way.
        try {
            return confService.getIdsByWorker(bosunWorker);
        } catch (DRBosunException e) {
            logger.warn("Failed to get list of PE ids - " + e.getMessage());
        }

        return Collections.emptyList();
    }
}
