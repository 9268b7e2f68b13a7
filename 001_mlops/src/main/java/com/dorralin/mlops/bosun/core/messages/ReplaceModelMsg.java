package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.BosunModelPackage;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

/**
 * Holds both the outgoing and the incoming package. The incoming one supplies the model id when
 * it is set.
 */
public class ReplaceModelMsg extends BosunMsg {

  private BosunModelPackage oldModelPackage;
  private BosunModelPackage newModelPackage;

  public ReplaceModelMsg(BosunPredictionEnvironment predEnv,
      BosunDeployment deployment,
      BosunModelPackage oldModelPackage,
      BosunModelPackage newModelPackage,
      String actionId) {
    super(predEnv, deployment, BosunMsgType.REPLACE_MODEL, actionId);
    this.oldModelPackage = oldModelPackage;
    this.newModelPackage = newModelPackage;
  }

  public BosunModelPackage getOldModelPackage() {
    return oldModelPackage;
  }

  public BosunModelPackage getNewModelPackage() {
    return newModelPackage;
  }

  /**
   * Only the chosen package is read, so the other one may be null without failing.
   */
  public String getNewModelId() {
    // Without a new package the old package's model id is used
    if (newModelPackage == null) {
      return oldModelPackage.getModelId();
    } else {
      return newModelPackage.getModelId();
    }
  }
}
