package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.RecordSpoolerFactory;

import java.util.HashMap;

/**
 * Factory for creating output channels.
 * A channel can be set explicitly per spooler type through {@link OutputChannelFactory#setOutputChannel(SpoolerType, IOutputChannel)},
 * in which case it is returned instead of a newly created one.
 */
public class OutputChannelFactory {
    /**
     * Stays null until setOutputChannel is first called, so create checks for null before looking
     * up a type.
     */
    private static HashMap<SpoolerType, IOutputChannel<Record>> prioritizedOutputChannel = null;

    /**
     * create Output channel instance of given channel type, set spooling action for channel
     * of filesystem or PubSub type
     * @param config the mlops config holder
     * @param channelType the output channel type
     * @return return the created output channel
     * @throws DRCommonException if an issue to create a Record spooler or wrapper channel
     */
    public static synchronized IOutputChannel<Record> create(MappedConfig config, SpoolerType channelType) throws DRCommonException {
        // A registered channel wins over every type, including STDOUT and NONE. The same instance
        // is returned on every call instead of a new one being built.
        if(prioritizedOutputChannel != null && prioritizedOutputChannel.containsKey(channelType)){
            return prioritizedOutputChannel.get(channelType);
        }

        RecordSpooler spooler = null;
        switch (channelType) {
            case STDOUT:
                return new StdoutChannel();
            case NONE:
                // NONE yields a null channel, so callers must handle null.
                return null;
            case FILESYSTEM:
            case PUBSUB:
                // This writes into the caller's config before falling through, so the spooler
                // built below reads ENQUEUE as its action.
                config.setValue("MLOPS_SPOOLER_ACTION", RecordSpooler.Action.ENQUEUE.toString());
                // fall through
            default:
                spooler = RecordSpoolerFactory.create(config, channelType);
                // The spooler is opened before wrapping. An open failure propagates as
                // DRCommonException and no channel is returned.
                spooler.open();
                return new WrapperChannel(config, spooler);
        }
    }

    /**
     * set the output channel to return for the given spooler type
     * @param spoolerType the spooler type
     * @param outputChannel the output channel to set
     */
    public static synchronized void setOutputChannel(SpoolerType spoolerType, IOutputChannel outputChannel){
        if(prioritizedOutputChannel == null){
            prioritizedOutputChannel = new HashMap<>();
        }
        // A later call for the same type replaces the earlier channel. A null channel is stored
        // too, and create then returns null for that type.
        prioritizedOutputChannel.put(spoolerType, outputChannel);
    }
}
