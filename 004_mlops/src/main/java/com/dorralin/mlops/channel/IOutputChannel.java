package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.util.Collection;

/**
 * A sink that takes a batch of objects per submit call; failures surface as DRCommonException.
 * It tells how much one message may hold, and is closed when reporting ends.
 */
public interface IOutputChannel<E> {
    public void submit(Collection<E> objs) throws DRCommonException;

    /**
     * @return the byte size limit of one message, 0 or less if none
     */
    public int getMessageByteSizeLimit();

    /**
     * @return the number of feature data rows to put in one message, -1 if no limit
     */
    public int getFeatureDataRowsInOneMessage();

    public void close();
}
