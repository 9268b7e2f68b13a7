/*
 * Shared base of the metric queues: subclasses decide when to call pushMetric, which turns a batch
 * of metrics into records tagged with this queue's deployment id and data format and hands them to
 * the channel in one submit. Subclasses raise enqueued, while totalWritten is raised here.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.metrics.Metric;

import java.util.ArrayList;
import java.util.List;

/*
Base queue class used for sharing the action of pushing metrics
to output channel.
 */
public abstract class OutputChannelQueue {
    String deploymentId;
    DataFormat dataFormat;
    IOutputChannel<Record> outputChannel;
    long enqueued;
    long totalWritten;
    OutputChannelQueue(String deploymentId, DataFormat dataFormat, IOutputChannel outputChannel) {
        enqueued = 0;
        totalWritten = 0;
        this.deploymentId = deploymentId;
        this.dataFormat = dataFormat;
        this.outputChannel = outputChannel;
    }

    public long getEnqueued() {
        return enqueued;
    }
    public long getTotalWritten() {
        return totalWritten;
    }
    /**
     * Base queues report no losses; the async queue, which can drop buffers, overrides this.
     */
    public long getLosses() {
        return 0;
    }
    public void shutdown() throws DRCommonException {}

    public abstract void submit(Metric metric) throws DRCommonException;

    void pushMetric(List<Metric> metrics) throws DRCommonException {
        List<Record> records = new ArrayList<>(metrics.size());
        for (Metric metric : metrics) {
            records.add(new Record.Builder()
                .setDeploymentId(deploymentId)
                .setData(metric.toByteArr())
                .setDataFormat(dataFormat)
                .setDataType(metric.getDataType())
                .build());
        }

        outputChannel.submit(records);
        // Counted only after submit returns, so a batch whose submit throws is not added; for
        // example, three metrics that submit fine add 3.
        totalWritten += records.size();
    }
}
