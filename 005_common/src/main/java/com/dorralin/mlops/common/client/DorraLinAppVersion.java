package com.dorralin.mlops.common.client;

/**
 * Version string of a DorraLin application; for this program it is Constants.getVersion().
 */
public class DorraLinAppVersion {
  private final String version;

  public DorraLinAppVersion(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }
}
