package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.exceptions.DRCommonException;

/**
 * A sink that takes one object per submit call; failures surface as DRCommonException.
 */
public interface IOutputChannel<E> {
    public void submit(E obj) throws DRCommonException;
}
