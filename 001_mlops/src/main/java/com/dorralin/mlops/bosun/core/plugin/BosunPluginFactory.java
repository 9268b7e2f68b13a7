/*
 * Keeps a process-wide registry of plugins keyed by plugin type, and of prediction environment
 * configs keyed by environment ID, all in static fields shared by every caller. Plugins enter the
 * registry one at a time or by scanning a directory of JAR files with a service loader.
 * Environment configs are built from mapped configs, filtered against the registered plugin types,
 * and given the monitoring URL and token when monitoring is enabled. Lookups by environment ID
 * fall back to an optional default plugin type and config when the ID was never set up. init must
 * run first, then plugin loading, then default-config and environment setup, since each later step
 * checks the plugin registry.
 */
package com.dorralin.mlops.bosun.core.plugin;

import com.dorralin.mlops.bosun.core.config.BosunConfigHelper;
import com.dorralin.mlops.common.config.MappedConfig;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * BosunPluginFactory is responsible for
 * scanning, loading, and validating plugins
 * */
public class BosunPluginFactory {
    private static final Logger logger = LoggerFactory.getLogger(BosunPluginFactory.class);
    /*
     * Contains name->plugin and we load it from jar files
     * */
    private static Map<String, BosunPlugin> bosunPluginMap;
    /*
     * Contains name->config and this config map contains
     * prediction environment configurations
     * */
    private static Map<String, Map<String,Object>> configMap;
    /**
     * Null or empty means no default is defined, so lookups for unknown environment IDs then
     * throw.
     */
    private static String defaultPluginType;
    /**
     * Holds the default config with standardized keys; setupDefaultPluginConfig may add monitoring
     * entries to this map in place.
     */
    private static Map<String,Object> defaultPluginConfig;

    public BosunPluginFactory(){}

    /**
     * Replaces both registries with empty maps; every other method dereferences them, so calling
     * anything before this throws a NullPointerException. The default type and config are not
     * reset.
     */
    public static void init(){
        bosunPluginMap = new HashMap<>();
        configMap = new HashMap<>();
    }

    public static void registerPlugin(BosunPlugin plugin) throws Exception {
        logger.info("Added plugin of type: '" + plugin.getPluginType() + "'");
        // A second plugin with the same type replaces the first one.
        bosunPluginMap.put(plugin.getPluginType(), plugin);
    }

    public static void setDefaultPluginConfig(Map<String, Object> defaultPluginConfig) throws Exception {
        if (defaultPluginConfig == null) {
            return;
        }

        Map<String, Object> mappedDefaultPluginConfig = new HashMap<>();
        // Maps the keys into standard names
        for (Map.Entry<String, Object> entry : defaultPluginConfig.entrySet()) {
            String defaultPluginKey = BosunConfigHelper.standardizePredictionEnvironmentKey(entry.getKey());
            mappedDefaultPluginConfig.put(defaultPluginKey, entry.getValue());
        }
        // Checked after standardization, so any raw key that standardizes to this name is
        // accepted.
        if (!mappedDefaultPluginConfig.containsKey("MLOPS_BOSUN_PRED_ENV_TYPE")) {
            throw new Exception("Default plugin config does not contain the plugin type field");
        }
        String pluginType = (String) mappedDefaultPluginConfig.get("MLOPS_BOSUN_PRED_ENV_TYPE");
        // The default type must already be registered, so plugins have to be loaded before the
        // default config is set.
        if (!bosunPluginMap.containsKey(pluginType)) {
            throw new Exception("default plugin is not registered: " + pluginType);
        }
        defaultPluginType = pluginType;
        // Update the default config with mapped keys
        BosunPluginFactory.defaultPluginConfig = mappedDefaultPluginConfig;
    }

    private static void verifyPluginDirectory(String directoryName) throws Exception {
        if(directoryName == null || directoryName.isEmpty()){
            logger.error("Missing plugin directory name");
            throw new Exception("Missing "+directoryName+"in config");
        }
        File pluginDirectory = new File(directoryName);
        if(!pluginDirectory.exists()){
            logger.error("Plugin directory '"+directoryName+"' not found");
            throw new Exception("Plugin directory '"+directoryName+"' not found");
        }
        if(!pluginDirectory.isDirectory()){
            logger.error("Plugin directory '"+directoryName+"' is not a directory");
            throw new Exception("Plugin directory '"+directoryName+"' is not a directory");
        }
    }

