package com.dorralin.mlops.common.client;

/**
 * Marker interface shared by the clients used to communicate with external services.
 */
public interface Client {}
