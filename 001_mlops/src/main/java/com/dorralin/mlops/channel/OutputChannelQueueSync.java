/*
 * Each metric goes straight to pushMetric as a one-element list on the caller's thread, with no
 * buffering; enqueued is incremented only after pushMetric returns, so a thrown exception leaves
 * the count unchanged.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;

import java.util.Collections;

public class OutputChannelQueueSync extends OutputChannelQueue {
    public OutputChannelQueueSync(MappedConfig config, String deploymentId,
                                  DataFormat dataFormat, IOutputChannel outputChannel) {
        super(deploymentId, dataFormat, outputChannel);
    }

    @Override
    public void submit(Metric metric) throws DRCommonException {
        pushMetric(Collections.singletonList(metric));
        enqueued += 1;

    }
}
