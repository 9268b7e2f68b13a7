/*
 * Holds one HTTP result as plain values: status code, body text and headers. It has no setters,
 * and header lookup is delegated to MLOpsHttpHeaders.
 */
package com.dorralin.mlops.common.client;

import java.util.HashMap;

public class MLOpsHttpResponse {
    private int statusCode;
    private String responseStr;
    private MLOpsHttpHeaders headers;

    /**
     * Supplies an empty header collection so that getHeader still works when no headers were
     * captured.
     */
    public MLOpsHttpResponse(int statusCode, String responseStr) {
        this(statusCode, responseStr, new MLOpsHttpHeaders(new HashMap<>()));
    }

    public MLOpsHttpResponse(int statusCode, String responseStr, MLOpsHttpHeaders headers) {
        this.statusCode = statusCode;
        this.responseStr = responseStr;
        this.headers = headers;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getResponseStr() {
        return this.responseStr;
    }

    public String getHeader(String name) {
        return headers.getHeaderWithName(name);
    }
}
