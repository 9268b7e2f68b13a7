package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;

import java.util.Collections;

/*
This class implements a blocking data queue that is used during
spooling metrics to output channel.
 */

public class OutputChannelQueueSync extends OutputChannelQueue {
    public OutputChannelQueueSync(String deploymentId,
                                  DataFormat dataFormat,
                                  IOutputChannel outputChannel) {
        super(deploymentId, dataFormat, outputChannel);
    }

    /**
     * Writes on the caller's thread. enqueued rises only after a successful push, so it stays
     * equal to totalWritten.
     */
    public void submit(Metric metric) throws DRCommonException {
        pushMetric(Collections.singletonList(metric));
        ++enqueued;
    }
}
