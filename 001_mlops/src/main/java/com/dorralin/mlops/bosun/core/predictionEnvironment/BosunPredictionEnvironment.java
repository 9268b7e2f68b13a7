/*
 * Holds one prediction environment decoded from a JSON response with Gson, plus the deployments
 * attached to it and the plugin objects set on it later. Deployments live in both a list and an
 * id-keyed map; setDeployments and addDeployment fill both and point each deployment back at this
 * environment, while removeDeployment touches only the map. The description doubles as a config
 * source, parsed on demand into key/value pairs by getKVConfig. getModelFormatSupportedForDRModels
 * picks the model download format from the formats the environment reports.
 */
package com.dorralin.mlops.bosun.core.predictionEnvironment;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.plugin.BosunPlugin;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosunPredictionEnvironment {
    private static final Logger logger = LoggerFactory.getLogger(BosunPredictionEnvironment.class);

    /**
     * getKVConfig splits the description on ';' into items and each item on '=' into key and
     * value; as String.split regex arguments these characters match literally.
     */
    private static final String PE_KV_VALUE_DELIMITER = ";";
    private static final String PE_KV_DELIMITER = "=";

    private static final String DORRALIN_MLPKG_MODEL_FORMAT = "dorralin";
    private static final String DORRALIN_SCORING_CODE_MODEL_FORMAT = "dorralinScoringCode";

    private String id;
    private String name;
    private String description;
    private String platform;
    private String plugin;
    private String createdOn;
    private String createdBy;
    private boolean isDeleted;
    /**
     * Opaque object stored for whichever plugin handles this environment; this class only holds
     * it.
     */
    private Object pluginContext;
    private BosunPlugin bosunPlugin;
    private List<BosunDeployment> deployments;
    private Map<String, BosunDeployment> deploymentMap;
    private BosunPEState state;
    private List<String> supportedModelFormats;


    /**
     * importMeta is dereferenced, so the JSON must include it or construction throws a
     * NullPointerException; deployments start empty and are filled through setDeployments or
     * addDeployment.
     */
    public BosunPredictionEnvironment(String bosunPredictionEnvData) {
        BosunPredictionEnvResponseStruct bosunPredictionEnvResponse = new Gson().fromJson(bosunPredictionEnvData, BosunPredictionEnvResponseStruct.class);

        this.id = bosunPredictionEnvResponse.id;
        this.name = bosunPredictionEnvResponse.name;
        this.description = bosunPredictionEnvResponse.description;
        this.platform = bosunPredictionEnvResponse.platform;
        this.plugin = bosunPredictionEnvResponse.plugin;
        this.createdOn = bosunPredictionEnvResponse.importMeta.dateCreated;
        this.createdBy = bosunPredictionEnvResponse.importMeta.creatorUsername;
        this.isDeleted = bosunPredictionEnvResponse.isDeleted;
        this.supportedModelFormats = bosunPredictionEnvResponse.supportedModelFormats;
        this.deployments = new ArrayList<>();
        this.deploymentMap = new HashMap<>();
    }

    public BosunPlugin getBosunPlugin() {
        return bosunPlugin;
    }

    public void setBosunPlugin(BosunPlugin bosunPlugin) {
        this.bosunPlugin = bosunPlugin;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isMarkedDeleted() {
        return isDeleted;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPluginContext(Object ctx) {
        pluginContext = ctx;
    }

    public Object getPluginContext() {
        return pluginContext;
    }

    public List<String> getDeploymentIdList() {
        return deployments.stream().map(BosunDeployment::getDeploymentId).collect(Collectors.toList());
    }

    public List<BosunDeployment> getDeployments() {
        return deployments;
    }

    /**
     * A null argument leaves everything unchanged. The given list itself becomes the backing list,
     * and map entries are added or overwritten per id, so with duplicate ids the later deployment
     * wins the lookup.
     */
    public void setDeployments(List<BosunDeployment> mlopsDeployments) {
        if (mlopsDeployments == null) {
            return;
        }

        deployments = mlopsDeployments;
        for (BosunDeployment deployment : mlopsDeployments) {
            deployment.setPredictionEnvironment(this);
            deploymentMap.put(deployment.getDeploymentId(), deployment);
        }
    }

    /**
     * Returns null for an id not in the map, including one dropped by removeDeployment.
     */
    public BosunDeployment getDeployment(String deploymenId) {
        if (!deploymentMap.containsKey(deploymenId)) {
            return null;
        }

        return deploymentMap.get(deploymenId);
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void addDeployment(BosunDeployment mlopsDeployment) {
        mlopsDeployment.setPredictionEnvironment(this);
        deployments.add(mlopsDeployment);
        deploymentMap.put(mlopsDeployment.getDeploymentId(), mlopsDeployment);
    }

    /**
     * Removes by id from the lookup map only; the deployments list still holds the object.
     */
    public void removeDeployment(BosunDeployment deploymentToBeRemoved) {
        deploymentMap.remove(deploymentToBeRemoved.getDeploymentId());
    }

    // Parses "key=value" items separated by ';' from the PE description
    public Map<String, Object> getKVConfig() {
        // Example: "a=1;b=2;junk;c=3=4" yields {a=1, b=2}, because "junk" and "c=3=4" split into
        // one and three parts and are skipped. Keys and values are not trimmed and stay Strings.
        Map<String, Object> configKV = new HashMap<String, Object>();

        if (description == null) {
            return configKV;
        }

        String[] kvItems = description.split(PE_KV_VALUE_DELIMITER);

        // Reached only for text made solely of separators, such as ";;", since split drops
        // trailing empty strings; an empty description gives one empty item that the loop skips.
        if (kvItems.length == 0) {
            logger.debug("No config items found in the PE description");
            return configKV;
        }

        for (String kvItem : kvItems) {
            String[] kV = kvItem.split(PE_KV_DELIMITER);

            // "k=" also fails here, because split drops the trailing empty value and leaves one
            // part.
            if (kV.length != 2) {
                logger.debug("Ignoring PE config: '" + kvItem + "'");
            } else {
                configKV.put(kV[0], kV[1]);
            }
        }

        return configKV;
    }

    public String getModelFormatSupportedForDRModels() {
        // Return the model download format
        for (String modelFormat : supportedModelFormats) {
            if (modelFormat.contentEquals(DORRALIN_MLPKG_MODEL_FORMAT)) {
                return DORRALIN_MLPKG_MODEL_FORMAT;
            } else if (modelFormat.contentEquals(DORRALIN_SCORING_CODE_MODEL_FORMAT)) {
                return DORRALIN_SCORING_CODE_MODEL_FORMAT;
            }
        }

        return null;
    }

    /**
     * Gson maps JSON keys to these field names; permissions is decoded but not copied into the
     * environment.
     */
    public static class BosunPredictionEnvResponseStruct {
        private String id;
        private String name;
        private String description;
        private String platform;
        private String plugin;
        private boolean isDeleted;
        private PredictionEnvironmentImportMeta importMeta;
        private List<String> permissions;
        private List<String> supportedModelFormats;
    }

    /**
     * creatorId is decoded, but only dateCreated and creatorUsername are copied.
     */
    public static class PredictionEnvironmentImportMeta {
        private String dateCreated;
        private String creatorId;
        private String creatorUsername;
    }
}
