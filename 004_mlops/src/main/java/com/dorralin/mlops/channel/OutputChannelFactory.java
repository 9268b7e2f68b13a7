/*
 * Returns an output channel per output type: one registered in the static map wins, otherwise a
 * new built-in channel is built on each call; both methods lock the class.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRUnsupportedType;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.enums.OutputType;

import java.util.HashMap;

public class OutputChannelFactory {

    /**
     * Stays null until the first registration and holds one channel per type.
     */
    private static HashMap<OutputType, IOutputChannel<Record>> prioritizedOutputChannel = null;

    /*
    This method is used to instantiate the appropriate channel for the given output type.
    A channel registered through setOutputChannel for that type takes precedence.
     */
    public static synchronized IOutputChannel<Record> create(OutputType channelType)
            throws DRCommonException {

        // A registered channel is handed out as the same shared instance on every call.
        if (prioritizedOutputChannel != null && prioritizedOutputChannel.containsKey(channelType)) {
            return prioritizedOutputChannel.get(channelType);
        }

        switch (channelType) {
            case STDOUT:
                return new StdoutChannel();
            case OUTPUT_DIR:
                return new SpoolerChannel();
            case SQS:
                return new SQSChannel();
            // NONE yields null, so callers must cope with having no channel.
            case NONE:
                return null;
            default:
                throw new DRUnsupportedType(String.format("Unsupported channel type: %s",
                        channelType.toString()));
        }
    }

    /**
     * Registering the same type again replaces the earlier channel.
     */
    public static synchronized void setOutputChannel(OutputType outputType, IOutputChannel outputChannel) {
        if (prioritizedOutputChannel == null) {
            prioritizedOutputChannel = new HashMap<>();
        }
        prioritizedOutputChannel.put(outputType, outputChannel);
    }


}
