/*
 * Checks one prediction-environment entry from the YAML config map and keeps its id, type and
 * platform, plus a copy of the whole entry.
 */
package com.dorralin.mlops.bosun.core.config;

import java.util.HashMap;
import java.util.Map;

public class BosunPEConfig{

    // keys in the prediction environments part in the yaml config
    public static final String PE_CONFIG_TYPE_KEY = "type";
    public static final String PE_CONFIG_ID_KEY = "id";
    private static final String PE_CONFIG_PLATFORM_KEY = "platform";

    private String id;
    private String type;
    private String platform;
    private Map<String,Object> pePrivateInfo;

    /**
     * Type, id and platform must each be present as a non-empty string. They are checked in that
     * order, and the first one missing throws. A value that is not a String fails the cast with
     * ClassCastException.
     */
    public BosunPEConfig(Map<String,Object> pluginConfig) throws Exception {
        String pluginType = (String) pluginConfig.getOrDefault(PE_CONFIG_TYPE_KEY, null);
        if (pluginType == null || pluginType.isEmpty()) {
            throw new Exception("Plugin 'type' missing for the entry: " + pluginConfig.toString());
        }
        String peId = (String) pluginConfig.getOrDefault(PE_CONFIG_ID_KEY, null);
        if (peId == null || peId.isEmpty()) {
            throw new Exception("Plugin 'name' missing for the entry: " + pluginConfig.toString());
        }
        String platform = (String) pluginConfig.getOrDefault(PE_CONFIG_PLATFORM_KEY, null);
        if (platform == null || platform.isEmpty()) {
            throw new Exception("Plugin 'platform' missing for the entry: " + pluginConfig.toString());
        }
        this.id = peId;
        this.type = pluginType;
        this.platform = platform;
        // This is a shallow copy that keeps every key, including type, id and platform. Later
        // changes to the caller's map do not show here, but nested values stay shared.
        this.pePrivateInfo = new HashMap<>(pluginConfig);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Stores the map as given, without the copy or checks the constructor makes.
     */
    public void setPEPrivateInfo(Map<String,Object> pluginPrivateInfo) {
        this.pePrivateInfo = pluginPrivateInfo;
    }

    /**
     * Returns the held map itself, so callers' changes alter this config.
     */
    public Map<String, Object> getPEPrivateInfo() {
        return this.pePrivateInfo;
    }
}
