package com.dorralin.mlops.bosun.core.plugin.externalCommand;

import com.dorralin.mlops.bosun.core.BosunConfigFileManager.ActionStatus;
import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.deployment.BosunDeploymentState;
import com.dorralin.mlops.bosun.core.messages.AbortMsg;
import com.dorralin.mlops.bosun.core.messages.PELogMsg;
import com.dorralin.mlops.bosun.core.plugin.BosunPlugin;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;
import com.dorralin.mlops.bosun.core.status.BosunDeploymentStatus;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every action follows the same cycle: write a config file into the context's working directory,
 * run the configured command with an action string, then read the outcome from a status file and
 * record the action with saveConfig.
 */
public class ExternalCommandPlugin implements BosunPlugin {
  private static final Logger logger = LoggerFactory.getLogger(ExternalCommandPlugin.class);

  public static final String EXTERNAL_COMMAND_PLUGIN_TYPE = "ExternalCommand";

  // Action strings
  public static final String DEPLOYMENT_LAUNCH_ACTION_STRING = "deployment_start";
  public static final String DEPLOYMENT_RELAUNCH_ACTION_STRING = "deployment_relaunch";
  public static final String DEPLOYMENT_STOP_ACTION_STRING = "deployment_stop";
  public static final String DEPLOYMENT_REPLACE_MODEL_ACTION_STRING = "deployment_replace_model";
  public static final String PLUGIN_PE_STATUS_ACTION_STRING = "pe_status";
  public static final String DEPLOYMENT_STATUS_ACTION_STRING = "deployment_status";
  public static final String DEPLOYMENT_LIST_ACTION_STRING = "deployment_list";
  public static final String PLUGIN_STOP_ACTION_STRING = "plugin_stop";
  /**
   * Shared by all instances and keyed by PE id. It is created lazily on the first load.
   */
  public static Map<String, ExternalCommandPluginContext> contextMap = null;

  public ExternalCommandPlugin() {}

  @Override
  public String getPluginType() {
    return EXTERNAL_COMMAND_PLUGIN_TYPE;
  }

  @Override
  public Object load(String peId, Map<String, Object> pluginConfig) {
    logger.info(getPluginType() + " plugin loaded");

    logger.info("Initializing Prediction Environment with ID: '" + peId + "'");
    if (contextMap == null) {
      contextMap = new HashMap<>();
    }
    // A repeated load for the same PE id returns the existing context. It does not re-run
    // plugin_start or create another working directory.
    if (contextMap.containsKey(peId)) {
      logger.info("Prediction Environment with ID: '" + peId + "' is already initialized");
      return contextMap.get(peId);
    }
    ExternalCommandPluginContext ctx;
    try {
      ctx = new ExternalCommandPluginContext(pluginConfig);
    } catch (Exception e) {
      logger.error("Failed to create plugin context: " + e.getMessage());
      // When construction fails, nothing is stored, so a later load for the same PE id tries
      // construction again. Callers must handle the null return.
      return null;
    }
    contextMap.put(peId, ctx);
    return ctx;
  }

  /**
   * invoked prior to launchDeployment; nothing to do for this plugin.
   */
  @Override
  public void preLaunchDeployment(Object ctx) {}

  /**
   * launchDeployment is called after preLaunchDeployment
   *
   * @param ctx plugin context
   * @param actionInterface configuration and directory location for the deployment to launch.
   * @return the status of the deploy, pending, ok, errored.
   */
  @Override
  public BosunPEStatus launchDeployment(
      Object ctx, BosunPluginActionInterface actionInterface) {
    logBeforeAction("Launching deployment", actionInterface);

    return performAction(ctx, actionInterface, DEPLOYMENT_LAUNCH_ACTION_STRING);
  }

  /**
   * called after launchDeployment; nothing to do for this plugin.
   */
  @Override
  public void postLaunchDeployment(Object ctx) {}

