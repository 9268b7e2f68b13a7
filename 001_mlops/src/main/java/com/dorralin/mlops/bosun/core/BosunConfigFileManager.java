/*
 * Renames an action's config file once the action has run, putting the outcome, and usually a
 * timestamp, into the new name in the same directory. saveConfig() returns the new path on
 * success. It returns null when the original file does not exist or the rename fails.
 */
package com.dorralin.mlops.bosun.core;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosunConfigFileManager {
    private static final Logger logger = LoggerFactory.getLogger(BosunConfigFileManager.class);

    /**
     * toString() gives the lowercase value, which is what appears in the log messages.
     */
    public enum ActionStatus { SUCCESS("success"), ERRORED("errored");
        private final String name;
        private ActionStatus(String value) {
            this.name = value;
        }

        @Override
        public String toString() {
            return this.name;
        }
    };


    /**
     * This method saves the action config by renaming it with the status and a timestamp appended
     * to the action name, as below
     *
     *   exampleAction.conf  ->   exampleAction.success.2021-12-31-13-59-22.conf
     *
     * Errored configs are saved as "action.error.<timestamp>.conf". Successful configs of status
     * actions are saved as "action.success.conf", overwriting the one saved before.
     */
    public static String saveConfig(String actionString, String configFilename, ActionStatus status) {
        String newBaseName;
        String dateStr;

        switch (status) {
            case ERRORED: {
                // Timestamps have one-second resolution, so two errors of one action within the
                // same second map to the same target name.
                final DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                dateStr = df.format(new Date());
                newBaseName = actionString + ".error." + dateStr + ".conf";
                break;
            }

            case SUCCESS:
                // Any action whose name contains "status" in any letter case, e.g. getStatus,
                // keeps a single success file instead of a timestamped one.
                if (actionString.toLowerCase().contains("status")) {
                    // overwrite the previous successful status config
                    newBaseName = actionString + ".success.conf";
                } else {
                    final DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                    dateStr = df.format(new Date());
                    newBaseName = actionString + ".success." + dateStr + ".conf";
                }
                break;

            default:
                logger.warn("Invalid action status: '" + status.toString()+  "'");
                return null;
        }

        String basename = FilenameUtils.getBaseName(configFilename);
        // getFullPath keeps the directory prefix with its trailing separator, and the action name,
        // not the old file name, forms the new base name. So /cfg/run.conf with action deploy and
        // SUCCESS becomes /cfg/deploy.success.<timestamp>.conf.
        String newConfigFilename = FilenameUtils.getFullPath(configFilename) + newBaseName;

        File oldConfig = new File(configFilename);
        File newConfig = new File(newConfigFilename);

        if (oldConfig.exists()) {
            // File.renameTo reports failure by returning false rather than throwing. What it does
            // when the target already exists depends on the platform, which matters for the reused
            // status file name.
            boolean success = oldConfig.renameTo(newConfig);
            if (!success) {
                logger.warn("Failed to save the " + status.toString() + "' config for action '" + actionString
                        + "' (Save Path: '" + newConfigFilename +  "'");
                return null;
            } else {
                if (status == ActionStatus.SUCCESS) {
                    logger.debug("Successfully saved the success config as: '" + newConfigFilename + "'");
                } else {
                    logger.debug("Successfully saved the errored config as: '" + newConfigFilename + "'");
                }
                return newConfigFilename;
            }
        } else {
            // A missing source file is reported to the caller only through the null return and
            // this warning.
            logger.warn("Original config '" + configFilename + "' does not exist");
            return null;
        }
    }
}
