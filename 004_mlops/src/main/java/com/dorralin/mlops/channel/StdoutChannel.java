package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.records.Record;

import java.util.Collection;

/*
This class inherits from the base interface IOutputChannel to define a channel
for writing metrics to stdout directly.
 */

public class StdoutChannel implements IOutputChannel<Record> {
    @Override
    public void submit(Collection<Record> records) {
        // The output format is whatever Record.toString produces; this never counts drops.
        for (Record record : records) {
            System.out.println(record.toString());
        }
    }

    @Override
    public int getMessageByteSizeLimit() {
        return -1;
    }

    @Override
    public int getFeatureDataRowsInOneMessage() {
        return -1;
    }

    @Override
    public void close() {}
}