  /**
   * for 'relaunch' of a previously started deployment.
   *
   * @param ctx PluginContext for this cycle
   * @param actionInterface BosunPluginActionInterface contains the deployment relaunch metadata as
   *     needed.
   * @return the new deployment status
   */
  @Override
  public BosunPEStatus relaunchDeployment(
      Object ctx, BosunPluginActionInterface actionInterface) {
    logBeforeAction("Relaunching deployment", actionInterface);

    return performAction(ctx, actionInterface, DEPLOYMENT_RELAUNCH_ACTION_STRING);
  }

  /**
   * invoked prior to replaceModel; nothing to do for this plugin.
   */
  @Override
  public void preReplaceModel(Object ctx) {}

  /**
   * called after replaceModel; nothing to do for this plugin.
   */
  @Override
  public void postReplaceModel(Object ctx) {}

  /**
   * replaceModel is called after preReplaceModel
   *
   * @param ctx plugin context, the pluginContext passed during plugin load
   * @param actionInterface the configuration and directory location for the deployment.
   * @return the status of the deploy, pending, ok, errored.
   */
  @Override
  public BosunPEStatus replaceModel(
      Object ctx, BosunPluginActionInterface actionInterface) {
    logBeforeAction("Replacing Model", actionInterface);

    return performAction(ctx, actionInterface, DEPLOYMENT_REPLACE_MODEL_ACTION_STRING);
  }

  /**
   * invoked prior to stopDeployment; nothing to do for this plugin.
   */
  @Override
  public void preStopDeployment(Object ctx) {}

  /**
   * stopDeployment is called after preStopDeployment
   *
   * @param ctx plugin context, from loadPlugin
   * @param actionInterface the configuration and directory location for the deployment to stop.
   * @return the status of the deploy, pending, ok, errored.
   */
  @Override
  public BosunPEStatus stopDeployment(Object ctx, BosunPluginActionInterface actionInterface) {
    logBeforeAction("Stopping deployment", actionInterface);

    return performAction(ctx, actionInterface, DEPLOYMENT_STOP_ACTION_STRING);
  }

  /**
   * invoked once without the need of a follow up to do some work and return summarized status for a
   * given PE
   *
   * @param ctx the pluginContext.
   * @param actionInterface the configuration and directory location for the plugin call for a
   *     given PE
   * @return the status of the PE
   */
  @Override
  public BosunPEStatus getPEStatus(Object ctx, BosunPluginActionInterface actionInterface) {
    ExternalCommandPluginContext context = (ExternalCommandPluginContext) ctx;
    ExternalCommandRunner commandRunner =
        new ExternalCommandRunner(context.getWorkingDirName(), context.buildCommandPrefix());
    ConfigFileWriter configFileWriter =
        new ConfigFileWriter(
            commandRunner.getConfigFileName(),
            context.getPluginConfig(),
            actionInterface);
    // The config file must exist before the command runs. If writing it fails, the partial file is
    // removed and FAILING is returned without running the command.
    try {
      configFileWriter.writeConfig();
    } catch (IOException e) {
      commandRunner.removeConfigFile();
      return new BosunPEStatus(
            BosunHealth.FAILING, "Get PE status Failed: " + e.getMessage(), System.currentTimeMillis());
    }
    logger.debug("PE_INFO config file: " + commandRunner.getConfigFileName());
    BosunPEStatus peStatus;
    ActionStatus actionStatus;
    try {
      int exitCode = commandRunner.runCommand(PLUGIN_PE_STATUS_ACTION_STRING);
      peStatus = StatusBuilder.buildPEStatus(actionInterface, exitCode, commandRunner.getStatusFileName());
      // This records only that the command ran and its status was built. A nonzero exit code still
      // records SUCCESS here, unlike getDeploymentStatus.
      actionStatus = ActionStatus.SUCCESS;
    } catch  (Exception e) {
      peStatus = new BosunPEStatus(
          BosunHealth.FAILING, "Get PE status Failed: " + e.getMessage(), System.currentTimeMillis());
      actionStatus = ActionStatus.ERRORED;
    } finally {
      // The status file is cleaned up on every outcome, including when building the status threw.
      commandRunner.cleanupFiles(commandRunner.getStatusFileName());
    }
    // The last argument is false for status queries. Deployment actions and plugin stop pass true.
    commandRunner.saveConfig(PLUGIN_PE_STATUS_ACTION_STRING, actionStatus, false);
    return peStatus;
  }

