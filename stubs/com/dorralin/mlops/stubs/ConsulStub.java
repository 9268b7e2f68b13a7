/*
 * Serves an in-memory imitation of the Consul agent endpoints on one localhost HTTP server,
 * covering service registration and health, sessions, and the key/value store with session locks.
 * Every request goes through one synchronized handler, which first drops expired sessions with
 * their locks and then dispatches on the path. The test accessors share that lock and the same
 * maps. A single counter, bumped by registrations and key/value writes, is sent as X-Consul-Index
 * and used for every index in replies.
 */
package com.dorralin.mlops.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * STAND-IN for a Consul agent (no Consul server is served here): the HTTP calls that the
 * com.orbitz.consul consul-client 1.5.3 makes for the management agent's configuration service.
 * All state is in memory.
 *
 * <p>Endpoints: GET /v1/agent/self, /v1/status/leader; PUT /v1/agent/service/register,
 * /v1/agent/service/deregister/{id}; GET /v1/agent/services; GET /v1/health/service/{name}
 * (?passing: a service whose registration has an HTTP check is passing when that URL answers 2xx
 * now); PUT /v1/session/create (TTL honoured), /v1/session/renew/{id}, /v1/session/destroy/{id};
 * GET|PUT|DELETE /v1/kv/{key} with ?acquire=, ?release=, ?recurse and ?keys. A destroyed or
 * expired session releases its locks.
 *
 * <p>Start by hand: {@code java -cp <test classes and deps> com.dorralin.mlops.stubs.ConsulStub PORT}.
 */
public class ConsulStub {
    private final HttpServer server;
    private final Map<String, JsonObject> services = new LinkedHashMap<>();
    private final Map<String, Long> sessionExpiry = new LinkedHashMap<>();
    private final Map<String, Long> sessionTtl = new LinkedHashMap<>();
    private final TreeMap<String, String> kv = new TreeMap<>();
    private final Map<String, String> kvSession = new LinkedHashMap<>();
    private long index = 1;

