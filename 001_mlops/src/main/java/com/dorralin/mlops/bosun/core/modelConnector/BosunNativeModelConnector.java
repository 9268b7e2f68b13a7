/*
 * Fetches a model artifact by running an external connector command as a child process and reading
 * back the path it reports. init builds a fresh working directory and records the command, URL,
 * token and optional secrets file in static fields, so every instance shares them and getModel
 * depends on init having run first. getModel adds those settings to the model info, writes it as a
 * YAML config file, and runs the command with config, status and action arguments and the token in
 * the environment. It then checks the exit code and the status YAML. On success or failure it
 * saves the config through BosunConfigFileManager and logs the command.
 */
package com.dorralin.mlops.bosun.core.modelConnector;

import com.dorralin.mlops.bosun.core.BosunConfigFileManager;
import com.dorralin.mlops.bosun.core.BosunHealth;
import com.dorralin.mlops.bosun.core.ProcessWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class BosunNativeModelConnector implements BosunModelConnector {
    private final static Logger logger = LoggerFactory.getLogger(BosunNativeModelConnector.class);
    private final static String CONFIG_SCRATCH_DIR_KEY = "scratchDir";
    private final static String CONFIG_SECRETS_CONFIG_FILE_KEY = "secretsConfigFile";
    private final static String CONFIG_COMMAND_KEY = "command";
    /**
     * Public because this key is used twice: it is read from the init config and written back into
     * the connector info that getModel dumps to the config file.
     */
    public final static String CONFIG_DORRALIN_URL_KEY = "mlopsUrl";
    public final static String CONFIG_TOKEN_KEY = "token";
    /**
     * Name of the environment variable through which the child process receives the API token.
     */
    private final static String ENV_TOKEN_KEY = "MLOPS_API_TOKEN";

    /**
     * Keys read from the status YAML that the connector command writes.
     */
    private final static String STATUS_MODEL_ARTIFACT_KEY = "model_path";
    private final static String STATUS_HEALTH_KEY = "status";
    private final static String STATUS_MESSAGE_KEY = "msg";

    /**
     * Parent directory for the per-init working directory that holds config, status and
     * stdout/stderr files.
     */
    private final static String MODEL_CONNECTOR_WORKING_DIR_PREFIX = "/tmp";
    private static final String GET_MODEL_ACTION_STRING = "get_model";
    private final static String MODEL_CONNECTOR_COMMAND_ACTION_OPTION = "--action";
    private final static String MODEL_CONNECTOR_COMMAND_CONFIG_OPTION = "--config";
    private final static String MODEL_CONNECTOR_COMMAND_STATUS_OPTION = "--status";
    private final static String MODEL_CONNECTOR_STATUS_FILE_PREFIX = "status_";
    private final static String MODEL_CONNECTOR_CONFIG_FILE_PREFIX = "config_";
    private final static String STDIO_FILE_PREFIX = "command_";
    private final static String MODEL_CONNECTOR_FILE_SUFFIX = ".yaml";
    public final static String STDERR_FILE_SUFFIX = ".err";
    public final static String STDOUT_FILE_SUFFIX = ".out";

    private static File workingDir;
    private static String secretsConfigFile;
    private static String command;
    private static String dorralinURL;
    private static String apiToken;

    @Override
    public void init(Map<String, Object> config) throws Exception {
        // A random UUID in the directory name gives each init call its own directory, so repeated
        // calls never reuse or clash with an earlier one.
        String workingDirName = Paths.get(MODEL_CONNECTOR_WORKING_DIR_PREFIX,
                "bosun_model_connector_" + UUID.randomUUID().toString())
                .toString();
        workingDir = new File(workingDirName);
        if (!workingDir.exists()) {
            if (!workingDir.mkdirs()) {
                String error = "Failed to create working directory: '" + workingDirName + "'";
                logger.error(error);
                throw new Exception(error);
            }
        }

        logger.info("Using model connector working directory: '" + workingDirName + "'");

        // The secrets file is optional and may stay null; getModel still passes it into the
        // connector info.
        secretsConfigFile = (String) config.getOrDefault(CONFIG_SECRETS_CONFIG_FILE_KEY, null);

        // The working directory is already created before these required-key checks, so a failing
        // check leaves it in place.
        if (!config.containsKey(CONFIG_COMMAND_KEY)) {
            throw new Exception("Missing model connector command");
        }
        command = (String) config.get(CONFIG_COMMAND_KEY);
        logger.info("Model connector command: '" + command + "'");

        if (!config.containsKey(CONFIG_DORRALIN_URL_KEY)) {
            throw new Exception("Missing DorraLin URL configuration");
        }
        dorralinURL = (String) config.get(CONFIG_DORRALIN_URL_KEY);

        if (!config.containsKey(CONFIG_TOKEN_KEY)) {
            throw new Exception("Missing User API token");
        }
        apiToken = (String) config.get(CONFIG_TOKEN_KEY);
    }

    private static String buildFileName(String prefix, String suffix) {
        // Example: prefix "status_" and suffix ".yaml" give "status_<uuid>.yaml", unique for each
        // call.
        String uuid = UUID.randomUUID().toString();
        return prefix + uuid + suffix;
    }

    private static String prepareModelConfig(BosunModelInfo modelInfo) throws Exception {
        // The absolute working directory is used so the child process gets a full path whatever
        // its own working directory is.
        String configFileName = Paths.get(workingDir.getAbsolutePath(),
                buildFileName(MODEL_CONNECTOR_CONFIG_FILE_PREFIX, MODEL_CONNECTOR_FILE_SUFFIX)).toString();
        DumperOptions options = new DumperOptions();
        // Turning off line splitting keeps long string values on one line, and block style writes
        // nested maps as indented keys rather than inline braces.
        options.setSplitLines(false);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Yaml yaml = new Yaml(options);
        try {
            FileWriter writer = new FileWriter(configFileName);
            try {
                // Dumps only the connector info map, which getModel has already filled with URL,
                // scratch directory and secrets file.
                yaml.dump(modelInfo.getModelConnectorInfo(), writer);
                writer.flush();
            } finally {
                // The writer is closed in finally, so a failed dump still releases the file handle
                // before the IOException is logged and rethrown.
                writer.close();
            }
        } catch (IOException e) {
            logger.error("Failed to dump config structure to yaml file '" + configFileName + "' Error: " +e.getMessage());
            throw(e);
        }

        return configFileName;
    }

    /**
     * Builds one string: <command> --config <cfg> --status <status> --action get_model. The
     * connector receives the token through the environment (see getModel), not as an argument.
     */
    private static String buildActionCommand(String configFileName, String statusFileName, String action) {
        // The parts are joined by single spaces into one string, and the action argument is placed
        // last.
        StringJoiner commandJoiner = new StringJoiner(" ");
        commandJoiner.add(command);
        commandJoiner.add(MODEL_CONNECTOR_COMMAND_CONFIG_OPTION);
        commandJoiner.add(configFileName);
        commandJoiner.add(MODEL_CONNECTOR_COMMAND_STATUS_OPTION);
        commandJoiner.add(statusFileName);
        commandJoiner.add(MODEL_CONNECTOR_COMMAND_ACTION_OPTION);
        commandJoiner.add(action);
        return commandJoiner.toString();
    }

    private static Map<String, Object> readStatusOfCommand(String statusFileName) throws Exception {
        Yaml yaml = new Yaml();
        File statusFile = new File(statusFileName);
        try {
            try (InputStream inputStream = new FileInputStream(statusFile)) {
                // Only an IOException is wrapped into a generic Exception here; errors from
                // parsing the YAML itself pass through unchanged.
                Map<String, Object> statusMap = yaml.load(inputStream);
                logger.debug("Got model status: " + statusMap.toString());
                return statusMap;
            }
        } catch (IOException e) {
            String error = "Failed to read command status, error: " +e.getMessage();
            logger.error(error);
            throw new Exception(error);
        }
    }

    private static String getModelArtifactPath(String statusFileName) throws Exception {
        Map<String, Object> statusMap = readStatusOfCommand(statusFileName);
        // The model_path key must exist even before health is checked, so a status file without it
        // fails with this message rather than with the connector's own message.
        if (!statusMap.containsKey(STATUS_MODEL_ARTIFACT_KEY)) {
            String error = "Could not find key '" + STATUS_MODEL_ARTIFACT_KEY + "' in status file: '" + statusFileName + "'";
            logger.error(error);
            throw new Exception(error);
        }

        // Any status other than OK is a failure, and the connector's msg field, or an empty string
        // if it is absent, goes into the exception.
        BosunHealth health = BosunHealth.fromString((String)statusMap.get(STATUS_HEALTH_KEY));
        if (health != BosunHealth.OK) {
            String error = "Failed to download model, Error: " + statusMap.getOrDefault(STATUS_MESSAGE_KEY, "");
            logger.error(error);
            throw new Exception(error);
        }

        return (String) statusMap.get(STATUS_MODEL_ARTIFACT_KEY);
    }

    private void logCommand(String command, BosunConfigFileManager.ActionStatus actionStatus, String configFileName) {
        // saveConfig returns the saved config's new path, or null, in which case nothing is
        // logged.
        String renamedConfig = BosunConfigFileManager.saveConfig(GET_MODEL_ACTION_STRING, configFileName, actionStatus);
        if (renamedConfig == null) {
            return;
        }
        // The temporary config path in the command is swapped for the saved copy's path, and
        // --show-status is appended.
        String commandLog = " command: " + command.replace(configFileName, renamedConfig) + " --show-status";
        // Only SUCCESS and ERRORED produce a log line; any other status is silently ignored.
        switch (actionStatus) {
            case SUCCESS: {
                logger.info("Successfully executed " +  commandLog);
                break;
            }
            case ERRORED: {
                logger.error("Failed to execute " +  commandLog);
                break;
            }
        }
    }

    @Override
    public String getModel(BosunModelInfo modelInfo) throws Exception {
        // These entries must be set before prepareModelConfig, because that method dumps the
        // connector info map into the config file.
        modelInfo.setConnectorInfo(CONFIG_DORRALIN_URL_KEY, dorralinURL);
        modelInfo.setConnectorInfo(CONFIG_SCRATCH_DIR_KEY, workingDir.getAbsolutePath());
        modelInfo.setConnectorInfo(CONFIG_SECRETS_CONFIG_FILE_KEY, secretsConfigFile);
        String workingDirName = workingDir.getAbsolutePath();


        // Get the config/status file paths
        String statusFileName = Paths.get(workingDirName,
                buildFileName(MODEL_CONNECTOR_STATUS_FILE_PREFIX, MODEL_CONNECTOR_FILE_SUFFIX)).toString();
        String configFileName = prepareModelConfig(modelInfo);

        // Get the command to run
        String getModelCommand = buildActionCommand(configFileName, statusFileName, GET_MODEL_ACTION_STRING);

        // Prepare command IO
        String stdoutFileName = Paths.get(workingDirName, buildFileName(STDIO_FILE_PREFIX, STDOUT_FILE_SUFFIX)).toString();
        String stderrFileName = Paths.get(workingDirName, buildFileName(STDIO_FILE_PREFIX, STDERR_FILE_SUFFIX)).toString();
        ProcessWrapper processWrapper = new ProcessWrapper(getModelCommand,
                Collections.singletonMap(ENV_TOKEN_KEY, apiToken), stdoutFileName,  stderrFileName);

        logger.debug("Getting model: " + processWrapper.toString());
        try {
            int exitCode = processWrapper.startAndWaitFor();

            // A nonzero exit is thrown inside the try, so it reaches the same catch that dumps
            // stdout and stderr and saves the config as ERRORED.
            if (exitCode != 0) {
                throw new Exception("model get command exit status: " + exitCode);
            }

            String modelPath = getModelArtifactPath(statusFileName);
            logCommand(processWrapper.getCommandWithoutToken(), BosunConfigFileManager.ActionStatus.SUCCESS, configFileName);
            return modelPath;
        } catch (Exception e) {
            String error = "Failed to get model: '" + modelInfo.printModelInfo() + "' Error: " + e.getMessage();
            logger.error(error);
            logger.error("----- stdout ----\n" + processWrapper.getStdoutContent() + "\n");
            logger.error("----- stderr ----\n" + processWrapper.getStderrContent() + "\n");
            logCommand(processWrapper.getCommandWithoutToken(), BosunConfigFileManager.ActionStatus.ERRORED, configFileName);
            // The rethrown message carries both stderr and stdout, so callers see the connector's
            // output without reading the logs.
            throw new Exception(error + "stderr:\n\n" + processWrapper.getStderrContent() + "\n---------------\nstdout:\n\n" + processWrapper.getStdoutContent() + "\n--------------\n");
        } finally {
            // The stdout/stderr files and the status file are removed in every case, while the
            // config file is left for saveConfig to keep.
            processWrapper.removeAuxFiles();
            Files.deleteIfExists(Paths.get(statusFileName));
        }
    }
}