  @Override
  public BosunDeploymentStatus getDeploymentStatus(
      Object ctx, BosunPluginActionInterface actionInterface) {
    ExternalCommandPluginContext context = (ExternalCommandPluginContext) ctx;
    ExternalCommandRunner commandRunner =
        new ExternalCommandRunner(context.getWorkingDirName(), context.buildCommandPrefix());
    ConfigFileWriter configFileWriter =
        new ConfigFileWriter(
            commandRunner.getConfigFileName(),
            context.getPluginConfig(),
            actionInterface);
    try {
      configFileWriter.writeConfig();
    } catch (IOException e) {
      commandRunner.removeConfigFile();
      return StatusBuilder.failedDeploymentStatus(actionInterface, e);
    }
    BosunDeploymentStatus deploymentStatus;
    ActionStatus actionStatus;
    try {
      int exitCode = commandRunner.runCommand(DEPLOYMENT_STATUS_ACTION_STRING);
      deploymentStatus = StatusBuilder.buildDeploymentStatusFromFile(
          exitCode, actionInterface, DEPLOYMENT_STATUS_ACTION_STRING, commandRunner.getStatusFileName());
      // The action counts as errored when the exit code is nonzero or when the status file reports
      // ERRORED, even if the other one looks fine.
      if (exitCode != 0 || deploymentStatus.getState() == BosunDeploymentState.ERRORED) {
        actionStatus = ActionStatus.ERRORED;
      } else {
        actionStatus = ActionStatus.SUCCESS;
      }
    } catch  (Exception e) {
      deploymentStatus = StatusBuilder.failedDeploymentStatus(actionInterface, e);
      actionStatus = ActionStatus.ERRORED;
    } finally {
      commandRunner.cleanupFiles(commandRunner.getStatusFileName());
    }
    commandRunner.saveConfig(DEPLOYMENT_STATUS_ACTION_STRING, actionStatus, false);
    return deploymentStatus;
  }

  /**
   * called to abort an ongoing action; this plugin does nothing and always returns 0.
   *
   * @param ctx context info for plugin
   * @param abortMsg contents from bosun relating to abort context
   */
  @Override
  public int abortAction(Object ctx, AbortMsg abortMsg) {

    // No abort is attempted; the result is always 0.
    return 0;
  }

  /**
   * called when bosun is stopping, either gracefully or without
   *
   * @param ctx plugin context, from loadPlugin
   * @param deploymentIdList the list of deployments that bosun is aware of.
   * @param reason description of the manner of shutdown
   */
  @Override
  public void onBosunShutdown(Object ctx, List<String> deploymentIdList, String reason) {
    logger.info(
        "Received Management Agent shutdown signal, reason: "
            + reason
            + ", Shutting down external command plugin");
    ExternalCommandPluginContext context = (ExternalCommandPluginContext) ctx;
    ExternalCommandRunner commandRunner =
        new ExternalCommandRunner(context.getWorkingDirName(), context.buildCommandPrefix());
    ConfigFileWriter configFileWriter =
        new ConfigFileWriter(
            commandRunner.getConfigFileName(),
            context.getPluginConfig(),
            null);
    try {
      configFileWriter.writeConfig();
    } catch (IOException e) {
      commandRunner.removeConfigFile();
      return;
    }
    logBeforeAction("Stopping plugin", null);
    Map<String, Object> status;
    try {
      commandRunner.runCommand(PLUGIN_STOP_ACTION_STRING);
    } catch (Exception e) {
      logger.error("Could not stop the plugin, failed to execute command: " + e.getMessage());
      commandRunner.saveErroredConfig(PLUGIN_STOP_ACTION_STRING);
      return;
    }
    // Reading the status runs only after the command itself succeeded. An exception from reading
    // it is not caught in this method.
    status = StatusBuilder.readStatusOfCommand(commandRunner.getStatusFileName());
    commandRunner.removeStatusFile();
    BosunHealth health = BosunHealth.fromString((String) status.get("status"));
    ActionStatus actionStatus;
    if (health != BosunHealth.OK) {
      logger.error("Could not stop the plugin, status: " + status.get("msg"));
      actionStatus = ActionStatus.ERRORED;
    } else {
      logger.info("External command plugin shutdown successfully");
      actionStatus = ActionStatus.SUCCESS;
    }
    // The config is saved with SUCCESS or ERRORED only when the command ran. An execution failure
    // goes through saveErroredConfig instead.
    commandRunner.saveConfig(PLUGIN_STOP_ACTION_STRING, actionStatus, true);
  }

