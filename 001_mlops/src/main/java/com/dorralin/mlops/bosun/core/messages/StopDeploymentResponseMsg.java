/*
 * Status response to a stop request. Its request type is STOP_DEPLOYMENT, and it carries a
 * deployment-deleted flag beside the environment status so the receiver can read both from one
 * message.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;

public class StopDeploymentResponseMsg extends StatusResponseMsg {

  private boolean deploymentDeleted;

  public StopDeploymentResponseMsg(BosunPredictionEnvironment predEnv, BosunDeployment deployment,
      BosunPEStatus peStatus, boolean deploymentDeleted) {
    super(predEnv, deployment, peStatus, BosunMsgType.STOP_DEPLOYMENT);
    this.deploymentDeleted = deploymentDeleted;
  }

  public boolean isDeploymentDeleted() { return deploymentDeleted; }
}
