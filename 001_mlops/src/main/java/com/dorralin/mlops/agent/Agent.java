/*
 * Turns either command-line arguments or a JSON string into a configuration, then runs a
 * monitoring runner or hands a management configuration to Bosun. parseCmdLine registers every
 * option in one shared set and, depending on --manage, passes it to one of two parsers; each
 * parser loads a YAML file and then applies command-line overrides on top of it. runInternal
 * builds the MLOps client and an AgentRunner, may start the status server, checks that the service
 * is reachable unless dry-run is set, and then runs once or as a service. The agentRunner and
 * gotException fields are shared with stop, isActive and the stats getters, which read the runner
 * that runInternal built.
 */
package com.dorralin.mlops.agent;

import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.agent.config.channels.GsonBuilder;
import com.dorralin.mlops.agent.config.channels.YamlBuilder;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.agent.server.AgentServerThread;
import com.dorralin.mlops.bosun.core.Bosun;
import com.dorralin.mlops.bosun.core.config.BosunConfig;
import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;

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
     * Count saved by stop just before it shuts the runner down; getNumRecordsProcessed returns it
     * only while no runner exists.
     */
    private int numRecordsProcessed = 0;

    // Agent options
    private static final String CONFIG = "config";
    private static final String DRYRUN = "dry-run";
    private static final String MLOPSURL = "mlops-url";
    private static final String APITOKEN = "api-token";
    private static final String DEPLOYMENT_ID = "deployment-id";
    private static final String MODEL_ID = "model-id";
    /**
     * Absolute classpath resource name, resolved from the classpath root, used only by the
     * monitoring parser when --config is absent.
     */
    private static final String DEFAULT_CONFIG = "/default.agent.conf.yaml";

    // Agent mode options
    private static final String MONITOR = "monitor";
    /**
     * Presence of this flag switches parsing to the management (Bosun) path instead of the
     * monitoring path.
     */
    private static final String MANAGE = "manage";

    // Spooler options
    private static final String SPOOLER = "spool-dir";

    // Common options
    private static final String SERVER_PORT = "server-port";

    // agent reference - for stopping, stats etc.
    private AgentRunner agentRunner;

    /**
     * Stays null until a run fails; runInternal stores the failure message here and runCmd prints
     * it to stdout.
     */
    private String gotException = null;

    /**
     * Returns null for --help or --version, a BosunConfig when --manage is given, and an
     * AgentConfig otherwise, so the caller dispatches with instanceof. A ParseException prints the
     * full usage and is rethrown as DRAgentException.
     */
    private Object parseCmdLine(String[] args) throws DRAgentException {
        Options options = new Options();

        // Every option here is long-only except help, which also has the short form -h.
        Option yamlFileOption =
                Option.builder()
                        .longOpt(CONFIG)
                        .hasArg(true)
                        .required(false)
                        .desc("An agent configuration yaml file")
                        .build();
        options.addOption(yamlFileOption);

        // Filesystem spooler options
        Option spoolerOption =
                Option.builder()
                        .longOpt(SPOOLER)
                        .hasArg(true)
                        .required(false)
                        .desc("Path to the spool directory (only for filesystem spooler)")
                        .build();
        options.addOption(spoolerOption);

        // Monitoring agent options
        Option monitoringAgent =
                Option.builder()
                        .longOpt(MONITOR)
                        .hasArg(false)
                        .required(false)
                        .desc("Monitor external deployments")
                        .build();
        options.addOption(monitoringAgent);

        // Management agent options
        Option bosunAgent =
                Option.builder()
                        .longOpt(MANAGE)
                        .hasArg(false)
                        .required(false)
                        .desc("Manage (launch, stop) external deployments")
                        .build();
        options.addOption(bosunAgent);

        // MLOps Config options
        Option mlopsURLOption =
                Option.builder()
                        .longOpt(MLOPSURL)
                        .hasArg(true)
                        .required(false)
                        .desc("URL to the DorraLin MLOps service, overrides the default `mlopsURL` in conf.yaml")
                        .build();
        options.addOption(mlopsURLOption);

        Option apiTokenOption =
                Option.builder()
                        .longOpt(APITOKEN)
                        .hasArg(true)
                        .required(false)
                        .desc("DorraLin API token, overrides the default `apiToken` in conf.yaml")
                        .build();
        options.addOption(apiTokenOption);

        // A flag with no argument: its presence can only set dryRun to true, never turn it off.
        Option dryRunOption =
                Option.builder()
                        .longOpt(DRYRUN)
                        .hasArg(false)
                        .required(false)
                        .desc("If true, does not connect to DorraLin MLOps. Overrides default `dryRun` in"
                                + " conf.yaml")
                        .build();
        options.addOption(dryRunOption);

        Option deploymentIDOption =
                Option.builder()
                        .longOpt(DEPLOYMENT_ID)
                        .hasArg(true)
                        .required(false)
                        .desc("DorraLin Deployment-ID, override the default `MLOPS_DEPLOYMENT_ID` provided in "
                                + "spooler channel")
                        .build();
        options.addOption(deploymentIDOption);

        Option modelIDOption =
                Option.builder()
                        .longOpt(MODEL_ID)
                        .hasArg(true)
                        .required(false)
                        .desc("DorraLin model-ID, override the default `MLOPS_MODEL_ID` provided in "
                                + "spooler channel")
                        .build();
        options.addOption(modelIDOption);

        // The value is parsed as an integer later, and supplying it also turns server mode on.
        Option serverPortOption =
                Option.builder()
                        .longOpt(SERVER_PORT)
                        .hasArg(true)
                        .required(false)
                        .desc("Enables an HTTP server on the provided port to be used for monitoring the health "
                                + "of the agent")
                        .build();
        options.addOption(serverPortOption);

        Option helpOption =
                Option.builder("h")
                        .longOpt("help")
                        .desc("prints this message")
                        .build();
        options.addOption(helpOption);

        Option versionOption =
                Option.builder()
                        .longOpt("version")
                        .desc("prints the agent version")
                        .build();
        options.addOption(versionOption);

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();

        // DefaultParser rejects unknown options and value options given without an argument, and
        // these land in the ParseException handler.
        try {
            // parse the command line arguments
            final CommandLine cmd = parser.parse(options, args);
            // Help is checked before version, so when both are given only the help text is
            // printed; returning null makes runCmd exit with 0 without running anything.
            if (cmd.hasOption("help")) {
                formatter.printHelp("DorraLin Agent", options);
                return null;
            } else if (cmd.hasOption("version")) {
                System.out.println(Constants.getVersion());
                return null;
            }

            // Management mode is selected with --manage, otherwise run as monitoring agent
            if (cmd.hasOption(MANAGE)) {
                return parseManagementAgentOptions(cmd, options);
            } else {
                return parseMonitoringAgentOptions(cmd, options);
            }
        } catch (ParseException e) {
            logger.error("Config Parse Error: " + e.getMessage());
            formatter.printHelp("DorraLin Agent", options);
            throw new DRAgentException(e.getMessage());
        }
    }

    /**
     * Builds the monitoring config in a fixed order: find the YAML file (explicit path or bundled
     * default), parse it, then apply each command-line override so that command-line values win. A
     * value option given as an empty string aborts with DRAgentException instead of keeping the
     * file's value.
     */
    private static AgentConfig parseMonitoringAgentOptions(CommandLine cmd, Options options)
            throws DRAgentException {
        File yamlConfigFile = null;
        HelpFormatter formatter = new HelpFormatter();
        try {
            if (cmd.hasOption(CONFIG)) {
                final String yamlConfigPath = cmd.getOptionValue(CONFIG);
                if (yamlConfigPath == null || yamlConfigPath.isEmpty()) {
                    throw new DRAgentException("No agent configuration file provided.");
                }
                yamlConfigFile = new File(yamlConfigPath);
            } else {
                // Config option is not supplied, try to find the default conf file from the resource directory.
                URL resource = Agent.class.getResource(DEFAULT_CONFIG);
                // Without --config there is no fallback beyond the bundled resource; if it is
                // absent from the classpath, parsing fails.
                if (resource == null) {
                    throw new DRAgentException(
                            "Unable to find default config file " + DEFAULT_CONFIG);
                }

                // Copy the default config file to a temp file.
                File tmpFile = File.createTempFile("mlops-", "-agent-config.yaml");
                // The resource is copied to a real temporary file so that YamlBuilder, which takes
                // a File, can read it even when the resource sits inside a jar. The copy is
                // removed when the JVM exits.
                tmpFile.deleteOnExit();
                Resources.asByteSource(resource).copyTo(Files.asByteSink(tmpFile));
                yamlConfigFile = tmpFile;
            }

            // This applies to both branches, but it can only fail for a user-supplied path,
            // because the temporary copy was just created.
            if (!yamlConfigFile.exists()) {
                throw new DRAgentException("Agent configuration file doesn't exist: " + yamlConfigFile);
            }

            // The YAML is parsed before any override is applied; reordering this would let the
            // file overwrite command-line values.
            AgentConfig agentConfig = new YamlBuilder(yamlConfigFile).build();

            // Update the agent configuration from command line options
            if (cmd.hasOption(MLOPSURL)) {
                final String tmlopsURLOption = cmd.getOptionValue(MLOPSURL);
                if (tmlopsURLOption == null || tmlopsURLOption.isEmpty()) {
                    throw new DRAgentException("ERR: Invalid mlops-url: " + tmlopsURLOption + " using default");
                } else {
                    logger.debug("mlops-url: " + agentConfig.getMlopsUrl() + " => " + tmlopsURLOption);
                    agentConfig.updateRunOnceMlopsURL(tmlopsURLOption);
                }
            }

            if (cmd.hasOption(APITOKEN)) {
                final String tapiTokenOption = cmd.getOptionValue(APITOKEN);
                if (tapiTokenOption == null || tapiTokenOption.isEmpty()) {
                    throw new DRAgentException("ERR: Invalid api-token: " + tapiTokenOption + " using default");
                } else {
                    logger.debug("api-token: overridden from command line");
                    agentConfig.updateRunOnceApiToken(tapiTokenOption);
                }
            }

            if (cmd.hasOption(DRYRUN)) {
                logger.debug("Setting dry-run to true. No data will be sent to DorraLin MLOps.");
                agentConfig.setDryRun(true);
            }

            if (cmd.hasOption(DEPLOYMENT_ID)) {
                final String tdeploymentIDOption = cmd.getOptionValue(DEPLOYMENT_ID);
                if (tdeploymentIDOption == null || tdeploymentIDOption.isEmpty()) {
                    throw new DRAgentException("ERR: Invalid deploymentID: " + tdeploymentIDOption + " using default");
                } else {
                    agentConfig.updateRunOnceDeploymentID(tdeploymentIDOption);
                }
            }

            if (cmd.hasOption(MODEL_ID)) {
                final String tmodelIDOption = cmd.getOptionValue(MODEL_ID);
                if (tmodelIDOption == null || tmodelIDOption.isEmpty()) {
                    throw new DRAgentException("ERR: Invalid modelID: " + tmodelIDOption + " using default");
                } else {
                    logger.debug("model-id: " + agentConfig.getModelID() + " => " + tmodelIDOption);
                    agentConfig.updateRunOnceModelID(tmodelIDOption);
                }
            }

            if (cmd.hasOption(SPOOLER)) {
                String fsSpoolDirectory = cmd.getOptionValue(SPOOLER);
                // Verify value exists
                if (fsSpoolDirectory == null || fsSpoolDirectory.isEmpty()) {
                    throw new DRAgentException("ERR: Invalid spool directory: " + fsSpoolDirectory);
                } else {
                    logger.debug("Updating filesystem spooler directory => " + fsSpoolDirectory);
                    agentConfig.updateFsSpoolerDirectory(fsSpoolDirectory);
                }
            }

            // For example, --server-port 8080 sets port 8080 and enables server mode, while "80a"
            // raises NumberFormatException and becomes DRAgentException. Only parseability is
            // checked, so values such as 0 or 70000 pass.
            if (cmd.hasOption(SERVER_PORT)) {
                final String tserverPortOption = cmd.getOptionValue(SERVER_PORT);
                try {
                    int serverPort = Integer.parseInt(tserverPortOption);
                    logger.debug("server-port: " + agentConfig.getServerPort() + " => " + tserverPortOption);
                    agentConfig.setServerPort(serverPort);
                    agentConfig.setServerMode(true);
                } catch (NumberFormatException e) {
                    throw new DRAgentException("ERR: Invalid server-port: " + tserverPortOption + ", using default");
                }
            }

            return agentConfig;

        } catch (DRCommonException | IOException e) {
            logger.error("Monitoring Agent error: " + e.getMessage());
            formatter.printHelp("DorraLin Monitoring Agent", options);
            throw new DRAgentException(e.getMessage());
        }
    }

    /**
     * Unlike monitoring mode, management mode has no bundled default: --config is mandatory and is
     * read through BosunConfig. Only the API token and server port can be overridden from the
     * command line.
     */
    private static BosunConfig parseManagementAgentOptions(CommandLine cmd, Options options)
            throws DRAgentException {
        String yamlConfigPath = null;
        HelpFormatter formatter = new HelpFormatter();

        Options managementOptions = new Options();
        // Add supported options
        for (Option option : options.getOptions()) {
            // Every registered option has a long name, so getLongOpt is non-null here. The help
            // shown on error lists only manage, config and api-token, even though server-port is
            // also applied below.
            if (option.getLongOpt().equals(MANAGE)
                    || option.getLongOpt().equals(CONFIG)
                    || option.getLongOpt().equals(APITOKEN)) {
                managementOptions.addOption(option);
            }
        }

        try {
            if (cmd.hasOption(CONFIG)) {
                yamlConfigPath = cmd.getOptionValue(CONFIG);
            }
            if (yamlConfigPath == null || yamlConfigPath.isEmpty()) {
                throw new DRAgentException("No bosun configuration file provided.");
            }

            BosunConfig bosunConfig = BosunConfig.readBosunConfigFromFile(yamlConfigPath);
            if (cmd.hasOption(APITOKEN)) {
                final String tapiTokenOption = cmd.getOptionValue(APITOKEN);
                if (tapiTokenOption == null || tapiTokenOption.isEmpty()) {
                    throw new DRAgentException("ERR: Invalid api-token: " + tapiTokenOption + " using default");
                } else {
                    logger.debug("api-token: overridden from command line");
                    bosunConfig.setApiToken(tapiTokenOption);
                }
            }

            // Works the same way as the monitoring branch: the value must parse as an integer, and
            // supplying it enables server mode.
            if (cmd.hasOption(SERVER_PORT)) {
                final String tserverPortOption = cmd.getOptionValue(SERVER_PORT);
                try {
                    int serverPort = Integer.parseInt(tserverPortOption);
                    logger.debug("server-port: " + bosunConfig.getServerPort() + " => " + tserverPortOption);
                    bosunConfig.setServerPort(serverPort);
                    bosunConfig.setServerMode(true);
                } catch (NumberFormatException e) {
                    throw new DRAgentException("ERR: Invalid server-port: " + tserverPortOption + ", using default");
                }
            }

            return bosunConfig;
        } catch (Exception e) {
            logger.error("Management Agent error: " + e.getMessage());
            formatter.printHelp("DorraLin Management Agent", managementOptions);
            throw new DRAgentException(e.getMessage());
        }
    }

    /**
     * Reads the stats of the runner that runInternal built; before that, agentRunner is null.
     */
    public String getRunnerJsonStats() {
        return agentRunner.agentStats.toJson();
    }

    /**
     * Does nothing unless a runner exists and is running. The count is saved before shutdown so
     * that it is read while the runner is still live.
     */
    public void stop() {
        if (isActive()) {
            numRecordsProcessed = agentRunner.getNumRecordsProcessed();
            agentRunner.shutdown();
        }
    }

    public int getNumRecordsProcessed() {
        if (agentRunner == null) {
            return numRecordsProcessed;
        }
        return agentRunner.getNumRecordsProcessed();
    }
    /**
     * Returns false until runInternal has built a runner, and false again once the runner stops
     * running.
     */
    public boolean isActive() {
        if (agentRunner == null) return false;
        else return agentRunner.isRunning();
    }

    public String gotException() {
        return gotException;
    }

    /**
     * Reports failures through gotException and returns instead of throwing. If the reachability
     * check fails, it only logs and returns, leaving gotException null.
     */
    private void runInternal(AgentConfig agentConfig) {
        logger.info("Agent version: " + Constants.getVersion());
        agentConfig.print();
        AgentMLOpsClient agentMLOpsClient;
        try {
            // The client must exist before the runner because the builder takes it; if it fails,
            // agentRunner stays null and the stats getters have no runner.
            agentMLOpsClient = AgentRunner.buildMLOpsClient(agentConfig);
        } catch (DRCommonException e) {
            String errorMsg =
                    "Error initializing MLOps connection: "
                            + e.getMessage()
                            + "\nCheck values of 'mlopsUrl', 'apiToken' and 'verifySSL' in the agent configuration file\nor"
                            + " 'MLOPS_SERVICE_URL', 'MLOPS_API_TOKEN', and 'MLOPS_AGENT_VERIFY_SSL'"
                            + " environment variables";
            gotException = errorMsg;
            logger.error(errorMsg);
            return;
        }

        // Now build the agentRunner object.
        agentRunner =
                new AgentRunner.Builder()
                        .setThreadPoolSize(agentConfig.getAgentThreadPoolSize())
                        .setMaxRecords(agentConfig.getAgentMaxRecordsTask())
                        .setAgentMLOpsClient(agentMLOpsClient)
                        .setStatPath(agentConfig.getStatsPath())
                        .setAgentConfig(agentConfig)
                        .build();

        // Server mode comes from the config file or from --server-port; the status server then
        // serves this agent's config, channels and stats.
        if (agentConfig.getServerMode()) {
            // The status server is started before the reachability check, so it is already running
            // even when the agent returns early below.
            AgentServerThread.getInstance().setAgentConfig(agentConfig).setAgentRunner(agentRunner).start();
        }

        // Dry-run skips the reachability check, because no data is sent to the service in that
        // mode.
        if (!agentConfig.getDryRun() && !agentRunner.testMLOpsServiceIsUp()) {
            logger.error(
                    "Agent cannot reach DorraLin server at: '" + agentConfig.getMlopsUrl() + "'");
            return;
        }

        logger.info(
                "DorraLin server at '"
                        + agentConfig.getMlopsUrl()
                        + "' is reachable.");
        logger.info("DorraLin Monitoring Agent will process at the most " + agentConfig.getAgentMaxRecordsTask()
                + " records per poll cycle");
        try {
            // Channels are loaded before either run mode. In service mode a shutdown hook is
            // registered so that JVM termination also shuts the runner down.
            agentRunner.loadChannelConfig(agentConfig.getChannelConfigs());
            if (agentConfig.getRunOnce()) {
                agentRunner.runOnce();
            } else {
                // Added a shutdown hook
                Runtime.getRuntime().addShutdownHook(new Thread(agentRunner::shutdown));
                // Run the agent as a service
                agentRunner.runService();
            }
        } catch (Exception e) {
            String errorMsg = String.format("Error during agent execution - %s", e.getMessage());
            logger.error(errorMsg);
            gotException = errorMsg;
            // After a failure while loading channels or running, the runner is shut down
            // explicitly.
            agentRunner.shutdown();
        }
    }

    /**
     * Entry used by AgentEntryPoint.startAgent. A JSON configuration error is only logged:
     * gotException is left unset and the runner is never built.
     */
    public void run(String agentJsonConfig) {
        // Read the agent configuration from the provided json string
        AgentConfig config = null;
        try {
            config = new GsonBuilder(agentJsonConfig).build();
        } catch (DRCommonException e) {
            String errorMsg = String.format("Error during agent configuration - %s", e.getMessage());
            logger.error(errorMsg);
            return;
        }
        runInternal(config);
    }

    /**
     * Exit codes: -1 only when argument parsing fails, and 0 otherwise, including help, version
     * and runtime failures, whose message is printed to stdout instead.
     */
    public int runCmd(String[] args) {
        // Read the agent command line arguments from the provided parameters
        Object config = null;
        try {
            config = parseCmdLine(args);
        } catch (DRAgentException e) {
            return -1;
        }
        if (config == null) {
            // --help or --version
            return 0;
        }
        if (config instanceof AgentConfig) {
            runInternal((AgentConfig) config);
        } else if (config instanceof BosunConfig) {
            BosunConfig bosunConfig = (BosunConfig) config;
            // In management mode the status server is given the BosunConfig instead of an agent
            // config and runner.
            if (bosunConfig.getServerMode()) {
                AgentServerThread.getInstance().setBosunConfig(bosunConfig).start();
            }
            // Bosun runs on the calling thread. Failures it raises are not recorded in
            // gotException.
            Bosun.run(bosunConfig);
        }
        if (gotException != null) {
            System.out.println(gotException);
        }

        return 0;
    }

    /**
     * The process exits with the code from runCmd, so -1 signals a command-line parsing failure.
     */
    public static void main(String[] args) {
        Agent agent = new Agent();
        int returnCode = agent.runCmd(args);
        System.exit(returnCode);
    }
}
