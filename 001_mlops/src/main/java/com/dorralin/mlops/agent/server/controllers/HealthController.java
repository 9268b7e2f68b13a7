/*
 * Reports the management agent's liveness under /health by reading the static worker and
 * coordinator state that Bosun publishes. The root endpoint needs a Bosun config on the shared
 * server instance. It reports whether the coordinator is running and how many action workers are
 * running. The /health/worker endpoint checks an optional worker id and answers according to the
 * running worker count.
 */
package com.dorralin.mlops.agent.server.controllers;

import com.dorralin.mlops.agent.server.AgentServerThread;
import com.dorralin.mlops.bosun.core.Bosun;
import com.dorralin.mlops.bosun.core.BosunCoordinator;
import com.dorralin.mlops.bosun.core.workers.BosunActionMsgConsumer;
import com.google.gson.JsonObject;

import io.micronaut.http.HttpResponse;
import io.micronaut.http.MediaType;
import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;
import io.micronaut.http.annotation.QueryValue;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller("/health")
public class HealthController {

    private static final Logger logger = LoggerFactory.getLogger(HealthController.class);

    @Get(produces = MediaType.APPLICATION_JSON)
    public HttpResponse health() {
        logger.debug("/health API called");
        // Without a Bosun config on the shared instance, the endpoint answers 404 with no body
        // instead of reporting zeros.
        if (AgentServerThread.getInstance().getBosunConfig() == null) {
            return HttpResponse.notFound();
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("isCoordinatorRunning", this.isCoordinatorRunning());
        jsonObject.addProperty("runningActionWorkers", this.getRunningActionWorkers());
        return HttpResponse.ok().body(jsonObject.toString());
    }

    @Get(value = "/worker", produces = MediaType.APPLICATION_JSON)
    public HttpResponse workerHealth(@Nullable @QueryValue String workerId) {
        logger.debug("checking health or worker with id : " + workerId);
        if (!validateWorkerId(workerId)) {
            return HttpResponse.badRequest().body("worker id does not match");
        }
        int runningActionWorkers = this.getRunningActionWorkers();
        JsonObject response = new JsonObject();
        response.addProperty("runningActionWorkers", this.getRunningActionWorkers());
        String bodyResponse = response.toString();

        // Zero running action workers is reported as 400 with the same body, e.g.
        // {"runningActionWorkers":0}; one or more gives 200.
        if (runningActionWorkers > 0) {
            return HttpResponse.ok().body(bodyResponse);
        } else {
            return HttpResponse.badRequest().body(bodyResponse);
        }
    }

    private boolean validateWorkerId(String workerId) {
        // A missing id, or no worker set up in this process, accepts any request; otherwise the id
        // must equal the local worker's id exactly.
        if (workerId == null || Bosun.bosunWorker == null) {
            return true;
        }
        return workerId.equals(Bosun.bosunWorker.getId());
    }

    private boolean isCoordinatorRunning() {
        // Reads the static field once, so the null check and the isRunning() call use the same
        // object.
        BosunCoordinator bosunCoordinator = Bosun.bosunCoordinator;
        return bosunCoordinator != null && bosunCoordinator.isRunning();
    }

    private int getRunningActionWorkers() {
        int runningActionWorkers = 0;
        // The array is copied to a local once, so the loop counts over one consistent array. Null
        // means workers were never set up, which counts as zero running.
        BosunActionMsgConsumer[] actionWorkers = Bosun.actionWorkers;
        if (actionWorkers != null) {
            for (BosunActionMsgConsumer actionMsgConsumer : actionWorkers) {
                if (actionMsgConsumer.isRunning()) {
                    runningActionWorkers++;
                }
            }
        }
        return runningActionWorkers;
    }
}
