package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRReConfigNotAllowed;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class manages access to configuration params.
 * It provides ways to access configuration params from environment variables.
 * Additionally it provides ways to set and get interface to modify it. Typical usage example
 * is to set configuration variable, which originate outside SDK (e.g. from web server)
 * or to override default configurations.
 * This is singleton class.
 */
public class Config {
    /**
     * The single shared instance is created lazily on the first getInstance call and dropped again
     * by cleanup.
     */
    private static Config config = null;
    /**
     * Values set here take precedence over environment variables with the same name. Several
     * threads (e.g. the tasks of a local Spark run) may set values on one config at once.
     */
    private Map<String, String> prioritizedConfigParams = null;

    protected Config() {
        prioritizedConfigParams = Collections.synchronizedMap(new HashMap<>());
    }

    public static synchronized Config getInstance() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    /**
     * Clean up 'Config' module.
     * Clears all programmatically set values and removes the 'config' instance,
     * so the next 'getInstance' call starts with an empty configuration.
     */
    public static void cleanup() {
        // The map is cleared before the reference is dropped, so callers that still hold the old
        // instance also see no programmatic values.
        if (config != null) {
            config.prioritizedConfigParams.clear();
            config = null;
        }
    }

    /**
     * Get string value for key
     * @param keyName
     * @return string value
     * @throws DRVarNotFound
     */
    public String getStringValue(String keyName) throws DRVarNotFound {
        // This uses containsKey rather than a null check, so a key set programmatically to null
        // returns null and never falls back to the environment.
        if (prioritizedConfigParams.containsKey(keyName)) {
            // overriding env var
            return prioritizedConfigParams.get(keyName);
        }

        // The key itself is used as the environment variable name, for example
        // ConfigConstants.DEPLOYMENT_ID reads MLOPS_DEPLOYMENT_ID.
        String value = System.getenv(keyName);
        if (value == null) {
            throw new DRVarNotFound(
                    String.format("Environment variable '%s' not found. It can also be configured programmatically)", keyName));
        }

        return value;
    }

    public String getStringValueWithDefault(String keyName, String defaultValue) {
        String value;
        try {
            value = getStringValue(keyName);
        } catch (DRVarNotFound ex) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Set value only if key hasn't been set
     * @param keyName
     * @param keyValue
     * @throws DRReConfigNotAllowed
     */
    public Config setStringValueSafely(String keyName, String keyValue) throws DRReConfigNotAllowed {
        // Only programmatic values count as already configured. A key present only as an
        // environment variable can still be set once, and it then overrides that variable.
        synchronized (prioritizedConfigParams) {
            if (prioritizedConfigParams.containsKey(keyName)) {
                throw new DRReConfigNotAllowed(String.format("Variable '%s' is already configured with '%s'", keyName, prioritizedConfigParams.get(keyName)));
            }

            return setStringValue(keyName, keyValue);
        }
    }

    /**
     * Override value
     * @param keyName
     * @param keyValue
     */
    public Config setStringValue(String keyName, String keyValue) {
        prioritizedConfigParams.put(keyName, keyValue);
        return this;
    }

    public int getIntValue(String keyName) throws DRVarNotFound, DRInvalidValue {
        String valueStr = getStringValue(keyName);
        try {
            // parseInt does not trim, so "42" gives 42 while " 42" or "4.2" raises DRInvalidValue.
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException ex) {
            throw new DRInvalidValue(ex.getMessage());
        }
    }

    /**
     * Only a missing key falls back to the default. A present but non-numeric value still raises
     * DRInvalidValue.
     */
    public int getIntValueWithDefault(String keyName, int defaultValue) throws DRInvalidValue {
        try {
            return getIntValue(keyName);
        } catch (DRVarNotFound drVarNotFound) {
            return defaultValue;
        }
    }

    public Config setIntValue(String keyName, int keyValue) {
        return setStringValue(keyName, String.valueOf(keyValue));
    }

    public Config setIntValueSafely(String keyName, int keyValue) throws DRReConfigNotAllowed {
        return setStringValueSafely(keyName, Integer.toString(keyValue));
    }

    public Boolean getBooleanValue(String keyName) throws DRVarNotFound, DRInvalidValue {
        return StringUtil.toBoolean(getStringValue(keyName));
    }

    public boolean getBooleanValueWithDefault(String keyName, boolean defaultValue) {
        try {
            return getBooleanValue(keyName);
        } catch (DRVarNotFound | DRInvalidValue ignored) {
        }
        return defaultValue;
    }

    public Config setBooleanValue(String keyName, boolean keyValue) {
        return setStringValue(keyName, String.valueOf(keyValue));
    }

    /**
     * Names of the values set here (environment variables are not listed).
     */
    public Set<String> getKeySet() {
        return prioritizedConfigParams.keySet();
    }

    /**
     * The value set here under exactly this name, or null; no key resolution, no environment.
     */
    public String getStoredValue(String keyName) {
        return prioritizedConfigParams.get(keyName);
    }
}
