/*
 * Subtype of ExternalCommandException that carries only a message and adds no behaviour.
 */
package com.dorralin.mlops.bosun.core.plugin.externalCommand.exceptions;

public class ExternalCommandSetupException extends ExternalCommandException {

    public ExternalCommandSetupException(String message) {
        super(message);
    }

}
