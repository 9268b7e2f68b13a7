/*
 * Maps the fixed camelCase yaml keys of each config section to their MLOPS_BOSUN_* names, passing
 * any other key through unchanged. It also flattens a prediction environment's MappedConfig into a
 * plain map for a plugin. BosunConfig calls the standardize methods while loading, and
 * buildPluginConfig later reads those standardized names back.
 */
package com.dorralin.mlops.bosun.core.config;

import com.dorralin.mlops.common.config.MappedConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosunConfigHelper {
    private static final Logger logger = LoggerFactory.getLogger(BosunConfigHelper.class);

    /**
     * Matches are exact and case-sensitive, so a key like 'Id' or 'ID' is returned unchanged.
     */
    public static String standardizePredictionEnvironmentKey(String key) {
        if (key.equals("id")) {
            return "MLOPS_BOSUN_PRED_ENV_ID";
        } else if (key.equals("type")) {
            return "MLOPS_BOSUN_PRED_ENV_TYPE";
        } else if (key.equals("platform")) {
            return "MLOPS_BOSUN_PRED_ENV_PLATFORM";
        } else if (key.equals("enableMonitoring")) {
            return "MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING";
        }
        return key;
    }

    public static String standardizeModelConnectorKey(String key) {
        if (key.equals("type")) {
            return "MLOPS_BOSUN_MODEL_CONNECTOR_TYPE";
        } else if (key.equals("scratchDir")) {
            return "MLOPS_BOSUN_MODEL_CONNECTOR_SCRATCH_DIR";
        }
        return key;
    }

    public static String standardizeConfigurationServiceKey(String key) {
        if (key.equals("tag")) {
            return "MLOPS_BOSUN_CONFIGURATION_SERVICE_TAG";
        } else if (key.equals("type")) {
            return "MLOPS_BOSUN_CONFIGURATION_SERVICE_TYPE";
        } else if (key.equals("connectionDetail")) {
            return "MLOPS_BOSUN_CONFIGURATION_SERVICE_CONN_DETAIL";
        }
        return key;
    }

    /**
     * Includes the enable-monitoring key so that buildPluginConfig's pass-through loop does not
     * overwrite the defaulted value it has already stored.
     */
    private static Set<String> getBosunPluginCoreKeys() {
        return Stream.of(
                        "MLOPS_BOSUN_PRED_ENV_ID",
                        "MLOPS_BOSUN_PRED_ENV_TYPE",
                        "MLOPS_BOSUN_PRED_ENV_PLATFORM",
                        "MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING")
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Id, type and platform are required, and any failure reading them becomes a plain Exception
     * with the cause's message. Enable-monitoring defaults to false. For example, a config holding
     * id, type, platform and region yields those four entries plus monitoring set to false.
     */
    public static Map<String, Object> buildPluginConfig(MappedConfig mappedConfig) throws Exception {
        Map<String, Object> pluginConfig = new HashMap<>();

        try {
            pluginConfig.put(
                    "MLOPS_BOSUN_PRED_ENV_ID", mappedConfig.getStringValue("MLOPS_BOSUN_PRED_ENV_ID"));

            pluginConfig.put(
                    "MLOPS_BOSUN_PRED_ENV_TYPE",
                    mappedConfig.getStringValue("MLOPS_BOSUN_PRED_ENV_TYPE"));
            pluginConfig.put(
                    "MLOPS_BOSUN_PRED_ENV_PLATFORM",
                    mappedConfig.getStringValue("MLOPS_BOSUN_PRED_ENV_PLATFORM"));
        } catch (Exception e) {
            String error = "Failed to build plugin config: " + e.getMessage();
            logger.error(error);
            throw new Exception(error);
        }
        pluginConfig.put(
                "MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING",
                mappedConfig.getValueWithDefault("MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING", false));
        // Copied into a new set so that removing the core keys leaves the MappedConfig's own key
        // set untouched.
        Set<String> remainingKeys = new HashSet<>(mappedConfig.getKeySet());
        remainingKeys.removeAll(BosunConfigHelper.getBosunPluginCoreKeys());
        for (String key : remainingKeys) {
            pluginConfig.put(key, mappedConfig.getStoredValue(key));
        }

        return pluginConfig;
    }
}
