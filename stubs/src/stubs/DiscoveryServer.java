// Stand-in for the discovery and authentication server that streamfinder talks to, which cannot be
// had here. It logs in the users of its data file, makes tickets and answers discovery queries
// over the sources of that file, holding a query open while nothing has changed (a long poll).
// Sessions live in memory only.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Serves POST /auth/login, /auth/makeTicket and /discover on localhost. The data file holds
 * "users" ({"name", "password"}) and "sources" in the wire form of a source, each with an
 * optional "scope"; it is read again at each check.
 */
public class DiscoveryServer {

  /** Arguments: data file, port, and an optional hold time in seconds (20 by default). */
  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("Usage: DiscoveryServer DATA_FILE PORT [HOLD_SECONDS]");
      System.exit(2);
    }
    Duration hold = Duration.ofSeconds(args.length > 2 ? Long.parseLong(args[2]) : 20);
    DiscoveryServer server = new DiscoveryServer(Paths.get(args[0]), Integer.parseInt(args[1]), hold);
    System.out.println("Discovery server listening on http://localhost:" + server.getPort());
  }

  /** Starts serving at once; port 0 picks a free port. */
  public DiscoveryServer(Path dataFile, int port, Duration hold) throws IOException {
    this.dataFile = dataFile;
    this.hold = hold;
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/auth/login", exchange -> handle(exchange, this::login));
    server.createContext("/auth/makeTicket", exchange -> handle(exchange, this::makeTicket));
    server.createContext("/discover", exchange -> handle(exchange, this::discover));
    server.setExecutor(executor);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Stops at once, ending held queries and forgetting all sessions. */
  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  interface Endpoint {
    void serve(HttpExchange exchange, byte[] body) throws Exception;
  }

  void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
    try {
      endpoint.serve(exchange, exchange.getRequestBody().readAllBytes());
    } catch (Exception e) {
      respond(exchange, 500, mapper.createObjectNode().put("error", String.valueOf(e.getMessage())));
    } finally {
      exchange.close();
    }
  }

  /** Form fields username and accessToken, the latter holding the password. */
  void login(HttpExchange exchange, byte[] body) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
      String[] pair = field.split("=", 2);
      if (pair.length == 2)
        form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
    }
    String username = form.get("username");
    boolean known = false;
    for (JsonNode user : readData().path("users"))
      known |= user.path("name").asText().equals(username) && user.path("password").asText().equals(form.get("accessToken"));
    if (!known) {
      respond(exchange, 200, mapper.createObjectNode().put("status", "FAILURE"));
      return;
    }
    String sessionId = UUID.randomUUID().toString();
    sessions.add(sessionId);
    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/");
    respond(exchange, 200, mapper.createObjectNode().put("status", "SUCCESS").put("sessionId", sessionId)
        .put("accessToken", UUID.randomUUID().toString()));
  }

  /** A new ticket for any session; the body's clientId is not kept. */
  void makeTicket(HttpExchange exchange, byte[] body) throws IOException {
    if (!hasSession(exchange)) {
      respond(exchange, 401, mapper.createObjectNode());
      return;
    }
    respond(exchange, 200, mapper.createObjectNode().put("ticket", UUID.randomUUID().toString()));
  }

  /**
   * Answers at once when the matching sources differ from the request's "state"; otherwise checks
   * again every few hundred milliseconds until they differ or the hold time passes.
   */
  void discover(HttpExchange exchange, byte[] body) throws IOException, InterruptedException {
    if (!hasSession(exchange)) {
      respond(exchange, 401, mapper.createObjectNode());
      return;
    }
    JsonNode query = mapper.readTree(body);
    Set<JsonNode> state = new HashSet<>();
    query.path("state").forEach(state::add);
    long deadline = System.nanoTime() + hold.toNanos();
    Set<JsonNode> found = match(query);
    while (found.equals(state) && System.nanoTime() < deadline) {
      Thread.sleep(CHECK_MS);
      found = match(query);
    }
    ArrayNode connections = mapper.createArrayNode().addAll(found);
    respond(exchange, 200, mapper.createObjectNode().set("streamConnections", connections));
  }

  /** The data file's sources that the query asks for, without their scope field. */
  Set<JsonNode> match(JsonNode query) throws IOException {
    Set<String> excludes = new HashSet<>();
    query.path("excludes").forEach(name -> excludes.add(name.asText()));
    Set<String> protocols = new HashSet<>();
    query.path("protocols").forEach(protocol -> protocols.add(protocol.asText()));
    JsonNode scope = query.get("scope");

    Set<JsonNode> found = new HashSet<>();
    for (JsonNode source : readData().path("sources")) {
      boolean asked = false;
      for (JsonNode stream : query.path("streams"))
        asked |= stream.path("group").asText().equals(source.path("group").asText())
            && Pattern.matches(stream.path("name").asText(), source.path("stream").asText());
      if (!asked || excludes.contains(source.path("name").asText()))
        continue;
      if (!protocols.isEmpty() && !protocols.contains(source.path("uri").path("protocol").asText()))
        continue;
      if (scope != null && !scope.asText().equals(source.path("scope").asText(null)))
        continue;
      ObjectNode entry = source.deepCopy();
      entry.remove("scope");
      found.add(entry);
    }
    return found;
  }

  boolean hasSession(HttpExchange exchange) {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookies == null)
      return false;
    for (String cookie : cookies.split(";")) {
      String[] pair = cookie.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1]))
        return true;
    }
    return false;
  }

  JsonNode readData() throws IOException {
    return mapper.readTree(dataFile.toFile());
  }

  void respond(HttpExchange exchange, int status, JsonNode json) throws IOException {
    byte[] bytes = mapper.writeValueAsBytes(json);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  final Path dataFile;
  final Duration hold;
  final HttpServer server;
  final ExecutorService executor = Executors.newCachedThreadPool();
  final Set<String> sessions = ConcurrentHashMap.newKeySet();
  final ObjectMapper mapper = new ObjectMapper();

  static final String SESSION_COOKIE = "session";
  static final long CHECK_MS = 250;
}
