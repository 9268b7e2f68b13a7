/*
 * Lists deployment states, each paired with the wire string that fromString matches
 * case-insensitively and toString returns.
 */
package com.dorralin.mlops.bosun.core.deployment;

public enum BosunDeploymentState {
  UNKNOWN("unknown"),
  LAUNCHING("launching"),
  RELAUNCHING("relaunching"),
  READY("ready"),
  REPLACING_MODEL("replacingModel"),
  SHUTTING_DOWN("shuttingDown"),
  STOPPED("stopped"),
  NOT_FOUND("notFound"),
  ERRORED("errored");

  private final String name;

  BosunDeploymentState(String name) {
    this.name = name;
  }

  /**
   * Unmatched input, including null, yields UNKNOWN, since equalsIgnoreCase is false for null.
   */
  public static BosunDeploymentState fromString(String deploymentState) {
    for (BosunDeploymentState state : values()) {
      if (state.name.equalsIgnoreCase(deploymentState)) {
        return state;
      }
    }
    return UNKNOWN;
  }

  @Override
  public String toString() {
    return name;
  }
}
