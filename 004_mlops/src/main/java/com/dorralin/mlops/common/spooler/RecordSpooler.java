package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.records.Record;

/**
 * Abstract class for a spooler of Record type.
 */
public abstract class RecordSpooler implements Spooler<Record> {}
