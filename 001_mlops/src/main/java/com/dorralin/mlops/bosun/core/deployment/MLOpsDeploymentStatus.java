/*
 * Maps a deployment status string to ACTIVE or INACTIVE by exact, case-sensitive match; any other
 * string gives INVALID.
 */
package com.dorralin.mlops.bosun.core.deployment;

public enum MLOpsDeploymentStatus {
  INVALID("invalid"),
  ACTIVE("active"),
  INACTIVE("inactive");

  private final String name;

  MLOpsDeploymentStatus(String name) {
    this.name = name;
  }

  public static MLOpsDeploymentStatus getStatus(String status) {
    if (status.contentEquals(ACTIVE.name)) {
      return ACTIVE;
    }
    if (status.contentEquals(INACTIVE.name)) {
      return INACTIVE;
    }
    return INVALID;
  }
}
