/*
 * Builds the configuration service named in the Bosun config: an in-memory one, or a Consul-backed
 * one built from the config's tag, Consul URL and server URL.
 */
package com.dorralin.mlops.bosun.core.configurationService;

import com.dorralin.mlops.bosun.core.config.BosunConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;

public class ConfigurationServiceFactory {
  public static ConfigurationService createFromConfig(BosunConfig bosunConfig)
      throws DRCommonException {
    ConfigurationServiceType type = bosunConfig.getConfigurationServiceType();
    switch (type) {
      case INTERNAL:
        return new InternalConfigurationService();
      case CONSUL:
        return new ConsulServices(
            bosunConfig.getConfigurationServiceTag(),
            bosunConfig.getConfigurationServiceUrl(),
            bosunConfig.getMicronautServerUrl());
      // INVALID is the only enum value that reaches here, and it fails with a DRCommonException
      // naming the type.
      default:
        throw new DRCommonException("Invalid Configuration service type: " + type);
    }
  }
}
