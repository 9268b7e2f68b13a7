/*
 * Checked exception that keeps stdout and stderr strings alongside its message and reports all
 * three together.
 */
package com.dorralin.mlops.bosun.core.plugin.externalCommand.exceptions;

public class ExternalCommandRunnerException extends ExternalCommandException {

    private String stdout;
    private String stderr;

    public ExternalCommandRunnerException(String message, String stdout, String stderr) {
        super(message);
        this.stderr = stderr;
        this.stdout = stdout;
    }

    /**
     * Joins with no separator, stderr before stdout; a null part appears as "null".
     */
    @Override
    public String getMessage() {
        return super.getMessage() + this.stderr + this.stdout;
    }
}
