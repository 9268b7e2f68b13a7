/*
 * Holds the agent and Bosun configuration and the agent runner in one shared static instance, and
 * runs the Micronaut HTTP server on its own thread. Callers fill in the instance through the
 * chained setters before start(), because run() reads the port at that moment. The controllers
 * read the same instance later through getInstance().
 */
package com.dorralin.mlops.agent.server;

import com.dorralin.mlops.agent.AgentRunner;
import com.dorralin.mlops.agent.config.AgentConfig;
import com.dorralin.mlops.bosun.core.config.BosunConfig;

import io.micronaut.runtime.Micronaut;

import java.util.Arrays;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AgentServerThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(AgentServerThread.class);

	private AgentConfig agentConfig;
	private BosunConfig bosunConfig;
	private AgentRunner agentRunner;

	/**
	 * Created when the class loads; the controllers reach the configs and runner through
	 * getInstance() on this one object.
	 */
	private static transient AgentServerThread singleInstance = new AgentServerThread();

	public static AgentServerThread getInstance() {
		return singleInstance;
	}

	private void AgentServerThread() {
	}

	/**
	 * Each setter returns this, so calls can be chained on getInstance() before the thread is
	 * started.
	 */
	public AgentServerThread setAgentConfig(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
		return this;
	}

	public AgentServerThread setBosunConfig(BosunConfig bosunConfig) {
		this.bosunConfig = bosunConfig;
		return this;
	}

	public AgentServerThread setAgentRunner(AgentRunner agentRunner) {
		this.agentRunner = agentRunner;
		return this;
	}

	public AgentConfig getAgentConfig() {
		return agentConfig;
	}

	public AgentRunner getAgentRunner() {
		return agentRunner;
	}

	public BosunConfig getBosunConfig() { return bosunConfig; }

	@Override
	public void run() {
		// Passes the port as a command-line style property, so an agent config port of 8080 gives
		// -micronaut.server.port=8080.
		String[] args = {String.format("-micronaut.server.port=%d", getServerPort())};
		logger.info("Running Server Thread, with args: " + Arrays.toString(args));
		Micronaut.run(AgentServerThread.class, args);
	}

	private int getServerPort() {
		// Agent config wins over Bosun config when both are set; with neither set, the port falls
		// back to BosunConfig's default constant.
		if (agentConfig != null) {
			return agentConfig.getServerPort();
		} else if (bosunConfig != null) {
			return bosunConfig.getServerPort();
		} else {
			// Default Port
			return BosunConfig.DEFAULT_SERVER_PORT;
		}
	}
}
