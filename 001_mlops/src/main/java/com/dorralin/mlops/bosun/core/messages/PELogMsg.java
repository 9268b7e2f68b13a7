/*
 * Log message tied to a prediction environment and a deployment, typed LOGS and created without an
 * action id.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

public class PELogMsg extends BosunMsg {

  public PELogMsg(BosunPredictionEnvironment predEnv,
      BosunDeployment deployment) {
    super(predEnv, deployment, BosunMsgType.LOGS);
  }
}
