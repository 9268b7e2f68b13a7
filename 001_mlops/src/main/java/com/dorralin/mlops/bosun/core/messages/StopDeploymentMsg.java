/*
 * Requests that a deployment be stopped. It carries an action id and a flag, fixed at
 * construction, that tells whether the deployment was deleted.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

public class StopDeploymentMsg extends BosunMsg {
  private boolean deploymentDeleted;

  public StopDeploymentMsg(BosunPredictionEnvironment predEnv, BosunDeployment deployment,
      boolean deploymentDeleted, String actionId) {
    super(predEnv, deployment, BosunMsgType.STOP_DEPLOYMENT, actionId);
    this.deploymentDeleted = deploymentDeleted;
  }

  public boolean isDeploymentDeleted() { return deploymentDeleted; }
}
