/*
 * Sends each record to an SQS queue through a spooler whose queue URL comes from
 * MLOPS_SQS_QUEUE_URL; each record the spooler refuses or fails on bumps the spool-drop counter.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.Config;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.SQSSpooler;
import com.dorralin.mlops.common.spooler.Spooler;

/*
This class inherits from the base interface IOutputChannel to define a channel for writing metrics to SQS.
 */
public class SQSChannel implements IOutputChannel<Record> {
    private Spooler<Record> spooler;

    public SQSChannel() throws DRCommonException {
        // Runs the credential check before any spooler is built.
        SQSSpooler.checkAWSCredentials();
        Config config = Config.getInstance();
        spooler = new SQSSpooler.Builder()
                        .setQueueUrl(config.getStringValue("MLOPS_SQS_QUEUE_URL"))
                        .build();
    }

    @Override
    public void submit(Record obj) throws DRCommonException {
        try {
            // A false return counts a drop without an exception; a thrown error also counts a drop
            // and is then rethrown to the caller.
            if (!spooler.enqueue(obj)) {
                MLOpsStatsInternal.getInstance().incTotalSpoolDrops();
            }
        } catch (DRCommonException e) {
            MLOpsStatsInternal.getInstance().incTotalSpoolDrops();
            throw e;
        }
    }
}
