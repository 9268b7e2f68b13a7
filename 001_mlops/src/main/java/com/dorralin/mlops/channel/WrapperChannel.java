package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrapperChannel implements IOutputChannel<Record> {
    private final Logger logger = LoggerFactory.getLogger(WrapperChannel.class);
    /**
     * Estimated bytes per feature data row, used only to derive the default row limit.
     */
    private final int BYTES_PER_ROW_OF_DATA = 1024;
    private RecordSpooler spooler;
    private int featureDataRowsInOneMessage;
    /**
     * Queue Channel constructor
     * @param config configuration
     * @param spooler  the record spooler
     * @throws DRCommonException if the configuration cannot be read
     */
    public WrapperChannel(MappedConfig config, RecordSpooler spooler) throws DRCommonException {
        this.spooler = spooler;
        int maxBytesPerMessage = spooler.getMessageByteSizeLimit();
        // A limit of 0 or less from the spooler means no limit, reported as -1.
        if(maxBytesPerMessage <= 0) {
            //we assume it's ok to pass in all predictions to be sent in one message
            featureDataRowsInOneMessage = -1;
        }else{
           // For example, a 52428800-byte limit divided by 1024 gives a default of 51200 rows. The
           // config value overrides this and is not range-checked.
           int defaultNumOfRowsPerMessage = maxBytesPerMessage / BYTES_PER_ROW_OF_DATA;
           featureDataRowsInOneMessage = config.getValueWithDefault(
               "MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE", defaultNumOfRowsPerMessage);
        }
    }

    /**
     * Get the size limit of one message
     * @return  the size limit of one message
     */
    @Override
    public int getMessageByteSizeLimit() {
        return spooler.getMessageByteSizeLimit();
    }

    /**
     * get maximum allowable number of feature rows to be sent in one message
     *
     * @return -1 if no limit, positive number otherwise
     */
    @Override
    public int getFeatureDataRowsInOneMessage() {
        return featureDataRowsInOneMessage;
    }

    /**
     *  close the channel
     */

    @Override
    public void close() {
        // Closes the underlying spooler. The channel cannot send after this.
        spooler.close();
    }

    /**
     * submit a list of records into the channel
     * @param records  the list of records to submit
     */
    @Override
    public void submit(Collection<Record> records) {
        // The shortfall counts as spool drops, e.g. 100 submitted and 97 enqueued gives 3 drops.
        int enqueueNum = spooler.enqueueWithRetry(records);
        MLOpsStatsInternal.getInstance().addTotalSuccessfullySpooledRecords(enqueueNum);
        MLOpsStatsInternal.getInstance().addTotalSpoolDrops(records.size() - enqueueNum);
    }
}
