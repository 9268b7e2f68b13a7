/*
 * Starts the monitoring agent. It reads a required YAML configuration file, applies optional
 * command-line overrides to it, then builds the client and runner and either drains the channels
 * once or runs as a service. parseCmdLine either returns a filled AgentConfig or ends the process,
 * so main only continues with a parsed config. Main checks that the MLOps server answers before it
 * loads any channel. It exits with status 1 on that failure or on any exception. In service mode a
 * shutdown hook stops the runner when the JVM exits.
 */
package com.dorralin.mlops.agent;

import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.agent.config.channels.ChannelConfig;
import com.dorralin.mlops.agent.config.channels.FileSpoolerChannelConfig;
import com.dorralin.mlops.agent.config.channels.YamlBuilder;
import com.dorralin.mlops.agent.exceptions.DRAgentException;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Agent {

  private static final Logger logger = LoggerFactory.getLogger(Agent.class);

  /**
   * Long option names; each constant both declares its option and looks up its value, so the two
   * always match.
   */
  private static final String CONFIG = "config";
  private static final String SPOOLER = "spool-dir";
  private static final String LOGPATH = "log-path";
  private static final String MLOPSURL = "mlops-url";
  private static final String APITOKEN = "api-token";
  private static final String DEPLOYMENT_ID = "deployment-id";
  private static final String MODEL_ID = "model-id";

  /**
   * Declares the options, parses args and layers each override onto the config loaded from the
   * YAML file. Any parse or validation error prints the message and usage, then exits with status
   * 1. In practice callers never see the null return, and help exits with status 0.
   */
  private static AgentConfig parseCmdLine(String[] args) {
    Options options = new Options();

    // Only --config is required. Every other option is an override applied after the YAML is
    // loaded, so the file's values act as defaults.
    Option yamlFileOption = Option.builder().longOpt(CONFIG)
        .hasArg(true)
        .required(true)
        .desc("An agent configuration yaml file")
        .build();
    options.addOption(yamlFileOption);

    final Option spoolerOption = Option.builder().longOpt(SPOOLER).hasArg(true)
        .required(false)
        .desc("Path to the Deployment DIRECTORY (option: 'run-agent-once' only)")
        .build();
    options.addOption(spoolerOption);

    final Option logPathOption = Option.builder().longOpt(LOGPATH).hasArg(true)
        .required(false)
        .desc("override default `logPath` in conf.yaml")
        .build();
    options.addOption(logPathOption);

    final Option mlopsURLOption = Option.builder().longOpt(MLOPSURL).hasArg(true)
        .required(false)
        .desc("URL to the DorraLin MLOps service, overrides the default `mlopsURL` in conf.yaml")
        .build();
    options.addOption(mlopsURLOption);

    final Option apiTokenOption = Option.builder().longOpt(APITOKEN).hasArg(true)
        .required(false)
        .desc("DorraLin API token, overrides the default `apiToken` in conf.yaml")
        .build();
    options.addOption(apiTokenOption);

    final Option deploymentIDOption = Option.builder().longOpt(DEPLOYMENT_ID).hasArg(true)
        .required(false)
        .desc("DorraLin Deployment-ID, override the default `MLOPS_DEPLOYMENT_ID` "
            + "provided in spooler channel")
        .build();
    options.addOption(deploymentIDOption);

    final Option modelIDOption = Option.builder().longOpt(MODEL_ID).hasArg(true)
        .required(false)
        .desc("DorraLin model-ID, override the default `MLOPS_MODEL_ID` provided in spooler "
            + "channel")
        .build();
    options.addOption(modelIDOption);


    final Option helpOption = Option.builder("h").longOpt("help")
        .desc("prints this message").build();
    options.addOption(helpOption);

    CommandLineParser parser = new DefaultParser();
    HelpFormatter formatter = new HelpFormatter();
    try {
      CommandLine cmd = parser.parse(options, args);

      // Once parsing succeeds, help wins over every other option: usage is printed and the process
      // exits 0 before the config file is read.
      if (cmd.hasOption("help")) {
        formatter.printHelp("DorraLin Agent", options);
        Runtime.getRuntime().exit(0);
      }
      if (!cmd.hasOption(CONFIG)) {
        throw new DRAgentException(String.format("%s parameter not provided", CONFIG));
      }

      String yamlConfigPath = cmd.getOptionValue(CONFIG);
      // The file must exist on disk. An empty value or a missing file stops startup instead of
      // falling back to a default.
      if (yamlConfigPath == null || yamlConfigPath.isEmpty()
          || !new File(yamlConfigPath).exists()) {
        throw new DRAgentException("Invalid agent configuration file: " + yamlConfigPath);
      }

      // The overrides below change this object in place, and each touches its own setting, so
      // their relative order does not matter.
      AgentConfig agentConfig = new YamlBuilder(yamlConfigPath).build();

      // extract optional params from CLI
      if (cmd.hasOption(LOGPATH)) {
        String tlogPathOption = cmd.getOptionValue(LOGPATH);
        // A log path given on the command line must already exist. When it does not, the exception
        // reaches the catch below and the process exits 1.
        if (tlogPathOption == null || tlogPathOption.isEmpty()
            || !new File(tlogPathOption).exists()) {
          throw new DRAgentException(
              "ERR: Invalid log file path: " + tlogPathOption + " using default");
        }
        logger.debug("log-path: " + agentConfig.getLogPath() + " => " + tlogPathOption);
        agentConfig.setLogPath(tlogPathOption);
      }

      if (cmd.hasOption(SPOOLER)) {
        String tspoolerOption = cmd.getOptionValue(SPOOLER);
        if (tspoolerOption == null || tspoolerOption.isEmpty()
            || !new File(tspoolerOption).exists()) {
          throw new DRAgentException("Invalid deployment directory path: " + tspoolerOption);
        }
        // The spool override needs exactly one run-once file-spooler channel. With zero or several
        // there is no single target, so startup fails.
        List<ChannelConfig> tchannelConfig = agentConfig.getRunOnceFsspoolChannelConfig();
        if (tchannelConfig.size() != 1) {
          throw new DRAgentException("Invalid deployment directory configuration found");
        }
        // The cast expects the run-once channel list to hold file-spooler configs. The path is set
        // on that object and the list is written back to the config.
        final FileSpoolerChannelConfig fileConfig = (FileSpoolerChannelConfig) tchannelConfig
            .get(0);
        logger.debug(
            "spool-path:" + fileConfig.getSpoolDirectoryPath() + " => " + tspoolerOption);
        fileConfig.setSpoolDirectoryPath(tspoolerOption);
        agentConfig.updateRunOnceFsspoolChannelConfig(tchannelConfig);
      }

      if (cmd.hasOption(MLOPSURL)) {
        String tmlopsURLOption = cmd.getOptionValue(MLOPSURL);
        // Only null or empty is rejected here; the form of the URL is not checked.
        if (tmlopsURLOption == null || tmlopsURLOption.isEmpty()) {
          throw new DRAgentException("ERR: Invalid mlops-url: " + tmlopsURLOption + " using "
              + "default");
        }
        logger.debug("mlops-url: " + agentConfig.getMlopsURL() + " => " + tmlopsURLOption);
        agentConfig.updateRunOnceMlopsURL(tmlopsURLOption);
      }

      if (cmd.hasOption(APITOKEN)) {
        String tapiTokenOption = cmd.getOptionValue(APITOKEN);
        if (tapiTokenOption == null || tapiTokenOption.isEmpty()) {
          throw new DRAgentException("ERR: Invalid api-token: " + tapiTokenOption + " using "
              + "default");
        }
        // The token value itself is never logged, while the other overrides log their old and new
        // values.
        logger.debug("api-token: overridden from command line");
        agentConfig.updateRunOnceApiToken(tapiTokenOption);
      }

      if (cmd.hasOption(DEPLOYMENT_ID)) {
        String tdeploymentIDOption = cmd.getOptionValue(DEPLOYMENT_ID);
        if (tdeploymentIDOption == null || tdeploymentIDOption.isEmpty()) {
          throw new DRAgentException("ERR: Invalid deploymentID: " + tdeploymentIDOption + " "
              + "using default");
        }
        agentConfig.updateRunOnceDeploymentID(tdeploymentIDOption);
      }

      if (cmd.hasOption(MODEL_ID)) {
        String tmodelIDOption = cmd.getOptionValue(MODEL_ID);
        if (tmodelIDOption == null || tmodelIDOption.isEmpty()) {
          throw new DRAgentException("ERR: Invalid deploymentID: " + tmodelIDOption + " using "
              + "default");
        }
        logger.debug("deployment-id: " + agentConfig.getModelID() + " => " + tmodelIDOption);
        agentConfig.updateRunOnceModelID(tmodelIDOption);
      }

      return agentConfig;
    } catch (ParseException | DRAgentException e) {
      // The message is both logged and printed to stderr so it shows on the console, followed by
      // the usage text.
      logger.error("Agent error: " + e.getMessage());
      System.err.println("Agent error: " + e.getMessage());
      formatter.printHelp("DorraLin Agent", options);
      Runtime.getRuntime().exit(1);
    }
    // never executed
    return null;
  }

  public static void main(String[] args) {
    try {
      AgentConfig agentConfig = parseCmdLine(args);
      MlocClient mlocClient = AgentRunner.buildMlocClient(agentConfig);

      // Setup service/one time execution
      AgentRunner agentRunner = new AgentRunner.Builder()
          .setThreadPoolSize(agentConfig.getAgentThreadPoolSize())
          .setMaxRecords(agentConfig.getAgentMaxRecordsTask())
          .setMlocClient(mlocClient)
          .setStatPath(agentConfig.getStatsPath())
          .build();

      // The reachability check runs before channels are loaded, so no channel is opened when the
      // server cannot be reached.
      if (!agentRunner.testMLOpsServiceIsUp()) {
        logger.error("Agent cannot reach DorraLin server at: '" + agentConfig.getMlopsURL() +
            "'");
        System.exit(1);
      }

      logger.info("DorraLin server at '" + agentConfig.getMlopsURL() + "' is reachable.");
      logger.info("DorraLin Monitoring Agent will process "
          + agentConfig.getAgentMaxRecordsTask() + " records at a time at most.");

      // Loading at least one channel sets the runner's running flag. Without a channel, runService
      // would return at once.
      agentRunner.loadChannelConfig(agentConfig.getChannelConfigs());

      // runOnce returns after every channel is drained. runService blocks until its running flag
      // is cleared.
      if (agentConfig.getRunOnce()) {
        agentRunner.runOnce();
      } else {
        // Graceful shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(agentRunner::shutdown));

        // The hook registered above calls shutdown from another thread on JVM exit. That clears
        // the volatile running flag, so this loop ends.
        agentRunner.runService();
      }
    } catch (Exception e) {
      // Any exception from setup or running ends the process with status 1 after logging only its
      // message.
      String errorMsg = String.format("Error during agent execution - %s", e.getMessage());
      logger.error(errorMsg);
      Runtime.getRuntime().exit(1);
    }
  }
}
