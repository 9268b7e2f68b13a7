/*
 * Describes a channel that reads from a spool directory on disk and turns that description into a
 * FileSpoolChannel that carries the config's name and directory path.
 */
package com.dorralin.mlops.agent.config.channels;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.channels.ChannelType;
import com.dorralin.mlops.agent.channels.FileSpoolChannel;
import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.nio.file.Paths;

@SuppressWarnings("UnusedDeclaration")
public class FileSpoolerChannelConfig extends ChannelConfig {
    private String spoolDirectoryPath;

    /**
     * Sets only the channel type; the directory path stays null until setSpoolDirectoryPath is
     * called.
     */
    public FileSpoolerChannelConfig() {
        this.type = ChannelType.FS_SPOOL;
    }

    /**
     * Creates a new, valid AgentChannel
     * from the given Channel Config
     *
     * @return AgentChannel from the given ChannelConfig
     * @throws DRCommonException When an invalid AgentChannel Object is returned
     */
    @Override
    public AgentChannel buildAgentChannel() throws DRCommonException {
        // The path string is converted when the channel is built, not when it is set, so a null
        // path makes Paths.get throw here.
        return new FileSpoolChannel(this.getName(), Paths.get(getSpoolDirectoryPath()));
    }

    public FileSpoolerChannelConfig(ChannelType channelType, String name, String spoolDirectoryPath) {
        super(channelType, name);
        this.spoolDirectoryPath = spoolDirectoryPath;
    }

    public String getSpoolDirectoryPath() {
        return spoolDirectoryPath;
    }

    /**
     * Returns the value just stored, not the previous one.
     */
    public String setSpoolDirectoryPath(String spoolDirectoryPath) {
        this.spoolDirectoryPath = spoolDirectoryPath;
        return spoolDirectoryPath;
    }
}
