/*
 * Runs an external plugin command as a child process and manages the per-run files it exchanges
 * with that command. The constructor fixes four paths under the working directory (config, status,
 * stdout, stderr), each built from its own random UUID, so every runner instance gets a separate
 * set. runCommand builds the command line from the prefix plus the config, status and action
 * options, runs it through ProcessWrapper, and keeps the captured output for the getters.
 * Afterwards saveConfig hands the config file to BosunConfigFileManager and may log the command
 * with an API token in the prefix masked, while the remove methods delete the config and status
 * files.
 */
package com.dorralin.mlops.bosun.core.plugin.externalCommand;

import com.dorralin.mlops.bosun.core.BosunConfigFileManager;
import com.dorralin.mlops.bosun.core.ProcessWrapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringJoiner;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalCommandRunner {

    private static final Logger logger = LoggerFactory.getLogger(ExternalCommandRunner.class);

    /**
     * logCommand checks whether commandPrefix starts with this literal to decide whether the
     * second whitespace-separated word of the prefix holds a token to mask.
     */
    private static final String MLOPS_API_TOKEN_COMMAND_PREFIX = "env MLOPS_API_TOKEN='";
    private static final String MLOPS_API_TOKEN_COMMAND_MASKED = "MLOPS_API_TOKEN='<MASKED>'";

    private String workingDirName;

    private String commandPrefix;

    private String configFileName;
    private String statusFileName;
    private String stdoutFileName;
    private String stderrFileName;

    /**
     * These two fields are assigned only in runCommand's finally block, so they stay null until a
     * command has run and the getters then print "null".
     */
    private String stdoutContent;
    private String stderrContent;

    public static final String PLUGIN_COMMAND_ACTION_OPTION = "--action";
    public static final String PLUGIN_COMMAND_CONFIG_OPTION = "--config";
    public static final String PLUGIN_COMMAND_STATUS_OPTION = "--status-file";
    public static final String PLUGIN_FILE_SUFFIX = ".yaml";
    public static final String STDERR_FILE_SUFFIX = ".err";
    public static final String STDOUT_FILE_SUFFIX = ".out";
    public static final String PLUGIN_COMMAND_CONFIG_FILE_PREFIX = "config_";
    public static final String PLUGIN_COMMAND_STATUS_FILE_PREFIX = "status_";
    public static final String PLUGIN_COMMAND_STDIO_FILE_PREFIX = "command_";

    /**
     * The file names are built once here, so repeated runCommand calls on the same instance reuse
     * the same config, status, stdout and stderr paths.
     */
    public ExternalCommandRunner(String workingDirName, String commandPrefix) {
        this.workingDirName = workingDirName;
        this.commandPrefix = commandPrefix;

        this.configFileName = buildConfigFileName();
        this.statusFileName = buildStatusFileName();
        this.stdoutFileName = buildStdoutFileName();
        this.stderrFileName = buildStderrFileName();
    }

    public String getStatusFileName() {
        return statusFileName;
    }
    public String getConfigFileName() {
        return configFileName;
    }

    /** Build a filename based on the UUID */
    private String buildFileName(String prefix, String suffix) {
        // Each call draws a fresh UUID, giving names such as config_<uuid>.yaml that do not
        // collide between runners sharing the working directory.
        String uuid = UUID.randomUUID().toString();
        return prefix + uuid + suffix;
    }

    private String buildConfigFileName() {

        return Paths.get(workingDirName, buildFileName(PLUGIN_COMMAND_CONFIG_FILE_PREFIX, PLUGIN_FILE_SUFFIX)).toString();
    }

    private String buildStatusFileName() {

        return Paths.get(workingDirName, buildFileName(PLUGIN_COMMAND_STATUS_FILE_PREFIX, PLUGIN_FILE_SUFFIX)).toString();
    }

    /**
     * stdout and stderr share the command_ prefix, but each name gets its own UUID, so the two
     * files do not share a common stem.
     */
    private String buildStderrFileName() {

        return Paths.get(workingDirName, buildFileName(PLUGIN_COMMAND_STDIO_FILE_PREFIX, STDERR_FILE_SUFFIX)).toString();
    }

    private String buildStdoutFileName() {

        return Paths.get(workingDirName, buildFileName(PLUGIN_COMMAND_STDIO_FILE_PREFIX, STDOUT_FILE_SUFFIX)).toString();
    }

    /** Delete the given file if it exists, logging a warning on failure */
    public void cleanupFiles(String fileName) {
        // A missing file is not an error here, and any delete failure is only logged, so cleanup
        // never throws to the caller.
        try {
            Files.deleteIfExists(Paths.get(fileName));
        } catch (Exception e) {
            logger.warn("Failed to delete file: '" + fileName + "'");
        }
    }

    /**
     * A non-zero exit is turned into an exception, so any value this method returns is 0. On
     * failure the captured output is logged at error level and the exception is rethrown.
     */
    public int runCommand(String action) throws Exception {
        String command = buildCommand(action);
        ProcessWrapper processWrapper = new ProcessWrapper(command,
                stdoutFileName, stderrFileName);
        logger.debug("Plugin command: " + processWrapper.toString());
        try {
            int exitCode = processWrapper.startAndWaitFor();
            if (exitCode != 0) {
                // The exception is thrown inside the try so the catch below logs stdout and stderr
                // for a non-zero exit just as it does for a launch failure.
                throw new Exception("Failed to execute command, status: " + exitCode);
            }
            return exitCode;
        } catch(Exception e) {
            logger.error("Failed to execute '" + action + "' action.  Error: " + e.getMessage());
            logger.error("----- stdout ----\n" + processWrapper.getStdoutContent() + "\n");
            logger.error("----- stderr ----\n" + processWrapper.getStderrContent() + "\n");
            throw e;
        } finally {
            // The finally block runs on success and on failure, copying the captured output before
            // removeAuxFiles deletes the wrapper's files.
            stderrContent = processWrapper.getStderrContent();
            stdoutContent = processWrapper.getStdoutContent();
            processWrapper.removeAuxFiles();
        }
    }

    public String getStdoutContent() {
        return "stdout:\n\n" + stdoutContent + "\n---------------\n";
    }

    public String getStderrContent() {
        return "stderr:\n\n" + stderrContent + "\n---------------\n";
    }

    /**
     * The parts are joined with single spaces and no quoting. For example, prefix "python
     * plugin.py" and action "deploy" give "python plugin.py --config <dir>/config_<uuid>.yaml
     * --status-file <dir>/status_<uuid>.yaml --action deploy".
     */
    public String buildCommand(String action) {

        StringJoiner commandJoiner = new StringJoiner(" ");
        commandJoiner.add(commandPrefix);
        commandJoiner.add(PLUGIN_COMMAND_CONFIG_OPTION);
        commandJoiner.add(configFileName);
        commandJoiner.add(PLUGIN_COMMAND_STATUS_OPTION);
        commandJoiner.add(statusFileName);
        commandJoiner.add(PLUGIN_COMMAND_ACTION_OPTION);
        commandJoiner.add(action);
        return commandJoiner.toString();
    }

    public void removeConfigFile()   { cleanupFiles(getConfigFileName()); }
    public void removeStatusFile()   { cleanupFiles(getStatusFileName()); }

    /**
     * Rebuilds the command for the log with the saved config name in place of the working config
     * path and an extra --show-status option. Only ERRORED and SUCCESS produce a log line; any
     * other status logs nothing.
     */
    public void logCommand(String renamedConfig, String action, BosunConfigFileManager.ActionStatus actionStatus) {
        StringJoiner commandJoiner = new StringJoiner(" ");
        if( commandPrefix.startsWith(MLOPS_API_TOKEN_COMMAND_PREFIX)) {
            // For the prefix "env MLOPS_API_TOKEN='abc' python p.py", splits[1] is the token
            // assignment and is replaced by the masked text. Runs of whitespace in the prefix come
            // back as single spaces.
            String[] splits = commandPrefix.split("\\s+");
            splits[1] = MLOPS_API_TOKEN_COMMAND_MASKED;
            commandJoiner.add(String.join(" ", splits));
        }
        else
            commandJoiner.add(commandPrefix);

        commandJoiner.add(PLUGIN_COMMAND_CONFIG_OPTION);
        commandJoiner.add(renamedConfig);
        commandJoiner.add(PLUGIN_COMMAND_STATUS_OPTION);
        commandJoiner.add(statusFileName);
        commandJoiner.add(PLUGIN_COMMAND_ACTION_OPTION);
        commandJoiner.add(action);
        commandJoiner.add("--show-status");
        String command = "command: " + commandJoiner.toString();

        switch( actionStatus ) {
            case ERRORED:
                logger.error("Failed to execute " + command);
                break;
            case SUCCESS:
                logger.info("Successfully executed " + command);
                break;
        }
    }

    /**
     * The name returned by BosunConfigFileManager is used in the log. An errored action is always
     * logged, while a successful one is logged only when actionCommand is true.
     */
    public void saveConfig(String action, BosunConfigFileManager.ActionStatus actionStatus, boolean actionCommand) {
        String savedConfigFileName = BosunConfigFileManager.saveConfig(
                action, getConfigFileName(), actionStatus
        );
        boolean shouldLogCommand = actionCommand
                || actionStatus == BosunConfigFileManager.ActionStatus.ERRORED;
        if( shouldLogCommand ) {
            logCommand(savedConfigFileName, action, actionStatus);
        }
    }
    public void saveErroredConfig(String action) {
        saveConfig(action, BosunConfigFileManager.ActionStatus.ERRORED, true);
    }
    public void saveSuccessfulConfig(String action, boolean logCommand) {
        saveConfig(action, BosunConfigFileManager.ActionStatus.SUCCESS, logCommand);
    }
}
