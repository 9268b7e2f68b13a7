package com.dorralin.mlops.agent.client;

import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.client.Client;

import java.io.File;

/**
 * An abstract class which acts as interface and move methods used in common between HTTP client
 * implementations to one place.
 */
@SuppressWarnings({"PMD.SystemPrintln", "PMD.DoNotCallSystemExit"})
public abstract class HttpClient implements Client {
  // In AgentHttpClient this two-argument form is get with retryIfFails true.
  public abstract AgentHttpResponse get(String url, String token) throws DRAgentException, DRHttpException;

  // In AgentHttpClient, false sends a single attempt whose error statuses are returned, not
  // thrown.
  public abstract AgentHttpResponse get(String url, String token, boolean retryIfFails)
      throws DRAgentException, DRHttpException;

  public abstract AgentHttpResponse post(String url, String content, String token)
      throws DRAgentException, DRHttpException;

  public abstract AgentHttpResponse postFile(String uri, String token, File file)
      throws DRAgentException, DRHttpException;
}
