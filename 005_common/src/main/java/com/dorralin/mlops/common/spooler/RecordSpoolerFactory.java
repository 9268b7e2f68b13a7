/*
 * Builds a RecordSpooler for a given SpoolerType. Filesystem, memory and async memory spoolers are
 * constructed directly. Kafka, Pub/Sub, SQS and RabbitMQ spoolers are loaded by reflection from
 * the class name the type supplies, so those classes only need to be on the classpath at run time.
 * Load or construction failures are logged and rethrown as DRCommonException carrying only a
 * message.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRUnsupportedType;
import com.dorralin.mlops.common.spooler.filesystem.FSRecordSpooler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordSpoolerFactory {
    private static final Logger logger = LoggerFactory.getLogger(RecordSpoolerFactory.class);

    private static boolean isSpoolerCompatible(RecordSpooler loadedSpooler) {
        // check that spooler's version matches the runtime library version
        return loadedSpooler.getVersion().equals(Constants.getVersion());
    }

    /**
     * Create a spooler using the given configuration parameters.
     *
     * @throws DRCommonException
     */
    public static RecordSpooler create(MappedConfig config, SpoolerType type) throws DRCommonException {

        switch (type) {
            case FILESYSTEM:
                return new FSRecordSpooler(config);
            case MEMORY:
                return new MemorySpooler(config);
            case ASYNC_MEMORY:
                return new AsyncMemorySpooler(config);
            case KAFKA:
            case PUBSUB:
            case SQS:
            case RABBITMQ:
                String prefix = "Creating spooler type " + type;
                String message;
                RecordSpooler spooler;
                Class<?> spoolerClass;

                // try to instantiate using a class object
                try {

                    // Loads the class by name. A missing class becomes a DRCommonException that
                    // names the class it looked for.
                    spoolerClass = Class.forName(type.getSpoolerClassName());
                } catch (ClassNotFoundException e) {
                    // call was for an class that does not exist
                    message = prefix + " failed; class was not found: " + type.getSpoolerClassName();
                    logger.error(message);
                    throw new DRCommonException(message);
                }

                // try to instantiate using a constructor
                try {
                    // The class must have a public constructor taking exactly a MappedConfig. A
                    // missing constructor, an exception thrown inside it, or a class that is not a
                    // RecordSpooler (a ClassCastException on the next line) all land in the catch
                    // below.
                    Object spoolerInstance = spoolerClass.getConstructor(MappedConfig.class).newInstance(config);
                    spooler = (RecordSpooler) spoolerInstance;

                    logger.info(prefix + ",  version " + spooler.getVersion() + ": success");
                    return spooler;
                } catch (Exception e) {
                    // instantiation failed
                    message = prefix + " failed; " + e.getMessage();
                    logger.error(message);
                    // Only the message of the caught exception is kept, so its stack trace is not
                    // chained to the new exception.
                    throw new DRCommonException(message);
                }
            // Reached by any type constant not listed above.
            default:
                throw new DRUnsupportedType(String.format("Unsupported RecordSpooler type: %s", type));
        }
    }
}
