/*
 * Backs the configuration service with a Consul server. Workers register as Consul services named
 * by the tag-derived prefix, and getBosunWorkers lists the healthy instances of that name.
 * Assignments live in the key/value store under prefix/workUnitByWorkerId/workerId/, one key per
 * id, and getIdsByWorker reads them back. Leadership is a key/value lock on prefix/leader held by
 * a 10-second session: checkIfLeader must run first to create the session that renewLeader renews
 * and releaseLeader destroys.
 */
package com.dorralin.mlops.bosun.core.configurationService;

import com.dorralin.mlops.bosun.core.BosunWorker;
import com.dorralin.mlops.common.exceptions.DRBosunException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orbitz.consul.AgentClient;
import com.orbitz.consul.Consul;
import com.orbitz.consul.HealthClient;
import com.orbitz.consul.KeyValueClient;
import com.orbitz.consul.SessionClient;
import com.orbitz.consul.model.agent.ImmutableRegistration;
import com.orbitz.consul.model.agent.Registration;
import com.orbitz.consul.model.health.ServiceHealth;
import com.orbitz.consul.model.session.ImmutableSession;
import com.orbitz.consul.model.session.Session;
import com.orbitz.consul.model.session.SessionCreatedResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  Uses the Consul agent, health, key/value and session APIs to register workers,
  assign work units to them and elect a leader.
*/
public class ConsulServices extends ConfigurationService {
  private static final Logger logger = LoggerFactory.getLogger(ConsulServices.class);

  private final Consul client;
  private final String tag;
  private final String micronautServerUrl;
  /**
   * Root of every service name and key: "bosun", or "bosun-" plus the tag, so tag "blue" gives
   * "bosun-blue".
   */
  private String bosunPrefix;
  /**
   * Id of the session made by the latest checkIfLeader call; null until then.
   */
  private String sessionId;
  private static final String WORK_UNIT_BY_WORKER_ID = "workUnitByWorkerId";
  private static final String BOSUN_KEY = "bosun";
  private static final int DEFAULT_RENEW_LEADER_INTERVAL_SEC = 10;
  private static final int DEFAULT_HEALTH_CHECK_INTERVAL_SEC = 10;
  /**
   * JSON body written to the leader key: the tag when one is set, plus the current session id.
   */
  private Map<String, String> leaderInfo;

  public ConsulServices(String tag, String connectionUrl, String micronautServerUrl) {
    this.client = Consul.builder().withUrl(connectionUrl).build();
    this.sessionId = null;
    this.tag = tag;
    this.leaderInfo = new HashMap<>();
    this.micronautServerUrl = micronautServerUrl;
    bosunPrefix = BOSUN_KEY;
    // A null or empty tag leaves the prefix as plain "bosun" and keeps the tag out of the leader
    // info.
    if (tag != null && !tag.isEmpty()) {
      leaderInfo.put("tag", tag);
      bosunPrefix += "-"+ tag;
    }
  }

  @Override
  public void registerWorker(BosunWorker worker) throws DRBosunException {
    try {
      // The service name is the prefix, which getBosunWorkers queries by, and the service id is
      // the worker id.
      ImmutableRegistration.Builder builder =
              ImmutableRegistration.builder()
                      .id(worker.getId())
                      .name(bosunPrefix)
                      .tags(Collections.singletonList(tag));
      // Without a server URL no check is attached; with one, Consul polls the worker's health
      // endpoint every 10 seconds.
      if (micronautServerUrl != null) {
        builder.check(Registration.RegCheck.http(getWorkerHealthUrl(worker.getId()),
                DEFAULT_HEALTH_CHECK_INTERVAL_SEC));
      }
      Registration service = builder.build();
      AgentClient agentClient = client.agentClient();
      agentClient.register(service);
      logger.info("worker with id [" + worker.getId() + "] registered");
    } catch (Exception e) {
      // Any failure, including one from the Consul client, is rethrown carrying only its message.
      throw new DRBosunException("Fail to register worker: " + e.getMessage());
    }
  }

  private String getWorkerHealthUrl(String workerId) {
    return micronautServerUrl + "/health/worker?workerId=" + workerId;
  }

  @Override
  public void deregisterWorker(BosunWorker worker) {
    // A null worker is ignored rather than failing.
    if (worker == null) {
      return;
    }
    client.agentClient().deregister(worker.getId());
  }

