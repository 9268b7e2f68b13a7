/*
 * Single-call callback that HttpRetry invokes per attempt; SocketException marks a failure it
 * resends.
 */
package com.dorralin.mlops.agent.client;

import com.dorralin.mlops.agent.exceptions.DRAgentException;

import java.net.SocketException;

import org.apache.http.client.methods.HttpUriRequest;

public interface AgentClientCallable<V> {
  V call(HttpUriRequest request) throws DRAgentException, SocketException;
}
