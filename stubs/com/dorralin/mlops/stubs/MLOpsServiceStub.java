package com.dorralin.mlops.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * STAND-IN for the MLOps service (the maker's HTTP server), for tests and for trying the agent
 * by hand. Built on the JDK's com.sun.net.httpserver; it is not the real service.
 *
 * <p>Endpoints: GET /api/v2/version/ (answers the API version it was started with);
 * POST /api/v2/deployments/{id}/predictionRequests|predictionInputs|actuals|predictionStats/fromJSON/
 * (202, or 422 for a body that is not JSON); POST /api/v2/remoteEvents/ (201); PUT
 * /api/v2/mlops/predictionEnvironments/{id}/monitoringAgents/stats/ (202). Every request must carry
 * "Authorization: Bearer TOKEN" or "Token TOKEN" with the token it was started with, else 401.
 * Other paths answer 404 unless a handler was added for them with {@link #addHandler}.
 *
 * <p>Every authorized request is kept in memory ({@link #received}), printed on stdout, and, when a
 * file was given, appended to it as one JSON line.
 *
 * <p>Start by hand: {@code java -cp <test classes and deps> com.dorralin.mlops.stubs.MLOpsServiceStub
 * PORT API_TOKEN [API_VERSION (default 2.28)] [RECORD_FILE]}; PORT 0 picks a free port.
 */
public class MLOpsServiceStub {

    /** One request that the stand-in received. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;
        public final Map<String, List<String>> headers;

        Received(String method, String path, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
        }

        /** The deployment id in a /api/v2/deployments/{id}/... path, else null. */
        public String deploymentId() {
            String[] parts = path.split("/");
            return parts.length > 4 && "deployments".equals(parts[3]) ? parts[4] : null;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private static final Pattern DATA_POST = Pattern.compile(
            "/api/v2/deployments/[^/]+/(predictionRequests|predictionInputs|actuals|predictionStats)/fromJSON/");
    private static final Pattern STATS_PUT = Pattern.compile(
            "/api/v2/mlops/predictionEnvironments/[^/]+/monitoringAgents/stats/");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String apiToken;
    private volatile String apiVersion;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, HttpHandler>> extraHandlers = new CopyOnWriteArrayList<>();
    private final AtomicInteger forcedCount = new AtomicInteger();
    private volatile int forcedStatus;
    private volatile String recordFile;

    public MLOpsServiceStub(int port, String apiToken, String apiVersion) throws IOException {
        this.apiToken = apiToken;
        this.apiVersion = apiVersion;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: MLOpsServiceStub PORT API_TOKEN [API_VERSION] [RECORD_FILE]");
            System.exit(2);
        }
        MLOpsServiceStub stub = new MLOpsServiceStub(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? args[2] : "2.28");
        if (args.length > 3) {
            stub.recordTo(args[3]);
        }
        stub.start();
        System.out.println("MLOps service stand-in listening on " + stub.getUrl()
                + " (API version " + stub.apiVersion + ")");
    }

    public MLOpsServiceStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Base URL, e.g. http://localhost:PORT */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Appends each received request to this file as a JSON line. */
    public MLOpsServiceStub recordTo(String file) {
        this.recordFile = file;
        return this;
    }

    /** The API version that GET /api/v2/version/ reports, "major.minor". */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /** The next {@code times} authorized requests are answered with {@code status} and not handled. */
    public void respondNext(int status, int times) {
        forcedStatus = status;
        forcedCount.set(times);
    }

    /**
     * Adds a handler for paths starting with {@code pathPrefix} that the built-in endpoints do not
     * serve (longest prefix wins). The token is checked and the request recorded before it runs;
     * its body can still be read from the exchange.
     */
    public void addHandler(String pathPrefix, HttpHandler handler) {
        extraHandlers.add(Map.entry(pathPrefix, handler));
    }

    /** All requests received so far, oldest first. */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Requests with this method whose path contains {@code pathPart}, oldest first. */
    public List<Received> received(String method, String pathPart) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.method.equals(method) && r.path.contains(pathPart)) {
                result.add(r);
            }
        }
        return result;
    }

    public void clearReceived() {
        received.clear();
    }

    /** Sends a response with a JSON (or empty) body. */
    public static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !(auth.equals("Bearer " + apiToken) || auth.equals("Token " + apiToken))) {
                System.out.println("[mlops-stub] 401 " + method + " " + path);
                respond(exchange, 401, "{\"message\": \"Invalid Authorization header. No credentials provided.\"}");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.setStreams(new ByteArrayInputStream(body), null);
            keep(new Received(method, path, new String(body, StandardCharsets.UTF_8),
                    Map.copyOf(exchange.getRequestHeaders())));

            if (forcedCount.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                respond(exchange, forcedStatus, "{\"message\": \"forced status\"}");
            } else if (method.equals("GET") && path.equals("/api/v2/version/")) {
                String[] v = apiVersion.split("\\.");
                respond(exchange, 200, String.format("{\"versionString\": \"%s\", \"major\": %s, \"minor\": %s}",
                        apiVersion, v[0], v.length > 1 ? v[1] : "0"));
            } else if (method.equals("POST") && DATA_POST.matcher(path).matches()) {
                respond(exchange, isJson(body) ? 202 : 422, "{\"message\": \"ok\"}");
            } else if (method.equals("POST") && path.equals("/api/v2/remoteEvents/")) {
                respond(exchange, 201, "{\"id\": \"" + received.size() + "\"}");
            } else if (method.equals("PUT") && STATS_PUT.matcher(path).matches()) {
                respond(exchange, 202, null);
            } else {
                HttpHandler handler = null;
                int longest = -1;
                for (Map.Entry<String, HttpHandler> entry : extraHandlers) {
                    if (path.startsWith(entry.getKey()) && entry.getKey().length() > longest) {
                        handler = entry.getValue();
                        longest = entry.getKey().length();
                    }
                }
                if (handler != null) {
                    handler.handle(exchange);
                } else {
                    respond(exchange, 404, "{\"message\": \"Not found\"}");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(exchange, 500, "{\"message\": \"stand-in error\"}");
        } finally {
            exchange.close();
        }
    }

    private static boolean isJson(byte[] body) {
        try {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return json.isJsonObject() || json.isJsonArray();
        } catch (JsonParseException e) {
            return false;
        }
    }

    private void keep(Received r) {
        received.add(r);
        System.out.println("[mlops-stub] " + r);
        String file = recordFile;
        if (file != null) {
            synchronized (this) {
                try (Writer w = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                    JsonObject line = new JsonObject();
                    line.addProperty("method", r.method);
                    line.addProperty("path", r.path);
                    if (isJson(r.body.getBytes(StandardCharsets.UTF_8))) {
                        line.add("body", JsonParser.parseString(r.body));
                    } else {
                        line.addProperty("body", r.body);
                    }
                    w.write(line + System.lineSeparator());
                } catch (IOException e) {
                    System.err.println("[mlops-stub] cannot write " + file + ": " + e.getMessage());
                }
            }
        }
    }
}
