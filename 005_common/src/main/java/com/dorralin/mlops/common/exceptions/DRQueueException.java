package com.dorralin.mlops.common.exceptions;

import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A spooler operation failed for some records: carries the records (enqueue, dequeue) or the record ids
 * (ack, nack) that it did not handle.
 */
public class DRQueueException extends DRCommonException {
    private final Collection<Record> records;
    private final List<String> recordIdList;

    public DRQueueException(String message, Collection<Record> records) {
        super(message);
        this.records = records;
        this.recordIdList = Collections.emptyList();
    }

    public DRQueueException(Collection<String> recordIdList, String message) {
        super(message);
        this.records = Collections.emptyList();
        this.recordIdList = new ArrayList<>(recordIdList);
    }

    public Collection<Record> getRecords() {
        return records;
    }

    public List<String> getRecordIdList() {
        return recordIdList;
    }
}
