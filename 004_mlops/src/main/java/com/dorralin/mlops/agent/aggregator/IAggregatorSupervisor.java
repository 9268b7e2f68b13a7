/*
 * Lets PendingRecordsSupervisor identify each registered aggregator by data type and make it
 * process pending deployment records.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.common.enums.DataType;

public interface IAggregatorSupervisor {
    DataType getDataType();
    void processAllDeploymentRecords(boolean forceSend);
}
