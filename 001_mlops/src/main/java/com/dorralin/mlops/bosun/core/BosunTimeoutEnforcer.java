/*
 * Runs one callable on its own single-thread executor and waits up to a timeout for the result. A
 * timeout, a thrown exception or an interruption is turned into a failed status for the deployment
 * instead of being rethrown.
 */
package com.dorralin.mlops.bosun.core;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BosunTimeoutEnforcer {
    /**
     * Shut down at the end of executeAction, so each instance runs only one action; a later submit
     * is rejected.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Callable<Object> task;
    private BosunDeployment deployment;
    private String action;

    /**
     *
     * @param task callable method to execute
     * @param deployment deployment for which this action is executing
     * @param action friendly name of the action
     */
    public BosunTimeoutEnforcer(Callable<Object> task, BosunDeployment deployment, String action) {
        this.task = task;
        this.deployment = deployment;
        this.action = action;
    }

    /**
     * Empty when there is no deployment, so error messages can still be built.
     */
    private String getDeploymentLabel() {
        return (deployment != null) ? " for deployment '" + deployment.getLabel() + "'" : "";
    }

    /**
     * Returns the callable's own result on success, or a failed status object otherwise, so
     * callers must check the type.
     */
    public Object executeAction(long timeout, TimeUnit timeoutUnit) {

        Future<Object> actionFuture = executor.submit(this.task);
        try {
            return actionFuture.get(timeout, timeoutUnit);
        } catch (TimeoutException timeoutException) {
            String error = "'"+ action + "' timed out " + getDeploymentLabel();
            return BosunPEStatus.failedPEStatus(this.deployment, error);
        } catch (ExecutionException executionException) {
            String error = "Failed to execute '"+ action + "' " + getDeploymentLabel();
            error += ", Error: " + executionException.getMessage();
            return BosunPEStatus.failedPEStatus(this.deployment, error);
        } catch (InterruptedException e) {
            String error = "'"+ action + "' interrupted " + getDeploymentLabel();
            return BosunPEStatus.failedPEStatus(this.deployment, error);
        } finally {
            // Interrupts the task thread if it is still running after a timeout and releases the
            // executor's thread.
            executor.shutdownNow();
        }
    }
}
