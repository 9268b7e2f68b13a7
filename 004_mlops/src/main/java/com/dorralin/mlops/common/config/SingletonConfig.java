/*
 * Gives callers one shared Config, created lazily by the first getInstance call and kept in a
 * static field. Every getter and setter forwards to that Config. cleanup tears the Config down and
 * drops the instance, so the next getInstance builds a new one.
 */
package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;

/**
 * Configuration singleton giving shared access to keys/values
 * held in a single Config instance.
 */

public class SingletonConfig {

    private static SingletonConfig singletonConfig = null;
    /**
     * Static so the static cleanup can reach it; it is replaced only when the private constructor
     * runs.
     */
    private static Config config = null;

    private SingletonConfig() {
        config = new Config();
    }

    /**
     * Synchronized so threads racing on the first call cannot each build a Config.
     */
    public static synchronized SingletonConfig getInstance() {
        if(singletonConfig == null) {
            singletonConfig = new SingletonConfig();
        }
        return singletonConfig;
    }

    public static synchronized void cleanup() {
        if (singletonConfig != null) {
            config.cleanup();
            // With the reference cleared, the next getInstance runs the constructor again and
            // swaps in a fresh Config.
            singletonConfig = null;
        }
    }

    public String toString() {
        return config.toString();
    }

    public String getStringValue(String keyName) throws DRVarNotFound {
        return config.getStringValue(keyName);
    }

    public String getStringValueWithDefault(String keyName, String defaultValue) {
        return config.getStringValueWithDefault(keyName, defaultValue);
    }

    /**
     * Returning this allows chaining, e.g. getInstance().setStringValue("a", "1").setIntValue("b",
     * 2).
     */
    public SingletonConfig setStringValue(String keyName, String keyValue) {
        config.setStringValue(keyName, keyValue);
        return this;
    }

    public int getIntValue(String keyName) throws DRVarNotFound, DRInvalidValue {
        return config.getIntValue(keyName);
    }

    public int getIntValueWithDefault(String keyName, int defaultValue) throws DRInvalidValue {
        return config.getIntValueWithDefault(keyName, defaultValue);
    }

    public SingletonConfig setIntValue(String keyName, int keyValue) {
        config.setIntValue(keyName, keyValue);
        return this;
    }

    public Boolean getBooleanValue(String keyName) throws DRVarNotFound, DRInvalidValue {
        return config.getBooleanValue(keyName);
    }

    public boolean getBooleanValueWithDefault(String keyName, boolean defaultValue) {
        return config.getBooleanValueWithDefault(keyName, defaultValue);
    }

    public SingletonConfig setBooleanValue(String keyName, boolean keyValue) {
        config.setBooleanValue(keyName, keyValue);
        return this;
    }
}
