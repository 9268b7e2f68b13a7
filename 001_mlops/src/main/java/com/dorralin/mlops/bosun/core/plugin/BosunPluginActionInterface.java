/*
 * Builds the string-keyed maps of prediction environment and deployment data that plugin actions
 * receive. Each constructor fills peInfo, and two of them leave deploymentInfo null. The
 * environment-only constructor adds a list of per-deployment maps under the deployments key for
 * status queries. Getters read fixed keys back out of these maps, and setters add the new model id
 * or artifact path before an action runs.
 */
package com.dorralin.mlops.bosun.core.plugin;

import com.dorralin.mlops.bosun.core.BosunModelPackage;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosunPluginActionInterface {
    // Prediction Environment
    public static final String ID_KEY = "id";
    public static final String DESC_KEY = "description";
    public static final String NAME_KEY = "name";
    public static final String KV_CONFIG_KEY = "keyValueConfig";
    public static final String PE_CREATED_ON_KEY = "createdOn";
    public static final String PE_CREATED_BY_KEY = "createdBy";

    public static final String PE_DEPLOYMENTS_KEY = "deployments";

    // Deployment
    public static final String DEPLOYEMT_MODEL_ID_KEY = "modelId";
    public static final String DEPLOYEMT_NEW_MODEL_ID_KEY = "newModelId";
    public static final String DEPLOYMENT_MODEL_ARTIFACT_KEY = "modelArtifact";
    public static final String DEPLOYMENT_MODEL_FORMAT = "modelFormat";
    public static final String DEPLOYMENT_MODEL_EXECUTION_TYPE = "modelExecutionType";

    private static final Logger logger = LoggerFactory.getLogger(BosunPluginActionInterface.class);

    /**
     * Set by the caller and only stored and returned here.
     */
    private String actionId;

    private Map<String, Object> peInfo;
    private Map<String, Object> deploymentInfo;

    public BosunPluginActionInterface(String pePluginId) {
        peInfo = new HashMap<>();
        peInfo.put(BosunPluginActionInterface.ID_KEY, pePluginId);
        deploymentInfo = null;
    }

    /**
     * Fills in ids only, with no names, model or config data.
     */
    public BosunPluginActionInterface(String pePluginId, String deploymentId) {
        peInfo = new HashMap<>();
        peInfo.put(BosunPluginActionInterface.ID_KEY, pePluginId);
        deploymentInfo = new HashMap<>();
        deploymentInfo.put(BosunPluginActionInterface.ID_KEY, deploymentId);
    }

    public BosunPluginActionInterface(BosunPredictionEnvironment pe, BosunDeployment deployment) {
        peInfo = buildPredEnvInfo(pe);
        // A null deployment gives an empty map rather than null, so deployment getters return null
        // instead of failing.
        deploymentInfo = buildDeploymentInfo(deployment, pe.getModelFormatSupportedForDRModels());
    }

    public BosunPluginActionInterface(BosunPredictionEnvironment pe) {
        peInfo = buildPredEnvInfoWithDeploymentsInfo(pe);
        deploymentInfo = null;
    }

    /**
     * Guarded because instances built from a pe id alone or from a pe alone have no deployment
     * map.
     */
    public void setNewModelId(String modelId) {
        if (deploymentInfo != null) {
            deploymentInfo.put(DEPLOYEMT_NEW_MODEL_ID_KEY, modelId);
        }
    }

    private Map<String, Object> buildDeploymentInfo(BosunDeployment deployment, String modelFormat) {

        Map<String, Object> deploymentInfo = new HashMap<>();
        if (deployment == null) {
            return deploymentInfo;
        }

        deploymentInfo.put(ID_KEY, deployment.getDeploymentId());
        deploymentInfo.put(NAME_KEY, deployment.getLabel());
        deploymentInfo.put(DESC_KEY, deployment.getDescription());
        deploymentInfo.put(DEPLOYEMT_MODEL_ID_KEY, deployment.getCurrentModelId());
        // Only the modelPath entry of the artifact info is kept, under the modelArtifact key.
        deploymentInfo.put(DEPLOYMENT_MODEL_ARTIFACT_KEY, deployment.getModelArtifactInfo().get("modelPath"));
        deploymentInfo.put(KV_CONFIG_KEY, deployment.getKVConfig());
        deploymentInfo.put(DEPLOYMENT_MODEL_EXECUTION_TYPE, deployment.getModelExecutionType().toString());
        // Model Format is only added for dedicated mode
        if (deployment.getModelExecutionType() == BosunModelPackage.ModelExecutionType.DEDICATED) {
            deploymentInfo.put(DEPLOYMENT_MODEL_FORMAT, modelFormat);
        }

        return deploymentInfo;
    }

    public Map<String, Object> buildPredEnvInfoWithDeploymentsInfo(BosunPredictionEnvironment pe) {
        Map<String, Object> peInfo = buildPredEnvInfo(pe);
        logger.debug("Adding deployment info into pe_info");
        // Add deployments with status
        List<Map<String, Object>> deploymentsInfo = new ArrayList<>();
        for (BosunDeployment deployment : pe.getDeployments()) {
            // A deployment whose tryLock fails, for example because another worker holds it, is
            // skipped and left out of this status query.
            if (!deployment.tryLock()) {
                continue;
            }
            logger.debug("Status worker locking deployment@1: " + deployment.toString());
            try {
                if (deployment.isStopped()) {
                    // stopped deployments are left out of the status query
                    continue;
                }
                logger.debug("Adding deployment: " + deployment.getDeploymentId());

                Map<String, Object> di = buildDeploymentInfo(deployment, pe.getModelFormatSupportedForDRModels());
                deploymentsInfo.add(di);

            } catch (Exception e) {
                logger.warn("Failed to add deployment for status query: " + e.getMessage());
                deployment.unlock();
            }

        }
        // The list is stored even when empty, so getDeploymentsSelectedForStatusQuery finds the
        // key on instances built this way.
        peInfo.put(PE_DEPLOYMENTS_KEY, deploymentsInfo);
        return peInfo;
    }

    public Map<String, Object> buildPredEnvInfo(BosunPredictionEnvironment pe) {
        Map<String, Object> peInfo = new HashMap<>();

        peInfo.put(ID_KEY, pe.getId());
        peInfo.put(NAME_KEY, pe.getName());
        peInfo.put(DESC_KEY, pe.getDescription());
        peInfo.put(KV_CONFIG_KEY, pe.getKVConfig());
        peInfo.put(PE_CREATED_ON_KEY, pe.getCreatedOn());
        peInfo.put(PE_CREATED_BY_KEY, pe.getCreatedBy());
        return peInfo;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /**
     * Reads deploymentInfo directly, so it requires an instance built with a deployment id or a
     * deployment.
     */
    public String getDeploymentName() {
        return (String) deploymentInfo.get("name");
    }

    public String getDeploymentId() {
        return (String) deploymentInfo.get("id");
    }

    public Map<String, Object> getDeploymentInfo() {
        return deploymentInfo;
    }

    public Map<String, Object> getPEInfo() {
        return peInfo;
    }

    public String getDeploymentModelId() {
        return (String) deploymentInfo.get(DEPLOYEMT_MODEL_ID_KEY);
    }

    public void setModelArtifactPath(String modelPackagePath) {
        // Overwrites the artifact path taken from the deployment's modelPath, and needs a non-null
        // deploymentInfo like the getters.
        deploymentInfo.put(DEPLOYMENT_MODEL_ARTIFACT_KEY, modelPackagePath);
    }

    public String getModelArtifact() {
        return (String) deploymentInfo.get(DEPLOYMENT_MODEL_ARTIFACT_KEY);
    }

    public List<String> getDeploymentsSelectedForStatusQuery() {
        // Requires peInfo from the environment-only constructor, the only path that stores the
        // deployments list. Entries without an id are dropped, so maps with ids "a" and null give
        // ["a"].
        return (List) ((List<Map<String, Object>>) peInfo.get("deployments")).stream()
                .map(di -> di.get("id"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
