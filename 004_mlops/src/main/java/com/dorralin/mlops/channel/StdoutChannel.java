package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.records.Record;

/*
This class inherits from the base interface IOutputChannel to define a channel
for writing metrics to stdout directly.
 */

public class StdoutChannel implements IOutputChannel<Record> {
    @Override
    public void submit(Record record) {
        // The output format is whatever Record.toString produces; this never counts drops.
        System.out.println(record.toString());
    }
}
