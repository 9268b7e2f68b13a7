/*
 * Status response to a model replacement. Its own type is STATUS_RESPONSE and its request type is
 * REPLACE_MODEL, and it keeps both the outgoing and the incoming model package so the response can
 * report each of them.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.BosunModelPackage;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;

public class ReplaceModelStatusResponseMsg extends StatusResponseMsg {

  /**
   * Both packages are stored exactly as passed, with no null checks.
   */
  private BosunModelPackage oldModelPackage;
  private BosunModelPackage newModelPackage;

  public ReplaceModelStatusResponseMsg(BosunPredictionEnvironment predEnv, BosunDeployment deployment,
      BosunPEStatus peStatus, BosunModelPackage oldModelPackage, BosunModelPackage newModelPackage) {
    super(predEnv, deployment, peStatus, BosunMsgType.REPLACE_MODEL);
    this.oldModelPackage = oldModelPackage;
    this.newModelPackage = newModelPackage;
  }

  public BosunModelPackage getOldModelPackage() {
    return oldModelPackage;
  }

  public BosunModelPackage getNewModelPackage() {
    return newModelPackage;
  }
}
