/*
 * Serves the running configuration as JSON under /config. The root endpoint returns whichever
 * configuration the shared server-thread instance holds. The /channels endpoint builds a list of
 * each channel's type, name and current config from the agent runner.
 */
package com.dorralin.mlops.agent.server.controllers;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.server.AgentServerThread;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.micronaut.http.HttpResponse;
import io.micronaut.http.MediaType;
import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller("/config")
public class ConfigController {

	private static final Logger logger = LoggerFactory.getLogger(ConfigController.class);

	@Get(produces = MediaType.APPLICATION_JSON)
	public HttpResponse index() {
		logger.debug("/config API called");
		// Agent config is checked first, so when both configs are set only the agent config is
		// returned; with neither set, the response is 404.
		if (AgentServerThread.getInstance().getAgentConfig() != null) {
			String bodyResponse = AgentServerThread.getInstance().getAgentConfig().toJson();
			return HttpResponse.ok().body(bodyResponse);
		}
		if (AgentServerThread.getInstance().getBosunConfig() != null) {
			String bodyResponse = AgentServerThread.getInstance().getBosunConfig().toJson();
			return HttpResponse.ok().body(bodyResponse);
		}
		return HttpResponse.notFound();
	}

	@Get(value = "/channels", produces = MediaType.APPLICATION_JSON)
	public String channelsConfig() {
		logger.debug("/config/channels API called");
		// The result is a JSON array with one object per channel, in the order the runner returns
		// its channels.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Requires that an agent runner was set on the shared instance before this endpoint is
		// called.
		List<AgentChannel> channelList = AgentServerThread.getInstance().getAgentRunner().getChannels();
		List<Map<String, Object>> channelsConfigList = new ArrayList<>();
		for (AgentChannel channel : channelList) {
			// Each entry maps type to the channel type's string form, name to the channel name and
			// config to its current config object, which Gson serializes as nested JSON.
			HashMap<String, Object> channelConfig = new HashMap<>();
			channelConfig.put("type", channel.getType().toString());
			channelConfig.put("name", channel.getName());
			channelConfig.put("config", channel.getCurrentConfig());
			channelsConfigList.add(channelConfig);
		}
		return gson.toJson(channelsConfigList);
	}
}