    private static URL[] getJarURLs(String directoryName) throws Exception {
        File pluginDirectory = new File(directoryName);

        FileFilter jarFiles = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The match ignores case, so 'model.JAR' also counts as a plugin JAR.
                return pathname.getPath().toLowerCase().endsWith(".jar");
            }
        };
        File[] jarFileList = pluginDirectory.listFiles(jarFiles); // lists all file in this directory
        // An empty listing only logs a warning and falls through, which yields a zero-length
        // array; a null listing (unreadable, or not a directory) returns early because its length
        // cannot be read.
        if(jarFileList == null || jarFileList.length == 0){
            logger.warn("No plugins found (JAR files) under plugin directory '"+pluginDirectory.getAbsolutePath()+"'");
            if(jarFileList == null){
                return new URL[0];
            }
        }

        URL[] pluginJarURLs = new URL[jarFileList.length];

        for(int i=0; i<jarFileList.length; i++){
            try{
                pluginJarURLs[i] = jarFileList[i].toURI().toURL();
            } catch(MalformedURLException e){
                logger.error("Invalid Plugin JAR: '"+jarFileList[i].getAbsolutePath()+"' Error: "+e.getMessage());
            }
        }

        return pluginJarURLs;
    }

    public static void loadBosunPluginsFromDirectory(String directoryName) throws Exception{
        // scans directory for plugins and registers them
        logger.info("Scanning directory '"+directoryName+"' for the management agent plugins");

        verifyPluginDirectory(directoryName);
        URL[] pluginJarURLs = getJarURLs(directoryName);
        URLClassLoader urlClassLoader = new URLClassLoader(pluginJarURLs);
        // The service loader finds implementations declared in the JARs' service provider files;
        // plugins are created lazily as the loop iterates, so a provider that fails to load
        // surfaces during the loop.
        ServiceLoader<BosunPlugin> bosunPluginServiceLoader = ServiceLoader.load(BosunPlugin.class, urlClassLoader);
        for(BosunPlugin bosunPlugin : bosunPluginServiceLoader){
            registerPlugin(bosunPlugin);
        }


    }

    private static void setupDefaultPluginConfig(String mlopsUrl, String apiToken) {
        if (defaultPluginConfig != null) {
            // Default config is in [k, v] format not in [PE_ID, config] format
            if ((Boolean)defaultPluginConfig.getOrDefault("MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING", false) == true) {
                // Writes into the shared default map itself, not a copy.
                defaultPluginConfig.put("MLOPS_BOSUN_MONITORING_URL", mlopsUrl);
                defaultPluginConfig.put("MLOPS_BOSUN_MONITORING_TOKEN", apiToken);
            }
        }
    }

    /*
     * From prediction environment configurations, setup the configMap contains
     * prediction environment ID -> its configuration
     * */
    public static void setupPredEnvContexts(List<MappedConfig> peConfigs, String mlopsUrl, String apiToken)
                                            throws Exception {
        for(MappedConfig peConfig : peConfigs){
            Map<String, Object> bosunPEConfig = BosunConfigHelper.buildPluginConfig(peConfig);
            String peId = peConfig.getStringValue("MLOPS_BOSUN_PRED_ENV_ID");
            // The first config for an ID wins; later duplicates are logged and skipped.
            if(configMap.containsKey(peId)){
                logger.error("Prediction Environment with id '"+peId+"' already exists");
                continue;
            }
            String pluginType = peConfig.getStringValue("MLOPS_BOSUN_PRED_ENV_TYPE");
            // Environments whose type has no registered plugin are dropped, so later lookups of
            // that ID fall back to the default plugin.
            if(!pluginWithTypeExists(pluginType)){
                logger.error("Plugin with type '"+pluginType+"' is not found in plugins directory");
                continue;
            }
            if (peConfig.getValueWithDefault("MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING", false) == true) {
                // Add monitoring URL and API token to each pe config
                // if monitoring is enabled
                try {
                    peConfig.setValue("MLOPS_BOSUN_MONITORING_URL", mlopsUrl);
                    bosunPEConfig.put("MLOPS_BOSUN_MONITORING_URL", mlopsUrl);
                    peConfig.setValue("MLOPS_BOSUN_MONITORING_TOKEN", apiToken);
                    bosunPEConfig.put("MLOPS_BOSUN_MONITORING_TOKEN", apiToken);
                } catch (Exception e) {
                    logger.warn("Cannot enable monitoring for pred env with id: '" + peId + "', Error: "
                                + e.getMessage());
                }
            }
            configMap.put(peId, bosunPEConfig);
        }

        // Runs once after all environments, so the default config gets the same monitoring URL and
        // token as the registered ones.
        setupDefaultPluginConfig(mlopsUrl, apiToken);
    }

    public static BosunPlugin getPlugin(String pluginType) throws Exception {
        BosunPlugin plugin = bosunPluginMap.getOrDefault(pluginType, null);
        if(plugin == null){
            throw new Exception("Plugin with type '"+pluginType+"' not found");
        }

        return plugin;

    }

    /**
     * Unknown IDs get the default config when a default type is set. For example, with 'pe1'
     * registered and default type 'typeA', asking for 'pe2' returns the default map. The stored
     * map itself is returned, so changes by the caller alter shared state.
     */
    public static Map<String, Object> getPluginConfig(String peId) throws Exception {
        if (configMap.containsKey(peId))
            return configMap.get(peId);
        if(defaultPluginType != null && defaultPluginType.length() > 0){
            return defaultPluginConfig;
        }
        throw new Exception("Configuration for the PE ID: '"+peId+"' not found and there is no defaultPlugin defined");
    }

    /**
     * Known IDs resolve through the type recorded in their stored config, while unknown IDs go
     * straight to the default plugin.
     */
    public static BosunPlugin getPluginForPEID(String peId) throws Exception {
        if(!configMap.containsKey(peId)){
            if(defaultPluginType != null && defaultPluginType.length() > 0){
                return getPlugin(defaultPluginType);
            }
            throw new Exception("pe: " + peId + " is not pre-registered and there is no defaultPlugin defined");
        }
        Map<String,Object> peConfig = getPluginConfig(peId);
        String pluginType = (String) peConfig.get("MLOPS_BOSUN_PRED_ENV_TYPE");

        try{
            BosunPlugin bosunPlugin = getPlugin(pluginType);
            return bosunPlugin;
        } catch (Exception e){
            // Keep the API token out of the error message
            Map<String,Object> printableConfig = new HashMap<>(peConfig);
            printableConfig.remove("MLOPS_BOSUN_MONITORING_TOKEN");
            throw new Exception("Could not find plugin for PE ID: '"+peId+"' Error: "+e.getMessage()+" Config: " + printableConfig.toString());
        }
    }

    public static boolean pluginWithTypeExists(String pluginType){
        return bosunPluginMap.containsKey(pluginType);
    }

    /**
     * Returns the live registry map, so callers see later registrations and can change it.
     */
    public static Map<String, BosunPlugin> getPluginMap(){
        return bosunPluginMap;
    }

}
