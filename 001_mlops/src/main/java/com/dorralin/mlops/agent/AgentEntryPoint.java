/*
 * Starts an Agent on a new background thread, either from a JSON string or from command-line
 * arguments, and forwards status queries to it. The agent is held in a static field that each
 * constructor call replaces, so the static getters always refer to the most recently constructed
 * instance.
 */
package com.dorralin.mlops.agent;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentEntryPoint {
    protected static final Logger logger = LoggerFactory.getLogger(AgentEntryPoint.class);
    private static Agent agent;
    static Thread agent_thread = null;

    public AgentEntryPoint() {
        agent = new Agent();
    }

    public Agent startAgent(String args) {
        logger.info("Running MLOps Agent with config: " + args);
        // Returns right after the thread starts, so the returned Agent may not be active yet.
        agent_thread = new Thread(() -> agent.run(args));
        agent_thread.start();
        return agent;
    }

    public Agent startAgentCmd(String[] args) {
        logger.info("Running MLOps Agent with command args: " + Arrays.toString(args));
        agent_thread = new Thread(() -> agent.runCmd(args));
        agent_thread.start();
        return agent;
    }

    public static String getAgentStats() {
        return agent.getRunnerJsonStats();
    }

    public int getNumRecordsProcessed() {
        return agent.getNumRecordsProcessed();
    }
    /**
     * Only the null case is guarded; otherwise the call is passed to Agent.stop, which does
     * nothing when no runner is running.
     */
    public void shutdown() {
        if(agent == null) {
            logger.error("Agent shutdown: Agent not running.");
            return;
        }
        logger.info("Signaling agent to shutdown.");
        agent.stop();
    }

    public static boolean isActive() {
        return agent.isActive();
    }

    public static String gotException() {
        return agent.gotException();
    }
}
