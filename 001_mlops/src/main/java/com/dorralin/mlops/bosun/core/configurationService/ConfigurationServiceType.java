package com.dorralin.mlops.bosun.core.configurationService;

public enum ConfigurationServiceType {
  // The internal configuration service, use java objects to keep state
  INTERNAL,
  // The external configuration service using Consul
  CONSUL,
  INVALID;

  /**
   * Case-insensitive, so "consul" works; an unknown name throws IllegalArgumentException and null
   * throws NullPointerException.
   */
  public static ConfigurationServiceType fromString(String valueStr) {
    return ConfigurationServiceType.valueOf(valueStr.toUpperCase());
  }
}
