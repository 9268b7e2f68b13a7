package com.dorralin.mlops.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN: the management agent (Bosun) endpoints of the MLOps service, added to
 * {@link MLOpsServiceStub}. It answers from its own state and records what the agent sends; it
 * decides nothing. The state is one JSON object:
 *
 * <pre>
 * {"predictionEnvironments": {PE_ID: {id, name, platform, plugin, isDeleted, description,
 *                                     importMeta: {...}, supportedModelFormats: [...]}},
 *  "deployments": {DEP_ID: {id, label, status: active|inactive, state, predictionEnvironmentId,
 *                           modelPackageId, createdAt, description, metadata: {...}}},
 *  "modelPackages": {MP_ID: {id, name, modelId, modelExecutionType, modelDescription: {...}}},
 *  "actions": {PE_ID: [{id, action, actionStatus: new|inProgress|success|failed, deploymentId,
 *                      predictionEnvironmentId, parameters: {...}}]},
 *  "peStatus": {PE_ID: last PUT status body}, "deploymentStatus": {DEP_ID: last status of it}}
 * </pre>
 *
 * Endpoints: GET /api/v2/predictionEnvironments/{pe}/, GET .../{pe}/deployments/, POST
 * .../{pe}/actions/ (dequeue: new actions become inProgress), GET .../{pe}/actions/?actionStatus=,
 * PUT .../{pe}/status/ (an action named in a deployment's actionInfo becomes success or failed by
 * that deployment's health), GET /api/v2/deployments/{id}/, GET|PATCH .../{id}/metadata/, PATCH
 * .../{id}/model/ (sets modelPackageId), GET /api/v2/modelPackages/{id}/.
 *
 * <p>With a state file, the state is read from it (again whenever the file changes on disk, so a
 * try can add an action by editing it) and written back after each change. The API version
 * (2.25 or newer: action queue; 2.22 to 2.24: polling) is the one the MLOps stand-in reports.
 *
 * <p>Start by hand: {@code java -cp <test classes and deps> com.dorralin.mlops.stubs.BosunServiceRoutes
 * PORT API_TOKEN API_VERSION STATE_FILE}.
 */
public class BosunServiceRoutes {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private static final Pattern PE_PATH =
            Pattern.compile("/api/v2/predictionEnvironments/([^/]+)/(deployments/|actions/|status/)?");
    private static final Pattern DEPLOYMENT_PATH = Pattern.compile("/api/v2/deployments/([^/]+)/(metadata/|model/)?");
    private static final Pattern PACKAGE_PATH = Pattern.compile("/api/v2/modelPackages/([^/]+)/");

    private JsonObject state;
    private final File stateFile;
    private long stateFileModified;

    public BosunServiceRoutes(JsonObject state, File stateFile) {
        this.state = state;
        this.stateFile = stateFile;
        for (String section : new String[]{"predictionEnvironments", "deployments", "modelPackages", "actions",
                "peStatus", "deploymentStatus"}) {
            if (!state.has(section)) {
                state.add(section, new JsonObject());
            }
        }
    }

    /** Adds the Bosun endpoints to the stand-in; the state comes from the file when it exists. */
    public static BosunServiceRoutes register(MLOpsServiceStub stub, File stateFile) throws IOException {
        JsonObject state = stateFile != null && stateFile.exists()
                ? JsonParser.parseString(Files.readString(stateFile.toPath())).getAsJsonObject() : new JsonObject();
        BosunServiceRoutes routes = new BosunServiceRoutes(state, stateFile);
        routes.save();
        stub.addHandler("/api/v2/predictionEnvironments/", routes::handle);
        stub.addHandler("/api/v2/deployments/", routes::handle);
        stub.addHandler("/api/v2/modelPackages/", routes::handle);
        return routes;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: BosunServiceRoutes PORT API_TOKEN API_VERSION STATE_FILE");
            System.exit(2);
        }
        MLOpsServiceStub stub = new MLOpsServiceStub(Integer.parseInt(args[0]), args[1], args[2]);
        register(stub, new File(args[3]));
        stub.start();
        System.out.println("MLOps service stand-in with Bosun endpoints on " + stub.getUrl()
                + " (API version " + args[2] + ", state " + args[3] + ")");
    }

    /** The live state; change it under {@code synchronized (routes)}. */
    public synchronized JsonObject state() {
        reloadIfChanged();
        return state;
    }

    /** A section of the state, e.g. section("deployments"). */
    public synchronized JsonObject section(String name) {
        return state().getAsJsonObject(name);
    }

    /** Queues an action (actionStatus new) for the PE, as the service does on a user's order. */
    public synchronized void enqueueAction(String peId, String actionId, String action, String deploymentId,
                                           Map<String, Object> parameters) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", actionId);
        entry.addProperty("action", action);
        entry.addProperty("actionStatus", "new");
        entry.addProperty("deploymentId", deploymentId);
        entry.addProperty("predictionEnvironmentId", peId);
        entry.add("parameters", GSON.toJsonTree(parameters));
        actionsOf(peId).add(entry);
        save();
    }

    /** The action's current status, or null. */
    public synchronized String actionStatus(String peId, String actionId) {
        for (JsonElement a : actionsOf(peId)) {
            if (a.getAsJsonObject().get("id").getAsString().equals(actionId)) {
                return a.getAsJsonObject().get("actionStatus").getAsString();
            }
        }
        return null;
    }

    public synchronized void save() {
        if (stateFile == null) {
            return;
        }
        try {
            Files.writeString(stateFile.toPath(), GSON.toJson(state));
            stateFileModified = stateFile.lastModified();
        } catch (IOException e) {
            System.err.println("[bosun-stub] cannot write " + stateFile + ": " + e.getMessage());
        }
    }

    private void reloadIfChanged() {
        if (stateFile != null && stateFile.exists() && stateFile.lastModified() != stateFileModified) {
            try {
                state = JsonParser.parseString(Files.readString(stateFile.toPath())).getAsJsonObject();
                stateFileModified = stateFile.lastModified();
            } catch (IOException | RuntimeException e) {
                System.err.println("[bosun-stub] cannot read " + stateFile + ": " + e.getMessage());
            }
        }
    }

    private JsonArray actionsOf(String peId) {
        JsonObject actions = state().getAsJsonObject("actions");
        if (!actions.has(peId)) {
            actions.add(peId, new JsonArray());
        }
        return actions.getAsJsonArray(peId);
    }

    private JsonObject obj(String section, String id) {
        JsonElement e = section(section).get(id);
        return e == null ? null : e.getAsJsonObject();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m;
        JsonElement answer = null;
        if ((m = PE_PATH.matcher(path)).matches()) {
            String peId = m.group(1);
            String sub = m.group(2) == null ? "" : m.group(2);
            if (obj("predictionEnvironments", peId) == null) {
                MLOpsServiceStub.respond(exchange, 404, "{\"message\": \"Not found\"}");
                return;
            }
            if (sub.isEmpty() && method.equals("GET")) {
                answer = obj("predictionEnvironments", peId);
            } else if (sub.equals("deployments/") && method.equals("GET")) {
                JsonArray data = new JsonArray();
                for (Map.Entry<String, JsonElement> d : section("deployments").entrySet()) {
                    if (peId.equals(d.getValue().getAsJsonObject().get("predictionEnvironmentId").getAsString())) {
                        JsonObject listed = deploymentAnswer(d.getKey());
                        listed.add("modelPackage", obj("modelPackages", modelPackageId(d.getKey())));
                        data.add(listed);
                    }
                }
                answer = page(data);
            } else if (sub.equals("actions/") && method.equals("POST")) {
                int n = JsonParser.parseString(body).getAsJsonObject().get("numEntries").getAsInt();
                JsonArray taken = new JsonArray();
                for (JsonElement a : actionsOf(peId)) {
                    if (taken.size() < n && "new".equals(a.getAsJsonObject().get("actionStatus").getAsString())) {
                        a.getAsJsonObject().addProperty("actionStatus", "inProgress");
                        taken.add(a);
                    }
                }
                answer = new JsonObject();
                answer.getAsJsonObject().add("actions", taken);
            } else if (sub.equals("actions/") && method.equals("GET")) {
                String wanted = query != null && query.startsWith("actionStatus=") ? query.substring(13) : null;
                JsonArray data = new JsonArray();
                for (JsonElement a : actionsOf(peId)) {
                    if (wanted == null || wanted.equals(a.getAsJsonObject().get("actionStatus").getAsString())) {
                        data.add(a);
                    }
                }
                answer = page(data);
            } else if (sub.equals("status/") && method.equals("PUT")) {
                JsonObject status = JsonParser.parseString(body).getAsJsonObject();
                section("peStatus").add(peId, status);
                answer = new JsonObject();
                for (JsonElement d : status.getAsJsonArray("deployments")) {
                    JsonObject dep = d.getAsJsonObject();
                    section("deploymentStatus").add(dep.get("id").getAsString(), dep);
                    JsonElement info = dep.get("actionInfo");
                    if (info != null && info.isJsonObject() && info.getAsJsonObject().has("actionId")) {
                        String actionId = info.getAsJsonObject().get("actionId").getAsString();
                        boolean ok = "passing".equalsIgnoreCase(dep.get("health").getAsString());
                        for (JsonElement a : actionsOf(peId)) {
                            if (a.getAsJsonObject().get("id").getAsString().equals(actionId)) {
                                a.getAsJsonObject().addProperty("actionStatus", ok ? "success" : "failed");
                            }
                        }
                    }
                }
            }
        } else if ((m = DEPLOYMENT_PATH.matcher(path)).matches() && obj("deployments", m.group(1)) != null) {
            String id = m.group(1);
            String sub = m.group(2) == null ? "" : m.group(2);
            JsonObject deployment = obj("deployments", id);
            if (!deployment.has("metadata")) {
                deployment.add("metadata", new JsonObject());
            }
            if (sub.isEmpty() && method.equals("GET")) {
                answer = deploymentAnswer(id);
                JsonObject pkg = new JsonObject();
                JsonObject full = obj("modelPackages", modelPackageId(id));
                pkg.addProperty("id", modelPackageId(id));
                pkg.add("name", full == null ? null : full.get("name"));
                answer.getAsJsonObject().add("modelPackage", pkg);
            } else if (sub.equals("metadata/") && method.equals("GET")) {
                answer = deployment.get("metadata");
            } else if (sub.equals("metadata/") && method.equals("PATCH")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    deployment.getAsJsonObject("metadata").add(e.getKey(), e.getValue());
                }
                answer = deployment.get("metadata");
            } else if (sub.equals("model/") && method.equals("PATCH")) {
                deployment.add("modelPackageId", JsonParser.parseString(body).getAsJsonObject().get("modelPackageId"));
                answer = new JsonObject();
            }
        } else if ((m = PACKAGE_PATH.matcher(path)).matches() && method.equals("GET")) {
            answer = obj("modelPackages", m.group(1));
        }
        if (answer == null) {
            MLOpsServiceStub.respond(exchange, 404, "{\"message\": \"Not found\"}");
            return;
        }
        if (!method.equals("GET")) {
            save();
        }
        MLOpsServiceStub.respond(exchange, 200, answer.toString());
    }

    private String modelPackageId(String deploymentId) {
        return obj("deployments", deploymentId).get("modelPackageId").getAsString();
    }

    /** A deployment as the service shows it: its fields without the stand-in's own ones. */
    private JsonObject deploymentAnswer(String deploymentId) {
        JsonObject answer = obj("deployments", deploymentId).deepCopy();
        answer.remove("metadata");
        answer.remove("modelPackageId");
        answer.remove("predictionEnvironmentId");
        return answer;
    }

    private static JsonObject page(JsonArray data) {
        JsonObject page = new JsonObject();
        page.addProperty("count", data.size());
        page.addProperty("totalCount", data.size());
        page.add("next", null);
        page.add("previous", null);
        page.add("data", data);
        return page;
    }
}
