/*
 * Abort message for one deployment in a prediction environment; it carries no action id, so
 * downloadFromRegistry returns false.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

public class AbortMsg extends BosunMsg {

  public AbortMsg(BosunPredictionEnvironment predEnv, BosunDeployment deployment) {
    super(predEnv, deployment, BosunMsgType.ABORT);
  }
}
