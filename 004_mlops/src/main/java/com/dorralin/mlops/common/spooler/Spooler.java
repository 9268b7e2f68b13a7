package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.exceptions.DRCommonException;

/**
 * Interface representing a spooler that can enqueue and dequeue elements.
 * A spooler can have different implementations, ex. SQS
 *
 * @param <E> the type of elements operated on by this spooler
 */
public interface Spooler<E> {

  /**
   * Enqueue a record to the underlying queue (persistent or not).
   *
   * @param record the record to be spooled.
   * @return True if enqueue is successful, false if enqueue failed
   * @throws DRCommonException if the underlying queue reports an error
   */
  boolean enqueue(E record) throws DRCommonException;

  /**
   * dequeue a record from the underlying queue.
   *
   * @return the dequeued record, or null if no record is available
   */
  E dequeue();
}
