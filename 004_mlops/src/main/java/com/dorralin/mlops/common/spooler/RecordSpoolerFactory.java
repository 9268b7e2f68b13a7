/*
 * Picks and builds the RecordSpooler for an OutputType. The directory and RabbitMQ spoolers get
 * the whole config, while the SQS spooler is built from its queue URL alone. Any other type raises
 * DRUnsupportedType.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.OutputType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRUnsupportedType;
import com.dorralin.mlops.common.spooler.filesystem.FSRecordSpooler;

public class RecordSpoolerFactory {
    public static RecordSpooler create(MappedConfig config, OutputType type) throws DRCommonException {
        switch (type) {
            case OUTPUT_DIR:
                return new FSRecordSpooler(config);
            case SQS:
                // Only MLOPS_SQS_QUEUE_URL is passed; the rest of the config does not reach this
                // spooler.
                return new SQSSpooler.Builder()
                        .setQueueUrl(config.getStringValue("MLOPS_SQS_QUEUE_URL"))
                        .build();
            case RABBITMQ:
                return new RabbitMQSpooler(config);
            default:
                throw new DRUnsupportedType(String.format("Unsupported RecordSpooler type: %s", type.toString()));
        }
    }
}