  @Override
  public void postStopDeployment(Object ctx) {}

  /**
   * gets the current running deployment list from the plugin
   * @param ctx plugin context, from loadPlugin
   * @param actionInterface the configuration passed to the external command
   * @return the list of currently running deployments
   */
  @Override
  public List<BosunDeployment> getRunningDeployments(
      Object ctx, BosunPluginActionInterface actionInterface) {
    ExternalCommandPluginContext context = (ExternalCommandPluginContext) ctx;
    ExternalCommandRunner commandRunner =
        new ExternalCommandRunner(context.getWorkingDirName(), context.buildCommandPrefix());
    ConfigFileWriter configFileWriter =
        new ConfigFileWriter(commandRunner.getConfigFileName(), context.getPluginConfig(), actionInterface);
    try {
      configFileWriter.writeConfig();
    } catch (IOException e) {
      commandRunner.removeConfigFile();
      logger.error("Could not retrieve current running deployment list, failed to write config file: " + e.getMessage());
      return null;
    }
    // The deployment list is not tied to one deployment, so only the action string is logged.
    logBeforeAction("Querying running deployments", null);
    Map<String, Object> status;
    try {
      commandRunner.runCommand(DEPLOYMENT_LIST_ACTION_STRING);
    } catch (Exception e) {
      logger.error("Could not retrieve current running deployment list, failed to execute command: " + e.getMessage());
      commandRunner.saveErroredConfig(DEPLOYMENT_LIST_ACTION_STRING);
      return null;
    }
    status = StatusBuilder.readStatusOfCommand(commandRunner.getStatusFileName());
    commandRunner.removeStatusFile();
    BosunHealth health = BosunHealth.fromString((String) status.get("status"));
    if (health != BosunHealth.OK) {
      logger.error("Could not retrieve current running deployment list, " + status.get("msg"));
      commandRunner.saveErroredConfig(DEPLOYMENT_LIST_ACTION_STRING);
      return null;
    }
    // A missing or null "data" entry counts as success but still returns null. Every failure path
    // also returns null, so null alone does not tell an empty result from an error.
    if (!status.containsKey("data") || status.get("data") == null) {
      commandRunner.saveSuccessfulConfig(DEPLOYMENT_LIST_ACTION_STRING, true);
      return null;
    } else if (!(status.get("data") instanceof Map)) {
      commandRunner.saveErroredConfig(DEPLOYMENT_LIST_ACTION_STRING);
      return null;
    }

    List<BosunDeployment> runningDeploymentList = new ArrayList<>();
    // "data" maps each deployment id to a map holding a "state" string, e.g. {"data": {"d1":
    // {"state": "<state>"}}}. A value that is not a Map throws ClassCastException, which this
    // method does not catch.
    Map<String, Object> runningDeployments = (Map<String, Object>) status.get("data");
    for (Map.Entry<String, Object> deployment : runningDeployments.entrySet()) {
      String deploymentId = deployment.getKey();
      Map<String, Object> deploymentStatus = (Map<String, Object>) deployment.getValue();
      BosunDeploymentState deploymentState = BosunDeploymentState.fromString((String) deploymentStatus.get("state"));
      BosunDeployment bosunDeployment = new BosunDeployment(deploymentId, deploymentState);
      runningDeploymentList.add(bosunDeployment);
    }

    commandRunner.saveSuccessfulConfig(DEPLOYMENT_LIST_ACTION_STRING, true);
    return runningDeploymentList;
  }

