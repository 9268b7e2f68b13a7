package com.dorralin.mlops.bosun.core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

// Simple wrapper to run an external command.
// This wrapper is intended for SHORT-LIVED commands only, meaning that we will
// wait for process is completed execution and exit code retrieved.
// All output is recorded to file(s) to avoid Java streams blocking when buffers are full.
public class ProcessWrapper {

    private String stdoutFileName;
    private String stderrFileName;
    private String command;
    private Map<String, String> environment = Collections.emptyMap();
    private Process process;

    private static final String MLOPS_API_TOKEN_COMMAND_PREFIX = "env MLOPS_API_TOKEN='";
    private static final String MLOPS_API_TOKEN_COMMAND_MASKED = "MLOPS_API_TOKEN='<MASKED>'";

    public ProcessWrapper(String command, String stdoutFileName, String stderrFileName) {
        this.stderrFileName = stderrFileName;
        this.stdoutFileName = stdoutFileName;
        this.command = command;
    }

    // The variables are added to the command's environment, so values such as a token never appear
    // in its arguments.
    public ProcessWrapper(String command, Map<String, String> environment, String stdoutFileName,
                          String stderrFileName) {
        this(command, stdoutFileName, stderrFileName);
        this.environment = environment;
    }

    /**
     * Assumes the token is the second whitespace-separated word after "env" and masks only that
     * word. The words are rejoined with single spaces, so runs of whitespace inside the command
     * collapse.
     */
    public String getCommandWithoutToken() {
        String maskedCommand = command;
        if (this.command.startsWith(MLOPS_API_TOKEN_COMMAND_PREFIX)) {
            String[] splits = maskedCommand.split("\\s+");
            splits[1] = MLOPS_API_TOKEN_COMMAND_MASKED;
            maskedCommand = String.join(" ", splits);
        }
        return maskedCommand;
    }

    @Override
    public String toString() {
        return "command: " + getCommandWithoutToken() + "\n" +
               "stdout: " + this.stdoutFileName + "\n"
                + "stderr: " + this.stderrFileName;
    }

    public int startAndWaitFor() throws Exception {
        // Run through bash -c so the command string may use shell syntax such as the env prefix.
        // Needs bash on the PATH.
        String[] bashCommand = new String[] {"bash", "-c", this.command};
        ProcessBuilder processBuilder = new ProcessBuilder(bashCommand);
        this.environment.forEach((key, value) -> processBuilder.environment().put(key, String.valueOf(value)));
        // Output goes to files so the child never blocks on a full pipe. Existing files at these
        // paths are truncated.
        processBuilder.redirectError(new File(this.stderrFileName));
        processBuilder.redirectOutput(new File(this.stdoutFileName));
        Process process = processBuilder.start();
        // Blocks with no time limit until the process exits and returns its exit code.
        return process.waitFor();
    }

    public String getStdoutContent() throws Exception {
        // Decoded with the platform default charset.
        return new String(Files.readAllBytes(Paths.get(this.stdoutFileName)));
    }

    public String getStderrContent() throws Exception {
        return new String(Files.readAllBytes(Paths.get(this.stderrFileName)));
    }

    public void removeAuxFiles() throws Exception {
        // deleteIfExists makes this safe to call when the process never started or the files were
        // already removed.
        Files.deleteIfExists(Paths.get(this.stdoutFileName));
        Files.deleteIfExists(Paths.get(this.stderrFileName));
    }

}
