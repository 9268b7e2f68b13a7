/*
 * Holds the library's version string, which callers read through getVersion().
 */
package com.dorralin.mlops.common.constants;

public final class Constants {
 private static final String MLOPS_VERSION = "8.0.14";

 public static String getVersion() {
  return MLOPS_VERSION;
 }
}
