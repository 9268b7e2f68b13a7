/*
 * Periodic status request for a deployment, typed STATUS_REQUEST and built without an action id,
 * so it triggers no registry download.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

public class StatusRequestMsg extends BosunMsg {


  public StatusRequestMsg(BosunPredictionEnvironment predEnv,
      BosunDeployment deployment) {
    super(predEnv, deployment, BosunMsgType.STATUS_REQUEST);
  }
}