  public String getLogs(Object ctx, PELogMsg logMsg) {
    logger.info("Returning logs from External Command Plugin");
    return "Logs";
  }

  /**
   * With a null actionInterface, only the action string is logged.
   */
  private void logBeforeAction(String actionStr, BosunPluginActionInterface actionInterface) {
    logger.info(actionStr);
    if (actionInterface != null) {
      logger.info("deployment name: " + actionInterface.getDeploymentName());
      logger.info("deployment id:   " + actionInterface.getDeploymentId());
      logger.info("model file:      " + actionInterface.getModelArtifact());
    }
  }

  /**
   * use the context path to configure the plugins provided with the bosunActionInterface
   * @param ctx pluginContext
   * @param actionInterface task being run
   * @param actionString text of action: MUST be one of the ActionStrings listed in plugin for
   *     deployments
   * @return status of the action.
   */
  private BosunPEStatus performAction(
      Object ctx, BosunPluginActionInterface actionInterface, String actionString) {
    // ctx must be the context returned by load. Any other object throws ClassCastException.
    ExternalCommandPluginContext context = (ExternalCommandPluginContext) ctx;
    ExternalCommandRunner commandRunner =
        new ExternalCommandRunner(context.getWorkingDirName(), context.buildCommandPrefix());
    ConfigFileWriter configFileWriter =
        new ConfigFileWriter(
            commandRunner.getConfigFileName(),
            context.getPluginConfig(),
            actionInterface);
    try {
      configFileWriter.writeConfig();
    } catch (IOException e) {
      commandRunner.removeConfigFile();
      // A config write failure yields a failed status without running the command.
      return StatusBuilder.failedCombinedStatus(actionString, actionInterface, e);
    }
    return runDeploymentCommandAndGetStatus(commandRunner, actionString, actionInterface);
  }

  /**
   * runs the action and builds the status from the exit code and the status file
   *
   * @param commandRunner interacting with external command
   * @param actionString used for diagnostics on the actionString with deployment status
   * @param actionInterface used for diagnostics on deployment
   * @return a combination of the errored exit status and what the getStatus call found
   */
  private BosunPEStatus runDeploymentCommandAndGetStatus(
      ExternalCommandRunner commandRunner,
      String actionString,
      BosunPluginActionInterface actionInterface) {
    BosunPEStatus combinedStatus;
    ActionStatus actionStatus;
    try {
      int exitCode = commandRunner.runCommand(actionString);
      combinedStatus =
          StatusBuilder.buildCombinedStatus(
              exitCode, actionInterface, actionString, commandRunner.getStatusFileName());
      // The action is errored if either the exit code is nonzero or the first deployment state is
      // ERRORED.
      if (exitCode != 0
          || combinedStatus.getFirstDeploymentState() == BosunDeploymentState.ERRORED) {
        actionStatus = ActionStatus.ERRORED;
      } else {
        actionStatus = ActionStatus.SUCCESS;
      }
    } catch  (Exception e) {
      combinedStatus = StatusBuilder.failedCombinedStatus(actionString, actionInterface, e);
      actionStatus = ActionStatus.ERRORED;
    } finally {
      commandRunner.cleanupFiles(commandRunner.getStatusFileName());
    }
    // Deployment actions save the config with true, matching plugin start and stop.
    commandRunner.saveConfig(actionString, actionStatus, true);
    // Command output is appended only on error, stderr before stdout, so success messages stay
    // short.
    if (actionStatus == ActionStatus.ERRORED) {
      combinedStatus.appendMessage(commandRunner.getStderrContent());
      combinedStatus.appendMessage(commandRunner.getStdoutContent());
    }
    return combinedStatus;
  }

}