  @Override
  public Collection<BosunWorker> getBosunWorkers() {
    Collection<BosunWorker> workerIdList = new ArrayList<>();
    AgentClient agentClient = client.agentClient();
    agentClient.getServices();
    HealthClient healthClient = client.healthClient();
    // Only instances Consul reports as healthy come back, so a worker whose check fails drops out
    // of the list; each one becomes a BosunWorker built from its service id.
    List<ServiceHealth> nodes = healthClient.getHealthyServiceInstances(bosunPrefix).getResponse();
    for (ServiceHealth node : nodes) {
      logger.info(node.toString());
      BosunWorker bosunWorker = new BosunWorker(node.getService().getId());
      workerIdList.add(bosunWorker);
    }
    return workerIdList;
  }

  @Override
  public void assignToBosunWorker(
      BosunWorker worker, Collection<String> collection_ids, ConfigurationService.WorkUnit workUnit)
      throws DRBosunException {
    // Other work-unit kinds are rejected before any key is written.
    if (workUnit != ConfigurationService.WorkUnit.PREDICTION_ENVIRONMENT) {
      throw new DRBosunException("Currently only assignment by prediction environment is supported.");
    }
    KeyValueClient keyValueClient = client.keyValueClient();
    String workerKey = getWorkUnitDistributionKey(worker.getId());
    keyValueClient.deleteKey(workerKey);
    // Each id gets its own key, prefix/workUnitByWorkerId/workerId/id, whose value is JSON holding
    // the id and the type PREDICTION_ENVIRONMENT.
    for (String id : collection_ids) {
      String key = workerKey + id;
      keyValueClient.putValue(key, buildPEContent(id));
    }
  }

  @Override
  public void clearWorkDistribution() throws DRBosunException {
    KeyValueClient keyValueClient = client.keyValueClient();
    // Removes every key under prefix/workUnitByWorkerId/, so the assignments of all workers go at
    // once.
    keyValueClient.deleteKeys(getBaseDistributionKey());
  }

  private String buildPEContent(String id) {
    Map<String, String> content = new HashMap<>();
    content.put("id", id);
    content.put("type", ConfigurationService.WorkUnit.PREDICTION_ENVIRONMENT.toString());
    return new Gson().toJson(content);
  }

  @Override
  public Collection<String> getIdsByWorker(BosunWorker worker) {
    KeyValueClient keyValueClient = client.keyValueClient();
    String workerKey = getWorkUnitDistributionKey(worker.getId());
    List<String> peIdList = new ArrayList<>();
    // The id is recovered by cutting the worker key out of each full key, so
    // bosun-blue/workUnitByWorkerId/w1/pe7 becomes pe7.
    for (String key : keyValueClient.getKeys(workerKey)) {
      peIdList.add(key.replace(workerKey, ""));
    }
    logger.info("PE id list:" + peIdList);
    return peIdList;
  }

  @Override
  public boolean checkIfLeader() {
    SessionClient sessionClient = client.sessionClient();
    KeyValueClient keyValueClient = client.keyValueClient();

    // Every call creates a new session with a 10-second TTL and replaces sessionId, so renewLeader
    // and releaseLeader act on the latest one.
    Session session = ImmutableSession.builder().name(bosunPrefix).ttl("10s").build();

    SessionCreatedResponse response = sessionClient.createSession(session);
    sessionId = response.getId();
    logger.debug("Consul session created, SessionId: " + sessionId);
    leaderInfo.put("sessionId", sessionId);
    // Consul grants the lock only if no other live session holds the leader key; the value written
    // names this node's tag and session.
    return keyValueClient.acquireLock(
        bosunPrefix + "/leader", leaderInfoToJson(), sessionId);
  }

  @Override
  public void releaseLeader() {
    // Destroying the session frees the leader lock it holds; nothing happens if checkIfLeader
    // never ran.
    if (sessionId != null) {
      SessionClient sessionClient = client.sessionClient();
      sessionClient.destroySession(sessionId);
    }
  }

  @Override
  public void renewLeader() {
    SessionClient sessionClient = client.sessionClient();
    // This must be called more often than the 10-second TTL, or Consul drops the session and its
    // lock.
    sessionClient.renewSession(this.sessionId);
  }

  private String getBaseDistributionKey() {
    // Key segments are joined with File.separator, the platform's path separator.
    return bosunPrefix + File.separator + WORK_UNIT_BY_WORKER_ID + File.separator;
  }

  private String getWorkUnitDistributionKey(String workerId) {
    return getBaseDistributionKey() + workerId + File.separator;
  }

  @Override
  public int getRenewLeaderInterval() {
    // Returns 5 seconds, half the 10-second session TTL, so a renewal lands before the session can
    // expire.
    return DEFAULT_RENEW_LEADER_INTERVAL_SEC / 2;
  }

  private String leaderInfoToJson() {
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    return gson.toJson(leaderInfo);
  }
}
