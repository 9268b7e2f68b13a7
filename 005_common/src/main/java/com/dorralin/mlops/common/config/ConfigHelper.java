package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.constants.ConfigConstants;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.RecordSpoolerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHelper {
    private static final Logger logger = LoggerFactory.getLogger(ConfigHelper.class);

    /*
     * Check whether environment var settings in config are available for spooler.
     * Return true if they are available and false if not
     */
    public static boolean checkEnvSpoolerSettings(SpoolerType type, MappedConfig config,
                                                  boolean required) {
        List<String> missingConfig = new ArrayList<String>();
        // And check if environment spooler settings will work
        RecordSpooler spooler;
        // Creation failure returns false even when required is false, so a spooler that cannot be
        // built is never reported as available.
        try {
            spooler = RecordSpoolerFactory.create(config, type);
        } catch (DRCommonException e) {
            logger.error("Unable to create spooler: " + e.getMessage());
            return false;
        }
        // Check for keys required for this spooler; if any are missing and they are
        // required, the settings are reported as unavailable
        List<String> requiredKeys = spooler.getRequiredConfigKeys();
        // A key counts as present if the config can read it, including through a previous key
        // name; nothing is copied into the config here.
        for (String key : requiredKeys) {
            // MLOPS_SPOOLER_ACTION is not checked
            if (key.equals("MLOPS_SPOOLER_ACTION")) {
                continue;
            }
            try {
                config.getStringValue(key);
                logger.info("Environment variable set for '" + key + "'. Overriding with that value.");
            } catch (DRVarNotFound e) {
                missingConfig.add(key);
            }
        }
        // With required false, missing required keys never fail the check and are not logged.
        if (required) {
            if (missingConfig.size() > 0) {
                logger.error("Unable to configure spooler type " + type +
                        ". Missing environment variable for: " + missingConfig);
                return false;
            }
        }
        // And we'll treat any optional keys present as overrides of defaults in config
        List<String> optionalKeys = spooler.getOptionalConfigKeys();
        // This loop only logs the keys it finds; a missing optional key is skipped and never
        // affects the result.
        for (String key : optionalKeys) {
            try {
                config.getStringValue(key);
                logger.info(
                        "Environment variable set for '" + key + "'. Overriding with that value.");
            } catch (DRVarNotFound e) {
            }
        }
        return true;
    }

    /*
     * Build a config for the current MLOPS_SPOOLER_TYPE, copying in all
     * required and optional spooler settings that are available
     */
    public static MappedConfig createEnvSpoolerSettings() throws DRCommonException {
        MappedConfig config = new MappedConfig();

        // Create spooler
        SpoolerType spoolerType = config.getSpoolerType();
        // Writing the type back stores it under the current key name, even if it was read through
        // a previous name.
        config.setValue("MLOPS_SPOOLER_TYPE", spoolerType.toString());
        List<String> missingConfig = new ArrayList<String>();
        // A failure here propagates to the caller, unlike checkEnvSpoolerSettings, which returns
        // false instead.
        RecordSpooler spooler = RecordSpoolerFactory.create(config, spoolerType);

        // Copy keys required for this spooler; missing ones are only logged
        List<String> requiredKeys = spooler.getRequiredConfigKeys();
        for (String key : requiredKeys) {
            try {
                // Reading and then writing back moves a value found under a previous key name to
                // the current name and parses it by key type. An empty or malformed value throws
                // out of this method, since only DRVarNotFound is caught.
                String value = config.getStringValue(key);
                config.setValue(key, value);
            } catch (DRVarNotFound e) {
                missingConfig.add(key);
            }
        }
        // Missing required keys are logged at info level only; the config is returned anyway, so
        // it may be incomplete.
        if (missingConfig.size() > 0) {
            String msg = "Missing environment variables for: " + missingConfig;
            logger.info(msg);
        }

        // And we'll treat any optional keys present as parameters in config
        List<String> optionalKeys = spooler.getOptionalConfigKeys();
        for (String key : optionalKeys) {
            try {
                String value = config.getStringValue(key);
                config.setValue(key, value);
            } catch (DRVarNotFound e) {
            }
        }
        return config;
    }

    // Get info on environment settings
    public static LinkedHashMap<String, String> getCurrentEnvironmentVariables() {
        ConfigConstants cc = new ConfigConstants();
        List<String> configKeys = cc.getAllKeys();
        MappedConfig config = new MappedConfig();
        LinkedHashMap<String, String> currentEnv = new LinkedHashMap<String, String>();
        // Keys without a value are left out; the LinkedHashMap keeps the order of getAllKeys.
        for (String key : configKeys) {
            try {
                String value = config.getStringValue(key);
                currentEnv.put(key, value);
            } catch (DRVarNotFound e) {
            }
        }
        return currentEnv;
    }
}
