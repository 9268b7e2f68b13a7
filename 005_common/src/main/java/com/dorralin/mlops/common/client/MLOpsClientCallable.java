package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRHttpException;

import java.net.SocketException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

/**
 * Sends one request and returns its response. SocketException is declared apart from
 * DRHttpException so HttpRetry.retry can resend it without counting attempts.
 */
public interface MLOpsClientCallable<V> {
  V call(HttpUriRequest request) throws DRHttpException, SocketException;
}
