/*
 * Defines the contract a prediction-environment plugin implements: launch, replace-model and stop
 * each have pre and post hooks plus a main method returning a BosunPEStatus. The action and query
 * methods also take a BosunPluginActionInterface that carries the environment and deployment data.
 */
package com.dorralin.mlops.bosun.core.plugin;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.messages.AbortMsg;
import com.dorralin.mlops.bosun.core.status.BosunDeploymentStatus;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;

import java.util.List;
import java.util.Map;

public interface BosunPlugin {

    String getPluginType();

    /**
     * The object returned here is opaque to this interface and is what every other method receives
     * as pluginInfo.
     */
    Object load(String pePluginConfigFileName, Map<String, Object> pePluginConfig);

    void preLaunchDeployment(Object pluginInfo);

    void postLaunchDeployment(Object pluginInfo);

    BosunPEStatus launchDeployment(Object pluginInfo, BosunPluginActionInterface pluginActionInterface);

    BosunPEStatus relaunchDeployment(Object pluginInfo, BosunPluginActionInterface pluginActionInterface);

    void preReplaceModel(Object pluginInfo);

    void postReplaceModel(Object pluginInfo);

    BosunPEStatus replaceModel(Object pluginInfo, BosunPluginActionInterface pluginActionInterface);

    void preStopDeployment(Object pluginInfo);

    void postStopDeployment(Object pluginInfo);

    BosunPEStatus stopDeployment(Object pluginInfo, BosunPluginActionInterface pluginActionInterface);

    BosunDeploymentStatus getDeploymentStatus(Object pluginInfo, BosunPluginActionInterface pluginActionInterface);

    BosunPEStatus getPEStatus(Object pluginInfo, BosunPluginActionInterface pluginActionInterface);

    /**
     * Unlike the other actions, abort takes an AbortMsg and returns a plain int result.
     */
    int abortAction(Object pluginInfo, AbortMsg abortMsg);

    void onBosunShutdown(Object pluginInfo, List<String> pluginConfigFiles, String pluginIdList);

    List<BosunDeployment> getRunningDeployments(Object pluginInfo, BosunPluginActionInterface actionInterface);
}
