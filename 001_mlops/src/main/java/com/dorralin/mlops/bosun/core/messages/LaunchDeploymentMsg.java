/*
 * Requests the launch of a deployment in a prediction environment; when the action id it carries
 * is non-null, downloadFromRegistry returns true.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

public class LaunchDeploymentMsg extends BosunMsg {

  public LaunchDeploymentMsg(BosunPredictionEnvironment predEnv, BosunDeployment deployment,
      String actionId) {
    super(predEnv, deployment, BosunMsgType.LAUNCH_DEPLOYMENT, actionId);
  }
}
