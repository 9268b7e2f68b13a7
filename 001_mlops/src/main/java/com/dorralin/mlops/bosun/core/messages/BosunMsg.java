/*
 * Base for every message about a deployment in a prediction environment. It pairs the environment
 * and the deployment with a message type and an optional action id, and its getters read through
 * to those two objects. Messages sort by the declaration order of their type, and whether an
 * action id is present decides if a model is pulled from the registry.
 */
package com.dorralin.mlops.bosun.core.messages;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;

import java.util.List;

public abstract class BosunMsg implements Comparable<BosunMsg> {

  private BosunPredictionEnvironment predEnv;
  private BosunDeployment deployment;
  private BosunMsgType msgType;
  /**
   * Null when the three-argument constructor is used.
   */
  private String actionId;

  public BosunMsg(
      BosunPredictionEnvironment predEnv, BosunDeployment deployment, BosunMsgType msgType) {
    this.predEnv = predEnv;
    this.deployment = deployment;
    this.msgType = msgType;
  }

  public BosunMsg(
      BosunPredictionEnvironment predEnv,
      BosunDeployment deployment,
      BosunMsgType msgType,
      String actionId) {
    this(predEnv, deployment, msgType);
    this.actionId = actionId;
  }

  public String getActionId() { return actionId; }

  public String getPluginType() {
    return predEnv.getPlugin();
  }

  public String getPeId() {
    return predEnv.getId();
  }

  public BosunMsgType getMsgType() {
    return msgType;
  }

  public Object getPluginContext() {
    return  predEnv.getPluginContext();
  }

  public String getDeploymentId() {
    return deployment.getDeploymentId();
  }

  public String getDeploymentLabel() {
    return deployment.getLabel();
  }

  public List<String> getDeploymentIDsInPE() {
    return predEnv.getDeploymentIdList();
  }

  /**
   * Uses the enum declaration order of BosunMsgType, so an ABORT message compares below a
   * LAUNCH_DEPLOYMENT one, and two messages of the same type compare as 0.
   */
  @Override
  public int compareTo(BosunMsg msg) {
    return msgType.compareTo(msg.getMsgType());
  }

  public BosunPredictionEnvironment getPredictionEnvironment() {
    return predEnv;
  }

  public BosunDeployment getDeployment() { return deployment; }

  /**
   * True only for messages built with a non-null action id, as the launch, relaunch, stop and
   * replace constructors allow.
   */
  public boolean downloadFromRegistry() { return getActionId() != null; }
}
