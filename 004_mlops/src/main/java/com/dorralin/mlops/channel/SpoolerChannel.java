/*
 * Writes each record into a spool directory on the file system, with directory, file count limit,
 * file size limit and checksum flag taken from configuration; records the spooler refuses or fails
 * on bump the spool-drop counter.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.Config;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.Spooler;
import com.dorralin.mlops.common.spooler.filesystem.FSRecordSpooler;

import java.nio.file.Paths;

/*
This class inherits from the base interface IOutputChannel to define a channel
for writing metrics to files in a spooler.
 */
public class SpoolerChannel implements IOutputChannel<Record> {
    private Spooler<Record> spooler;

    public SpoolerChannel() throws DRCommonException{
        Config config = Config.getInstance();
        // Config is read once here; the checksum flag defaults to true when MLOPS_INCLUDE_CHECKSUM
        // is unset, while the other three keys are read without a default.
        spooler = new FSRecordSpooler.Builder()
            .setSpoolDirectoryPath(Paths.get(config.getStringValue("MLOPS_SPOOLER_DIR_PATH")))
            .setSpoolMaxFiles(config.getIntValue("MLOPS_SPOOLER_MAX_FILES"))
            .setSpoolFileMaxSize(config.getIntValue("MLOPS_SPOOLER_FILE_MAX_SIZE"))
            .setAction(FSRecordSpooler.Action.ENQUEUE)
            .setComputeChecksum(config.getBooleanValueWithDefault("MLOPS_INCLUDE_CHECKSUM", true))
            .build();
    }

    @Override
    public void submit(Record obj) throws DRCommonException {
        try {
            // A false return counts one drop quietly; an exception counts one drop and is
            // rethrown.
            if (!spooler.enqueue(obj)) {
                MLOpsStatsInternal.getInstance().incTotalSpoolDrops();
            }
        } catch (DRCommonException e) {
            MLOpsStatsInternal.getInstance().incTotalSpoolDrops();
            throw e;
        }
    }
}
