/*
 * Lists the message kinds, each with a lowercase wire label that toString returns, and maps
 * prediction environment actions onto them. Declaration order matters because BosunMsg.compareTo
 * sorts by it.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPEAction;

public enum BosunMsgType {
  ABORT("abort"),
  STOP_DEPLOYMENT("stop_deployment"),
  REPLACE_MODEL("replace_model"),
  LAUNCH_DEPLOYMENT("launch_deployment"),
  RELAUNCH_DEPLOYMENT("relaunch_deployment"),
  STATUS_REQUEST("status_request"),
  STATUS_RESPONSE("status_response"),
  LOGS("logs"),
  UNKNOWN("unknown");

  private final String name;

  BosunMsgType(String label) {
    name = label;
  }

  /**
   * Stop and replace actions map one to one. A launch action becomes RELAUNCH_DEPLOYMENT only when
   * its launchTrigger parameter parses to RELAUNCHED, and LAUNCH_DEPLOYMENT otherwise. Any other
   * action yields UNKNOWN.
   */
  public static BosunMsgType fromAction(BosunPEAction action) {
    switch (action.getAction()) {
      case STOP_DEPLOYMENT:
        return BosunMsgType.STOP_DEPLOYMENT;
      case REPLACE_MODEL:
        return BosunMsgType.REPLACE_MODEL;
      case LAUNCH_DEPLOYMENT:
        // The parameter is cast to String, so a value of another type throws ClassCastException.
        String launchTriggerStr = (String) action.getParameters().get("launchTrigger");
        BosunPEAction.LaunchTrigger launchTrigger = BosunPEAction.LaunchTrigger.fromString(launchTriggerStr);
        switch (launchTrigger) {
          case RELAUNCHED:
            return BosunMsgType.RELAUNCH_DEPLOYMENT;
          default:
            return BosunMsgType.LAUNCH_DEPLOYMENT;
        }
      default:
        return BosunMsgType.UNKNOWN;

    }
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Returns a readable label. STATUS_RESPONSE, LOGS and UNKNOWN have no case and fall to the
   * default text.
   */
  public String toActionString() {
    switch(this){
      case LAUNCH_DEPLOYMENT:
        return "Launch Deployment";
       case STOP_DEPLOYMENT:
        return "Stop";
      case REPLACE_MODEL:
        return "Model Replacement";
      case RELAUNCH_DEPLOYMENT:
        return "Relaunch Deployment";
      case STATUS_REQUEST:
        return "Periodic Status Request";
      case ABORT:
        return "Abort";
      default:
        return "Unkown";
    }
  }
}
