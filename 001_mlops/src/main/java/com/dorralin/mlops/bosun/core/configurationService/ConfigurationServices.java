package com.dorralin.mlops.bosun.core.configurationService;

import com.dorralin.mlops.bosun.core.BosunWorker;
import com.dorralin.mlops.common.exceptions.DRBosunException;

import java.util.Collection;

/*
Configuration service manages Bosun Workers and the logic to distribute work units to them.
 */
public interface ConfigurationServices {
  // Register Bosun Worker
  void registerWorker(BosunWorker worker) throws DRBosunException;

  // Deregister bosun worker
  void deregisterWorker(BosunWorker worker) throws DRBosunException;

  // Get ids allocated to a bosun worker
  Collection<String> getIdsByWorker(BosunWorker worker) throws DRBosunException;

  // Get all registered bosun workers
  Collection<BosunWorker> getBosunWorkers() throws DRBosunException;

  // Clear all work distribution
  void clearWorkDistribution() throws DRBosunException;

  // Assign ids to a bosun worker
  void assignToBosunWorker(BosunWorker bosunWorker, Collection<String> ids, ConfigurationService.WorkUnit workUnit)
      throws DRBosunException;

  // Try to become the leader; returns true if the leader lock was acquired.
  boolean checkIfLeader();

  // Release the leader lock
  void releaseLeader();

  // Renew the leader lock
  void renewLeader();
}
