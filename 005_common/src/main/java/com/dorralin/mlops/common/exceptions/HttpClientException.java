/*
 * HTTP client error carrying a message and, when known, the status code.
 */
package com.dorralin.mlops.common.exceptions;

import java.net.SocketException;

public class HttpClientException extends DRHttpException {
    /**
     * Boxed so that it stays null when a constructor without a status code is used.
     */
    private Integer statusCode;
    public HttpClientException(final String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
    public HttpClientException(final String message) {
        super(message);
    }
    public HttpClientException(SocketException e) { super(e.getMessage()); }
    public Integer getStatusCode() {
        return statusCode;
    }
}
