/*
 * Response that carries the environment status. Its own type is always STATUS_RESPONSE, while
 * requestMsgType records which request it answers.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;

public class StatusResponseMsg extends BosunMsg {

  private BosunPEStatus peStatus;
  /**
   * Compare this field rather than getMsgType to tell responses apart, because every response
   * shares one message type.
   */
  private BosunMsgType requestMsgType;

  public StatusResponseMsg(BosunPredictionEnvironment predEnv,
      BosunDeployment deployment, BosunPEStatus peStatus, BosunMsgType requestMsgType) {
    super(predEnv, deployment, BosunMsgType.STATUS_RESPONSE);
    this.peStatus = peStatus;
    this.requestMsgType = requestMsgType;
  }

  public BosunPEStatus getPEStatus() {
    return peStatus;
  }

  public BosunMsgType getRequestMsgType() {
    return requestMsgType;
  }
}
