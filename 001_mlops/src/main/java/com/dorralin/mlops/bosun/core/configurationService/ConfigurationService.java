/*
 * Abstract base for the configuration services, giving the work-unit kinds and a ten-second
 * default leader-renew interval.
 */
package com.dorralin.mlops.bosun.core.configurationService;

public abstract class ConfigurationService implements ConfigurationServices {
  private static final int DEFAULT_RENEW_LEADER_INTERVAL_SEC = 10;

  public static enum WorkUnit {
    PREDICTION_ENVIRONMENT,
    DEPLOYMENT
  }

  public int getRenewLeaderInterval() {
    return DEFAULT_RENEW_LEADER_INTERVAL_SEC;
  };
}
