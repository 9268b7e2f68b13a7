/*
 * Requests a relaunch of a deployment, the type fromAction picks for a launch action triggered as
 * RELAUNCHED; it carries the action id.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

public class RelaunchDeploymentMsg extends BosunMsg {

  public RelaunchDeploymentMsg(BosunPredictionEnvironment predEnv, BosunDeployment deployment,
      String actionId) {
    super(predEnv, deployment, BosunMsgType.RELAUNCH_DEPLOYMENT, actionId);
  }
}
