package com.dorralin.mlops.bosun.core.plugin.externalCommand;

import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.plugin.externalCommand.exceptions.ExternalCommandRunnerException;
import com.dorralin.mlops.bosun.core.plugin.externalCommand.exceptions.ExternalCommandSetupException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the context that is 'created' for each external command plugin: the plugin itself will be invoked
 * via a forked process and the related status is interpreted by the plugin itself.
 */
public class ExternalCommandPluginContext {
  private static final Logger logger =
      LoggerFactory.getLogger(ExternalCommandPluginContext.class);

  // PE config key holding the external command to run
  public static final String PLUGIN_CONFIG_COMMAND_KEY = "command";
  // environment variable accepted as an alternative to the 'command' config entry
  private static final String PLUGIN_CONFIG_COMMAND_ENV_KEY = "MLOPS_BOSUN_PLUGIN_EXTERNAL_COMMAND";
  public static final String PLUGIN_START_ACTION_STRING = "plugin_start";
  // root directory under which the working directory is created
  public static final String PLUGIN_WORKING_DIR_PREFIX = "/tmp";
  // PE config key holding the DorraLin API token; removed from the config once read
  public static final String PE_CONFIG_DORRALIN_API_TOKEN_KEY = "MLOPS_BOSUN_MONITORING_TOKEN";
  // environment variable used to pass the API token to the external command
  public static final String ENV_TOKEN_KEY = "MLOPS_API_TOKEN";
  private Map<String, Object> pluginConfig;
  private String apiToken;
  private String workingDirName;
  private File workingDir;

  // Builds the command prefix, passing the API token through env when one is configured.
  public String buildCommandPrefix() {
    StringJoiner commandJoiner = new StringJoiner(" ");
    // Without a token, the prefix is just the configured command, e.g. "run.sh". With token a'b,
    // it becomes: env MLOPS_API_TOKEN='a'\''b' run.sh
    if (this.apiToken != null) {
      commandJoiner.add("env");
      commandJoiner.add(ENV_TOKEN_KEY + "=" + singleQuote(this.apiToken));
    }
    // The command comes from the "command" config entry, or else from the environment variable.
    commandJoiner.add((String) pluginConfig.get(PLUGIN_CONFIG_COMMAND_KEY));
    return commandJoiner.toString();
  }

  // Wraps a value in single quotes for the shell, closing and reopening the quotes around any
  // single quote the value contains.
  private static String singleQuote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  public ExternalCommandPluginContext(Map<String, Object> pluginConfig) throws Exception {
    String command = System.getenv(PLUGIN_CONFIG_COMMAND_ENV_KEY);
    // Construction fails only when the config has no "command" key and the environment variable is
    // unset or empty.
    if (!pluginConfig.containsKey(PLUGIN_CONFIG_COMMAND_KEY)
        && (command == null || command.isEmpty())) {
      String error = "Missing '" + PLUGIN_CONFIG_COMMAND_KEY + "' in PE configuration";
      logger.error(error);
      throw new ExternalCommandSetupException(error);
    }
    // A copy is kept, so removing the token below leaves the caller's map (e.g. the shared
    // defaultPlugin config) untouched.
    this.pluginConfig = new HashMap<>(pluginConfig);
    this.pluginConfig.putIfAbsent(PLUGIN_CONFIG_COMMAND_KEY, command);
    if (this.pluginConfig.containsKey(PE_CONFIG_DORRALIN_API_TOKEN_KEY)) {
      // A non-String token throws ClassCastException. load catches it and returns null.
      this.apiToken = (String) this.pluginConfig.get(PE_CONFIG_DORRALIN_API_TOKEN_KEY);
      // Once removed, config files written from this map no longer carry the token; it reaches the
      // command only through the environment prefix.
      this.pluginConfig.remove(PE_CONFIG_DORRALIN_API_TOKEN_KEY);
    } else {
      this.apiToken = null;
    }
    // create a temporary working directory
    this.workingDirName =
        Paths.get(
                PLUGIN_WORKING_DIR_PREFIX,
                "bosun_external_command_" + UUID.randomUUID().toString())
            .toString();
    this.workingDir = new File(workingDirName);

    if (!this.workingDir.exists()) {
      boolean workingDirCreated = workingDir.mkdirs();
      if (!workingDirCreated) {
        String error = "Failed to create working directory: '" + this.workingDirName + "'";
        logger.error(error);
        throw new ExternalCommandSetupException(error);
      }
      logger.info("Created working directory: '" + this.workingDirName + "'");
    }

    logger.info("Creating External Command Plugin Context");
    logger.info("Plugin Configuration: ");
    logger.info("Command Prefix: " + this.pluginConfig.get(PLUGIN_CONFIG_COMMAND_KEY));

    ExternalCommandRunner commandRunner =
        new ExternalCommandRunner(this.workingDirName, this.buildCommandPrefix());
    ConfigFileWriter configFileWriter =
        new ConfigFileWriter(
            commandRunner.getConfigFileName(),
            this.pluginConfig,
            null); // for start we use the default config
    try {
      configFileWriter.writeConfig();
    } catch (IOException e) {
      commandRunner.removeConfigFile();
      String error = "Failed to initialize prediction environment: " + e.getMessage();
      logger.error(error);
      throw new ExternalCommandSetupException(error);
    }

    logger.info("Initializing plugin context");
    Map<String, Object> status;
    try {
      // plugin_start runs during construction, so a context exists only after the external command
      // reports OK.
      commandRunner.runCommand(PLUGIN_START_ACTION_STRING);
    } catch (Exception e) {
      String error = "Could not initialize the plugin, failed to execute command: " + e.getMessage();
      logger.error(error);
      commandRunner.saveErroredConfig(ExternalCommandPluginContext.PLUGIN_START_ACTION_STRING);
      // Command stdout and stderr travel with the exception so that load's log line has the
      // command's output.
      throw new ExternalCommandRunnerException(error, commandRunner.getStdoutContent(), commandRunner.getStderrContent());
    }
    status = StatusBuilder.readStatusOfCommand(commandRunner.getStatusFileName());
    commandRunner.removeStatusFile();

    BosunHealth health = BosunHealth.fromString((String) status.get("status"));
    if (health != BosunHealth.OK) {
      // A missing "msg" yields empty text in the error.
      String error = "Could not initialize the plugin context, status: " + status.getOrDefault("msg","");
      commandRunner.saveErroredConfig(ExternalCommandPluginContext.PLUGIN_START_ACTION_STRING);
      logger.error(error);
      throw new ExternalCommandRunnerException(error, commandRunner.getStdoutContent(), commandRunner.getStderrContent());
    }
    commandRunner.saveSuccessfulConfig(ExternalCommandPluginContext.PLUGIN_START_ACTION_STRING, true);
    logger.info("Plugin context initialized successfully");
  }

  public Map<String, Object> getPluginConfig() {
    return this.pluginConfig;
  }

  public String getWorkingDirName() {
    return this.workingDirName;
  }


}
