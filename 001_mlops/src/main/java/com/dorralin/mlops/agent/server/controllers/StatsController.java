/*
 * Exposes the agent's shared statistics object at /stats, returning that object's own JSON
 * serialization unchanged.
 */
package com.dorralin.mlops.agent.server.controllers;

import com.dorralin.mlops.agent.AgentStats;

import io.micronaut.http.MediaType;
import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller("/stats")
public class StatsController {

	private static final Logger logger = LoggerFactory.getLogger(StatsController.class);

	@Get(produces = MediaType.APPLICATION_JSON)
	public String index() {
		logger.debug("Stats API called");
		// Fetches the shared instance on every request, so each call reflects its current values.
		AgentStats agentStats = AgentStats.getInstance();
		return agentStats.toJson();
	}
}
