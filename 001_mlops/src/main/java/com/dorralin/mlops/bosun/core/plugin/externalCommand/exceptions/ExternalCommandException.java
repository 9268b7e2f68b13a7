/*
 * Checked exception for external command failures, carrying only a message.
 */
package com.dorralin.mlops.bosun.core.plugin.externalCommand.exceptions;

public class ExternalCommandException extends Exception{

    public ExternalCommandException(String message) {
        super(message);
    }

}
