package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.Config;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.Spooler;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper channel wraps a spooler to channel.
 */
public class WrapperChannel implements IOutputChannel<Record> {

    private final Logger logger = LoggerFactory.getLogger(WrapperChannel.class);

    /**
     * Assumed size of one feature data row, used only to derive the default rows per message.
     */
    private final int BYTES_PER_ROW_OF_DATA = 1024; // 1 K bytes

    private Spooler<Record> spooler;
    private int featureDataRowsInOneMessage;

    /**
     * Construct Wrapper Channel with a spooler.
     *
     * @param config  config object
     * @param spooler {@link Spooler} to be wrapped
     * @throws DRCommonException
     */
    public WrapperChannel(final Config config,
                          final Spooler<Record> spooler)
            throws DRCommonException {
        this.spooler = spooler;

        int maxBytesPerMessage = this.spooler.getMessageByteSizeLimit();

        // A non-positive limit yields -1 rows per message, and the config setting is not read.
        if (maxBytesPerMessage <= 0) {
            this.featureDataRowsInOneMessage = -1;
        } else {
            // For example, a 262144-byte limit gives 256 rows. Any limit below 1024 gives 0.
            int defaultNumOfRowsPerMessage = maxBytesPerMessage / BYTES_PER_ROW_OF_DATA;
            // A configured value replaces the derived default.
            this.featureDataRowsInOneMessage = config.getIntValueWithDefault(
                    "MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE", defaultNumOfRowsPerMessage);
        }
    }

    @Override
    public int getMessageByteSizeLimit() {
        return spooler.getMessageByteSizeLimit();
    }

    @Override
    public int getFeatureDataRowsInOneMessage() {
        return featureDataRowsInOneMessage;
    }

    @Override
    public void close() {
        spooler.close();
    }

    /**
     * Submit the collection of record. If not successfully submitted, update spool drops stats in
     * {@link MLOpsStatsInternal}.
     *
     * @param records collection of {@link Record}
     */
    @Override
    public void submit(final Collection<Record> records) {
        int enqueueNum = spooler.enqueue(records);
        // enqueue returns how many records were accepted, and the rest count as spool drops. For
        // example, 100 submitted and 90 enqueued adds 10 drops.
        MLOpsStatsInternal.getInstance().addTotalSpoolDrops(records.size() - enqueueNum);
    }
}
