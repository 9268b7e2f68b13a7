/*
 * Keeps workers, assignments and leadership in plain Java objects within one process, with no
 * Consul. Workers sit in a set, and assignments map each worker to the id collection last given
 * for it. A single flag lets one caller lead until releaseLeader clears it.
 */
package com.dorralin.mlops.bosun.core.configurationService;

import com.dorralin.mlops.bosun.core.BosunWorker;
import com.dorralin.mlops.common.exceptions.DRBosunException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class InternalConfigurationService extends ConfigurationService {

  private boolean existsLeader = false;
  private Collection<BosunWorker> workers = new HashSet<>();
  private Map<BosunWorker, Collection<String>> peToWorkerMap = new HashMap<>();

  @Override
  public void registerWorker(BosunWorker worker) {
    workers.add(worker);
  }

  @Override
  public void deregisterWorker(BosunWorker worker) {
    workers.remove(worker);
  }


  @Override
  public Collection<BosunWorker> getBosunWorkers() {
    // Returns the live set itself, so later registrations show through it.
    return workers;
  }

  @Override
  public void clearWorkDistribution() {
    peToWorkerMap.clear();
  }


  @Override
  public void assignToBosunWorker(BosunWorker worker, Collection<String> collection_ids, ConfigurationService.WorkUnit workUnit)
          throws DRBosunException {
    if (workUnit != ConfigurationService.WorkUnit.PREDICTION_ENVIRONMENT) {
      throw new DRBosunException("Currently only assignment by prediction environment is supported.");
    }
    // Replaces any earlier assignment for this worker and keeps the caller's collection as given.
    peToWorkerMap.put(worker, collection_ids);
  }


  @Override
  public Collection<String> getIdsByWorker(BosunWorker worker) {
    // An unassigned worker gets an empty list, not null.
    return peToWorkerMap.getOrDefault(worker, Collections.emptyList());
  }

  @Override
  public boolean  checkIfLeader() {
    // The first caller wins; later calls return false until releaseLeader clears the flag.
    if (existsLeader) {
      return false;
    }
    existsLeader = true;
    return true;
  }

  @Override
  public void releaseLeader() {
    existsLeader = false;
  }

  @Override
  public void renewLeader() {}

  @Override
  public int getRenewLeaderInterval() {
    // Returns -1 in place of the inherited ten seconds; there is no lease to renew, since
    // renewLeader does nothing.
    return -1;
  }

}
