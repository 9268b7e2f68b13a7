/*
 * Adds typed access on top of the string store inherited from Config, driven by the key table in
 * ConfigConstants, where each recognized key carries a KeyType. Public getters and setters resolve
 * a name to a ConfigKey, check that the key's type matches the Java type requested, and convert to
 * or from the string form the base class holds. Reads fall back to a key's previous name when the
 * current name has no value, and the WithDefault variants turn lookup, type or parse failures into
 * the caller's default. Writes go through setValue, which checks and normalizes values;
 * setConfigString sends each pair of a delimited string through that same path.
 */
package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.constants.ConfigConstants;
import com.dorralin.mlops.common.constants.ConfigConstants.ConfigKey;
import com.dorralin.mlops.common.constants.ConfigConstants.KeyType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.util.StringUtil;
import com.google.common.base.Splitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappedConfig extends Config {
    private static final Logger logger = LoggerFactory.getLogger(MappedConfig.class);
    /**
     * Per-instance key table, consulted for every key's type and for the earlier name a key may
     * have had.
     */
    private ConfigConstants configConstants = new ConfigConstants();

    public static void validateUrl(final String urlStr) throws DRCommonException {
        if(null == urlStr || urlStr.isEmpty()) {
            throw new DRCommonException("URL is empty");
        }
        try {
            final URL url = new URL(urlStr);
            url.toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new DRCommonException("Invalid URL " + urlStr);
        }
    }

    /**
     * Turns NumberFormatException into DRInvalidValue naming the key, e.g. "12a" for an int key;
     * Integer.parseInt does not trim, so " 5" also fails here.
     */
    private int parseInt(ConfigKey configKey, String intString)
            throws DRInvalidValue {
        try {
            int valueInt = Integer.parseInt(intString);
            return valueInt;
        } catch (NumberFormatException e) {
            throw new DRInvalidValue("Configuration key '" + configKey.keyName +
                    "' should have Integer value.");
        }
    }

    /**
     * Float.parseFloat trims surrounding whitespace and accepts exponents, so " 1e3 " yields
     * 1000.0, unlike the integer path.
     */
    private float parseFloat(ConfigKey configKey, String floatString)
            throws DRInvalidValue {
        try {
            float valueFloat = Float.parseFloat(floatString);
            return valueFloat;
        } catch (NumberFormatException e) {
            throw new DRInvalidValue("Configuration key '" + configKey.keyName +
                    "' should have Float value.");
        }
    }

    /**
     * Logs an error before rethrowing, so callers that then recover from an unknown key, such as
     * getStringValue(String), still leave this log entry.
     */
    private ConfigKey getConfigKey(String key) throws DRVarNotFound {
        try {
            ConfigKey configKey = configConstants.getConfigKey(key);
            return configKey;
        } catch (DRVarNotFound e) {
            String msg = "Unrecognized configuration key '" + key + "'.";
            logger.error(msg);
            throw new DRVarNotFound(msg);
        }
    }

    /**
     * Reads the current name first and tries the previous name only if that fails, so when both
     * are set the current name wins; the deprecation warning is logged only when the fallback
     * supplies the value.
     */
    private String getStringValue(ConfigKey configKey) throws DRVarNotFound {
        try {
            String returnVal = super.getStringValue(configKey.keyName);
            return returnVal;
        } catch (DRVarNotFound e) {
            // We'll only get here if the string value isn't found
            // Check to see if this key was previously named
            String errorMsg = e.getMessage();
            String previousKeyname = configConstants.getPreviousName(configKey.keyName);
            if (previousKeyname != null) {
                // Use value identifed by previous keyname if present
                try {
                    String returnVal = super.getStringValue(previousKeyname);
                    logger.warn("Note that configuration key '" + previousKeyname +
                            "' has been deprecated.Please use '" +
                            configKey.keyName + "' instead.");
                    return returnVal;
                } catch (Exception e1) {
                    // Skip because we'll throw exception below
                }
            }
            throw new DRVarNotFound(errorMsg);
        }
    }

    private int getIntValue(ConfigKey configKey)
            throws DRVarNotFound, DRInvalidValue {
        // The type guard runs before any read, so asking for an int from a string key throws
        // DRInvalidValue even when the key has no value at all.
        if (configKey.keyType != KeyType.INT_KEY) {
            String msg = "Attempt to read '" + configKey.keyName +
                    "' as Integer when keyType is '" + configKey.keyType + "'.";
            logger.error(msg);
            throw new DRInvalidValue(msg);
        }
        String valueStr = getStringValue(configKey);
        return parseInt(configKey, valueStr);
    }

    private boolean getBooleanValue(ConfigKey configKey) throws DRVarNotFound, DRInvalidValue {
        if (configKey.keyType != KeyType.BOOLEAN_KEY) {
            String msg = "Attempt to read '" + configKey.keyName +
                    "' as Boolean when keyType is '" + configKey.keyType + "'.";
            logger.error(msg);
            throw new DRInvalidValue(msg);
        }
        String valueStr = getStringValue(configKey);
        return StringUtil.toBoolean(valueStr);
    }

    private float getFloatValue(ConfigKey configKey) throws DRVarNotFound, DRInvalidValue {
        if (configKey.keyType != KeyType.FLOAT_KEY) {
            String msg = "Attempt to read '" + configKey.keyName +
                    "' as Float when keyType is '" + configKey.keyType + "'.";
            logger.error(msg);
            throw new DRInvalidValue(msg);
        }
        String valueStr = getStringValue(configKey);
        return parseFloat(configKey, valueStr);
    }

    /**
     * Has no type check; every typed setter ends here, so the base store only ever holds string
     * forms such as "7", "true" or "1.5".
     */
    private void setStringValue(ConfigKey configKey, String value) {
        String keyName = configKey.keyName;
        super.setStringValue(keyName, value);
    }

    private void setIntValue(ConfigKey configKey, int value)
            throws DRInvalidValue {
        if (configKey.keyType != KeyType.INT_KEY) {
            String msg = "Attempt to set '" + configKey.keyName +
                    "' as Integer when keyType is '" + configKey.keyType + "'.";
            logger.error(msg);
            throw new DRInvalidValue(msg);
        }
        setStringValue(configKey, String.valueOf(value));
    }

    private void setBooleanValue(ConfigKey configKey, boolean value)
            throws DRInvalidValue {
        if (configKey.keyType != KeyType.BOOLEAN_KEY) {
            String msg = "Attempt to set '" + configKey.keyName +
                    "' as Boolean when keyType is '" + configKey.keyType + "'.";
            logger.error(msg);
            throw new DRInvalidValue(msg);
        }
        setStringValue(configKey, String.valueOf(value));
    }

    private void setFloatValue(ConfigKey configKey, float value)
            throws DRInvalidValue {
        if (configKey.keyType != KeyType.FLOAT_KEY) {
            String msg = "Attempt to set '" + configKey.keyName +
                    "' as Float when keyType is '" + configKey.keyType + "'.";
            logger.error(msg);
            throw new DRInvalidValue(msg);
        }
        setStringValue(configKey, String.valueOf(value));
    }

    // Not type-limited
    private void setObjectValue(ConfigKey configKey, Object value) {
        setStringValue(configKey, String.valueOf(value));
    }

    // Unrecognized keys are read as string keys
    @Override
    public String getStringValue(String key) throws DRVarNotFound {
        ConfigKey configKey = null;
        try {
            configKey = getConfigKey(key);
        } catch (DRVarNotFound e) {
            configKey = new ConfigKey(key, ConfigConstants.KeyType.STRING_KEY);
        }
        return getStringValue(configKey);
    }

    /**
     * Returns the default in three cases: the key is unrecognized, the key is not a string key, or
     * no value is found under either its current or previous name.
     */
    public String getValueWithDefault(String key, String defaultValue) {
        ConfigKey configKey;
        try {
            configKey = getConfigKey(key);
        } catch (DRVarNotFound e) {
            return defaultValue;
        }
        if (configKey.keyType != KeyType.STRING_KEY) {
            logger.error("Configuration key '" + key + "' expected type '" + configKey.keyType +
                    "' has type String.");
            return defaultValue;
        }
        try {
            String value = getStringValue(configKey);
            return value;
        } catch (DRVarNotFound ex) {
            return defaultValue;
        }
    }

    /**
     * Looks the key up directly in the table, so an unknown key throws DRVarNotFound without the
     * log entry that getConfigKey would add.
     */
    public int getIntValue(String key)
            throws DRVarNotFound, DRInvalidValue {
        ConfigKey configKey = configConstants.getConfigKey(key);
        return getIntValue(configKey);
    }

    /**
     * Every failure maps to the default, including a stored value that does not parse, e.g. "abc"
     * under an int key returns defaultValue.
     */
    public int getValueWithDefault(String key, int defaultValue) {
        ConfigKey configKey;
        try {
            configKey = getConfigKey(key);
            int value = getIntValue(configKey);
            return value;
        } catch (DRVarNotFound | DRInvalidValue e) {
            return defaultValue;
        }
    }

    public float getFloatValue(String key) throws DRVarNotFound, DRInvalidValue {
        ConfigKey configKey = configConstants.getConfigKey(key);
        return getFloatValue(configKey);
    }

    public float getValueWithDefault(String key, float defaultValue) {
        ConfigKey configKey;
        try {
            configKey = getConfigKey(key);
            return getFloatValue(configKey);
        } catch (DRVarNotFound | DRInvalidValue e) {
            return defaultValue;
        }
    }

    /**
     * Returns a boxed Boolean, unlike the primitive returned by the default-taking variant.
     */
    public Boolean getBooleanValue(String key) throws DRVarNotFound, DRInvalidValue {
        ConfigKey configKey = configConstants.getConfigKey(key);
        return getBooleanValue(configKey);
    }

    public boolean getValueWithDefault(String key, boolean defaultValue) {
        ConfigKey configKey;
        try {
            configKey = getConfigKey(key);
            boolean value = getBooleanValue(configKey);
            return value;
        } catch (DRVarNotFound | DRInvalidValue e) {
            return defaultValue;
        }
    }

    /**
     * A missing value propagates DRVarNotFound, while a value SpoolerType.valueOfCI rejects
     * becomes DRInvalidValue listing the accepted values.
     */
    public SpoolerType getSpoolerType() throws DRVarNotFound, DRInvalidValue {
        ConfigKey configKey =
                configConstants.getConfigKey("MLOPS_SPOOLER_TYPE");
        String spoolerValue = getStringValue(configKey);
        try {
            SpoolerType spoolerType = SpoolerType.valueOfCI(spoolerValue);
            return spoolerType;
        } catch (IllegalArgumentException e) {
            String msg = "MLOPS_SPOOLER_TYPE must have a value in " +
                    SpoolerType.listValidValues();
            throw new DRInvalidValue(msg);
        }
    }

    /**
     * Every call logs an error and is then routed through setValue, so typed keys are still
     * parsed; failures are only logged, and this is returned either way, so a chained caller
     * cannot tell whether the value was stored.
     */
    @Override
    public MappedConfig setStringValue(String keyName, String keyValue) {
        // For setting values please use setValue
        logger.error("Access to MappedConfig should be via setValue");
        try {
            setValue(keyName, keyValue);
        } catch (DRInvalidValue | DRVarNotFound | DRApiException e) {
            logger.error(e.getMessage());
        }
        return this;
    }

    /**
     * The key is looked up before the empty check, so an unknown key with an empty value reports
     * DRVarNotFound rather than DRApiException.
     */
    public MappedConfig setValue(String key, String value)
            throws DRApiException, DRInvalidValue, DRVarNotFound {
        // The value is parsed according to the key type from configConstants;
        // unknown keys throw DRVarNotFound
        ConfigKey configKey = configConstants.getConfigKey(key);
        if (value == null || value.isEmpty()) {
            throw new DRApiException(key + " is empty.");
        }
        switch (configKey.keyType) {
            case STRING_KEY:
                setStringValue(configKey, value);
                break;
            // Parsing and then formatting again normalizes the stored text: "007" is stored as
            // "7", and for a float key "1" becomes "1.0".
            case INT_KEY: {
                int valueInt = parseInt(configKey, value);
                setIntValue(configKey, valueInt);
                break;
            }
            case BOOLEAN_KEY: {
                boolean valueBool = StringUtil.toBoolean(value);
                setBooleanValue(configKey, valueBool);
                break;
            }
            case FLOAT_KEY: {
                float valueFloat = parseFloat(configKey, value);
                setFloatValue(configKey, valueFloat);
                break;
            }
            // For a key type outside the four handled here, nothing is stored and no error is
            // raised.
            default:
                break;
        }
        return this;
    }

    // Keys that are not renamed are stored as string keys
    public MappedConfig setValue(String key, Object value, boolean keyRenamed)
            throws DRApiException, DRInvalidValue {
        // Only null is rejected here; unlike setValue(String, String), an empty String is accepted
        // and stored.
        if (value == null) {
            throw new DRApiException(key + " is empty.");
        }
        ConfigKey configKey;
        // When keyRenamed is false the key is always treated as a string key, so only a String
        // value is accepted, e.g. setValue("X", 5, false) throws DRInvalidValue.
        if (!keyRenamed) {
            configKey = new ConfigKey(key, ConfigConstants.KeyType.STRING_KEY);
        } else {
            // Look up the key type, falling back to a string key if unknown
            try {
                configKey = configConstants.getConfigKey(key);
            } catch (DRVarNotFound e) {
                configKey = new ConfigKey(key, ConfigConstants.KeyType.STRING_KEY);
            }
        }
        switch (configKey.keyType) {
            case STRING_KEY:
                if (!(value instanceof String)) {
                    throw new DRInvalidValue(
                            "Value for " + key + " is not a valid String: '" + value + "'");
                }
                setStringValue(configKey, (String) value);
                break;
            case INT_KEY:
                // The check is on the exact wrapper class, so a Long or Short holding a small
                // number is still rejected for an int key.
                if (!(value instanceof Integer)) {
                    throw new DRInvalidValue(
                            "Value for " + key + " is not a valid int: '" + value + "'");
                }
                setIntValue(configKey, (Integer) value);
                break;
            case BOOLEAN_KEY:
                if (!(value instanceof Boolean)) {
                    throw new DRInvalidValue(
                            "Value for " + key + " is not a valid boolean: '" + value + "'");
                }
                setBooleanValue(configKey, (Boolean) value);
                break;
            case FLOAT_KEY:
                // A Double is rejected here too, so callers must pass a Float, e.g. 1.5f rather
                // than 1.5.
                if (!(value instanceof Float)) {
                    throw new DRInvalidValue(
                            "Value for " + key + " is not a valid float: '" + value + "'");
                }
                setFloatValue(configKey, (Float) value);
                break;
            default:
                // Any other key type is stored through its String.valueOf form without a type
                // check.
                setObjectValue(configKey, value);
                break;
        }
        return this;
    }

    /**
     * These typed overloads need a recognized key whose type matches; an unknown key throws
     * DRVarNotFound, and a mismatched one throws DRInvalidValue from the setter.
     */
    public MappedConfig setValue(String key, int value) throws DRInvalidValue, DRVarNotFound {
        ConfigKey configKey = configConstants.getConfigKey(key);
        setIntValue(configKey, value);
        return this;
    }

    public MappedConfig setValue(String key, float value) throws DRInvalidValue, DRVarNotFound {
        ConfigKey configKey = configConstants.getConfigKey(key);
        setFloatValue(configKey, value);
        return this;
    }

    public MappedConfig setValue(String key, boolean value)
            throws DRInvalidValue, DRVarNotFound {
        ConfigKey configKey = configConstants.getConfigKey(key);
        setBooleanValue(configKey, value);
        return this;
    }

    public void setConfigString(String configString, String recordSplitter, String kvSeparator)
            throws DRApiException, DRInvalidValue, DRVarNotFound {
        // An empty or null input is rejected before any delimiter lookup, so nothing is stored.
        if (configString == null || configString.isEmpty()) {
            throw new DRApiException("Error: setConfigString should contain configurations");
        }
        // A delimiter set in this config overrides the argument, which is used only when the
        // delimiter key is unrecognized, not a string key, or unset.
        String usedRecordSplitter =
                getValueWithDefault("MLOPS_SPOOLER_CONFIG_RECORD_DELIMITER", recordSplitter);
        String usedKvSeparator =
                getValueWithDefault("MLOPS_SPOOLER_CONFIG_KEY_VALUE_SEPARATOR", kvSeparator);
        // Records are trimmed and empty ones dropped, and each is split on the first separator
        // only, so with ";" and "=" the text "A=1; ;B=x=y" gives A to "1" and B to "x=y"; Guava
        // throws IllegalArgumentException for a record with no separator or for a key that appears
        // twice.
        Map<String, String> result = Splitter.on(usedRecordSplitter).trimResults().omitEmptyStrings()
                .withKeyValueSeparator(Splitter.on(usedKvSeparator).limit(2).trimResults())
                .split(configString);
        for(Map.Entry<String, String> entry : result.entrySet()) {
            // Each pair goes through setValue(String, String), so an unknown key or empty value
            // throws partway through, and the pairs before it stay stored.
            setValue(entry.getKey(), entry.getValue());
        }
    }
}