    public ConsulStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ConsulStub stub = new ConsulStub(args.length > 0 ? Integer.parseInt(args[0]) : 8500).start();
        System.out.println("Consul stand-in listening on " + stub.getUrl());
    }

    public ConsulStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** A copy of the key/value store. */
    public synchronized Map<String, String> kv() {
        expireSessions();
        return new TreeMap<>(kv);
    }

    /** The session holding the lock on this key, or null. */
    public synchronized String lockHolder(String key) {
        expireSessions();
        return kvSession.get(key);
    }

    /** Ids of the registered services. */
    public synchronized java.util.Set<String> serviceIds() {
        return new java.util.TreeSet<>(services.keySet());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            expireSessions();
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            // Only passing, acquire, release, recurse and keys are read, so blocking queries
            // (?index, ?wait) answer at once rather than waiting for a change as Consul does.
            Map<String, String> query = query(uri.getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[consul-stub] " + method + " " + uri + (body.isEmpty() ? "" : " " + body));
            if (path.equals("/v1/agent/self")) {
                // Fixed reply with a few fields, where a real agent reports its own configuration.
                respond(exchange, 200, "{\"Config\": {\"Datacenter\": \"dc1\", \"NodeName\": \"stub\"},"
                        + " \"Member\": {\"Name\": \"stub\", \"Addr\": \"127.0.0.1\", \"Port\": 8301, \"Status\": 1}}");
            } else if (path.equals("/v1/status/leader")) {
                // Always the same leader address, where Consul reports the actual leader.
                respond(exchange, 200, "\"127.0.0.1:8300\"");
            } else if (path.equals("/v1/agent/service/register")) {
                JsonObject registration = JsonParser.parseString(body).getAsJsonObject();
                services.put(idOf(registration), registration);
                index++;
                respond(exchange, 200, "");
            } else if (path.startsWith("/v1/agent/service/deregister/")) {
                services.remove(path.substring("/v1/agent/service/deregister/".length()));
                index++;
                respond(exchange, 200, "");
            } else if (path.equals("/v1/agent/services")) {
                JsonObject all = new JsonObject();
                services.forEach((id, reg) -> all.add(id, service(reg)));
                respond(exchange, 200, all.toString());
            } else if (path.startsWith("/v1/health/service/")) {
                String name = path.substring("/v1/health/service/".length());
                JsonArray nodes = new JsonArray();
                for (JsonObject reg : services.values()) {
                    // Probes the HTTP check on each health query (1 s connect, 2 s read timeout),
                    // where a real agent reports the result of its last periodic run.
                    boolean passing = checkPasses(reg);
                    if (name.equals(reg.get("Name").getAsString()) && (passing || !query.containsKey("passing"))) {
                        JsonObject node = new JsonObject();
                        node.add("Node", JsonParser.parseString("{\"Node\": \"stub\", \"Address\": \"127.0.0.1\"}"));
                        node.add("Service", service(reg));
                        JsonObject check = new JsonObject();
                        check.addProperty("Node", "stub");
                        check.addProperty("CheckID", "service:" + idOf(reg));
                        check.addProperty("Name", "Service check");
                        check.addProperty("Status", passing ? "passing" : "critical");
                        check.addProperty("ServiceID", idOf(reg));
                        JsonArray checks = new JsonArray();
                        checks.add(check);
                        node.add("Checks", checks);
                        nodes.add(node);
                    }
                }
                respond(exchange, 200, nodes.toString());
            } else if (path.equals("/v1/session/create")) {
                JsonObject session = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                String id = UUID.randomUUID().toString();
                // parseSeconds keeps only the digits, so "1m" gives 1 s and "1.5s" gives 15 s,
                // where Consul parses them as durations (60 s and 1.5 s).
                long ttl = session.has("TTL") ? parseSeconds(session.get("TTL").getAsString()) * 1000 : 0;
                sessionTtl.put(id, ttl);
                sessionExpiry.put(id, ttl > 0 ? System.currentTimeMillis() + ttl : Long.MAX_VALUE);
                respond(exchange, 200, "{\"ID\": \"" + id + "\"}");
            } else if (path.startsWith("/v1/session/renew/")) {
                String id = path.substring("/v1/session/renew/".length());
                if (!sessionExpiry.containsKey(id)) {
                    respond(exchange, 404, "Session id '" + id + "' not found");
                    return;
                }
                long ttl = sessionTtl.get(id);
                sessionExpiry.put(id, ttl > 0 ? System.currentTimeMillis() + ttl : Long.MAX_VALUE);
                respond(exchange, 200, "[{\"ID\": \"" + id + "\", \"Node\": \"stub\", \"LockDelay\": 15000000000,"
                        + " \"Behavior\": \"release\", \"CreateIndex\": " + index + ", \"Checks\": [],"
                        + " \"TTL\": \"" + ttl / 1000 + "s\"}]");
            } else if (path.startsWith("/v1/session/destroy/")) {
                dropSession(path.substring("/v1/session/destroy/".length()));
                respond(exchange, 200, "true");
            } else if (path.startsWith("/v1/kv/")) {
                kv(exchange, method, URLDecoder.decode(path.substring("/v1/kv/".length()), StandardCharsets.UTF_8),
                        query, body);
            } else {
                respond(exchange, 404, "not served by the Consul stand-in");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void kv(HttpExchange exchange, String method, String key, Map<String, String> query, String body)
            throws IOException {
        if (method.equals("PUT")) {
            if (query.containsKey("acquire")) {
                String session = query.get("acquire");
                String holder = kvSession.get(key);
                if (!sessionExpiry.containsKey(session) || (holder != null && !holder.equals(session))) {
                    respond(exchange, 200, "false");
                    return;
                }
                kvSession.put(key, session);
            } else if (query.containsKey("release")) {
                if (query.get("release").equals(kvSession.get(key))) {
                    kvSession.remove(key);
                }
            }
            kv.put(key, body);
            index++;
            respond(exchange, 200, "true");
        } else if (method.equals("DELETE")) {
            if (query.containsKey("recurse")) {
                kv.keySet().removeIf(k -> k.startsWith(key));
            } else {
                kv.remove(key);
            }
            index++;
            respond(exchange, 200, "true");
        } else if (query.containsKey("keys")) {
            JsonArray keys = new JsonArray();
            kv.keySet().stream().filter(k -> k.startsWith(key)).forEach(keys::add);
            respond(exchange, keys.size() == 0 ? 404 : 200, keys.size() == 0 ? "" : keys.toString());
        } else {
            JsonArray entries = new JsonArray();
            for (Map.Entry<String, String> e : kv.entrySet()) {
                if (query.containsKey("recurse") ? e.getKey().startsWith(key) : e.getKey().equals(key)) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("Key", e.getKey());
                    entry.addProperty("Value", Base64.getEncoder().encodeToString(
                            e.getValue().getBytes(StandardCharsets.UTF_8)));
                    entry.addProperty("Flags", 0);
                    // Both indexes are the current global counter and LockIndex is only 0 or 1,
                    // unlike Consul's per-key indexes and acquisition count.
                    entry.addProperty("CreateIndex", index);
                    entry.addProperty("ModifyIndex", index);
                    entry.addProperty("LockIndex", kvSession.containsKey(e.getKey()) ? 1 : 0);
                    if (kvSession.containsKey(e.getKey())) {
                        entry.addProperty("Session", kvSession.get(e.getKey()));
                    }
                    entries.add(entry);
                }
            }
            respond(exchange, entries.size() == 0 ? 404 : 200, entries.size() == 0 ? "" : entries.toString());
        }
    }

    private static JsonObject service(JsonObject reg) {
        JsonObject service = new JsonObject();
        service.addProperty("ID", idOf(reg));
        service.addProperty("Service", reg.get("Name").getAsString());
        service.add("Tags", reg.has("Tags") ? reg.get("Tags") : new JsonArray());
        // Address and Port are always empty and 0, whatever the registration gave.
        service.addProperty("Address", "");
        service.addProperty("Port", 0);
        return service;
    }

    /** Runs the registration's HTTP check, if it has one. */
    private static boolean checkPasses(JsonObject reg) {
        JsonElement check = reg.get("Check");
        String url = check != null && check.isJsonObject() ? field(check.getAsJsonObject(), "HTTP", "Http") : null;
        if (url == null) {
            return true;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(url)
                    .toURL().openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            int code = c.getResponseCode();
            c.disconnect();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            return false;
        }
    }

    /** The registration's service id (the client writes "Id", the HTTP API documents "ID"). */
    private static String idOf(JsonObject reg) {
        return field(reg, "ID", "Id");
    }

    private static String field(JsonObject obj, String... names) {
        for (String name : names) {
            if (obj.has(name) && !obj.get(name).isJsonNull()) {
                return obj.get(name).getAsString();
            }
        }
        return null;
    }

    private void expireSessions() {
        long now = System.currentTimeMillis();
        for (String id : new ArrayList<>(sessionExpiry.keySet())) {
            if (sessionExpiry.get(id) < now) {
                dropSession(id);
            }
        }
    }

    private void dropSession(String id) {
        sessionExpiry.remove(id);
        sessionTtl.remove(id);
        kvSession.values().removeIf(id::equals);
    }

    private static long parseSeconds(String ttl) {
        return Long.parseLong(ttl.replaceAll("[^0-9]", ""));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                String[] kv = part.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(index));
        exchange.getResponseHeaders().set("X-Consul-Knownleader", "true");
        exchange.getResponseHeaders().set("X-Consul-Lastcontact", "0");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
