package almerix.lib.streamfinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import almerix.lib.streamfinder.internal.DiscoveryClient;
import almerix.lib.streamfinder.internal.SourceJson;
import almerix.lib.streamfinder.internal.StreamJson;
import almerix.lib.streamfinder.internal.Utils;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

import play.libs.ws.StandaloneWSClient;
import play.libs.ws.StandaloneWSResponse;

/**
 * Polls the discovery server in a loop once started and reports changes through the listener
 * lists. The fields lastRequest, started and currentSources are read and written under this
 * object's lock.
 */
public class Discoverer {

  /** Construct this object from a configuration. No network requests are made until start()
   * is called, so register listeners before calling it.
   */
  @AssistedInject
  public Discoverer(@Assisted StreamfinderConfig config, @Named("SF_HTTP_CLIENT") StandaloneWSClient httpClient,
                    SessionFactory sessionFactory) {
    this(config, httpClient, sessionFactory, null);
  }

  @AssistedInject
  public Discoverer(@Assisted StreamfinderConfig config, @Named("SF_HTTP_CLIENT") StandaloneWSClient httpClient,
                    SessionFactory sessionFactory, @Assisted("scope") String scope) {
    discoveryClient = new DiscoveryClient(config.getUsername(), config.getPassword(), config.getDiscoveryUri(),
        httpClient, sessionFactory);
    connectListeners = new CopyOnWriteArrayList<>();
    disconnectListeners = new CopyOnWriteArrayList<>();
    errorListeners = new CopyOnWriteArrayList<>();
    updateListeners = new CopyOnWriteArrayList<>();
    isLoggedIn = new AtomicBoolean(false);
    lastRequest = null;
    currentSources = new HashSet<>();
    started = false;
    discoverRetryMs = config.getDiscoverRetryMs();
    this.httpClient = httpClient;
    // The scope is kept only when the config enables discovery by scope. Otherwise it is dropped
    // and no "scope" field is sent.
    if (config.isDiscoverByScope())
      this.scope = scope;
    else
      this.scope = null;
  }

  @AssistedInject
  public Discoverer(@Assisted("username") String username, @Assisted("password") String password, @Assisted("discoveryUrl") String discoveryUrl,
                    @Assisted("pollRateS") long pollRateS, @Named("SF_HTTP_CLIENT") StandaloneWSClient httpClient,
                    SessionFactory sessionFactory) {
    this(new StreamfinderConfig(username, password, discoveryUrl, ""), httpClient, sessionFactory, null);
  }

  @AssistedInject
  public Discoverer(@Assisted("username") String username, @Assisted("password") String password, @Assisted("discoveryUrl") String discoveryUrl,
                    @Assisted("scope") String scope, @Assisted("pollRateS") long pollRateS, @Named("SF_HTTP_CLIENT") StandaloneWSClient httpClient,
                    SessionFactory sessionFactory) {
    this(new StreamfinderConfig(username, password, discoveryUrl, "", true), httpClient, sessionFactory, scope);
  }

  @AssistedInject
  public Discoverer(@Assisted("username") String username, @Assisted("password") String password, @Assisted("discoveryUrl") String discoveryUrl,
                    @Named("SF_HTTP_CLIENT") StandaloneWSClient httpClient, SessionFactory sessionFactory) {
    this(username, password, discoveryUrl, 0L, httpClient, sessionFactory);
  }

  @AssistedInject
  public Discoverer(@Assisted("username") String username, @Assisted("password") String password, @Assisted("discoveryUrl") String discoveryUrl,
                    @Assisted("scope") String scope, @Named("SF_HTTP_CLIENT") StandaloneWSClient httpClient, SessionFactory sessionFactory) {
    this(username, password, discoveryUrl, scope, 0L, httpClient, sessionFactory);
  }

  /** Construct this object from a JSON configuration file. */
  @AssistedInject
  public Discoverer(@Assisted String file, @Named("SF_HTTP_CLIENT") StandaloneWSClient httpClient, SessionFactory sessionFactory) {
    this(config(file), httpClient, sessionFactory, null);
  }

  /** Add a listener to the connect event.
   * Emitted when this object has successfully connected to the discovery server.
   * @return this object
   */
  public Discoverer onConnected(Consumer<String> handler) {
    if (handler == null)
      throw new IllegalArgumentException("Handler cannot be null");
    connectListeners.add(handler);
    return this;
  }

  /** Add a listener to the disconnect event.
   * Emitted when this object has lost its authenticated session with the discovery server.
   * @return this object
   */
  public Discoverer onDisconnected(Consumer<String> handler) {
    if (handler == null)
      throw new IllegalArgumentException("Handler cannot be null");
    disconnectListeners.add(handler);
    return this;
  }

  /** Add a listener to the error event.
   * Emitted when this object encounters an exception.
   * @return this object
   */
  public Discoverer onError(Consumer<Throwable> handler) {
    if (handler == null)
      throw new IllegalArgumentException("Handler cannot be null");
    errorListeners.add(handler);
    return this;
  }

  /** Add a listener to the update event.
   * Emitted when the list of current sources changes, or when start is called.
   * @return this object
   */
  public Discoverer onUpdate(Consumer<List<Source>> handler) {
    if (handler == null)
      throw new IllegalArgumentException("Handler cannot be null");
    updateListeners.add(handler);
    return this;
  }

  /** Reports whether this object is currently polling for updates.*/
  public synchronized boolean isStarted() {
    return started;
  }

  /** Starts polling for updates from the discovery server. */
  public synchronized void start() {
    // Emitted on every call, even when already started, so listeners registered late still receive
    // the current snapshot.
    emitUpdate(currentSources);
    if (isStarted())
      return;
    started = true;
    // Only the first call starts the loop; later rounds are chained from doRequest itself.
    doRequest();
  }

  /** Stops polling, clears the current sources and closes the HTTP client. */
  public synchronized void shutdown() throws IOException {
    // Clearing lastRequest makes any in-flight round stale, so its result is discarded and
    // loopIfLatest ends the loop.
    lastRequest = null;
    started = false;
    // Listeners get an empty update only if sources were known before.
    setCurrentSources(new HashSet<>());
    httpClient.close();
  }

  /** Perform a discovery query if polling has started; otherwise do nothing.
   * Errors are reported through the registered error handlers.
   */
  CompletionStage<Void> update() {
    // Each call while started begins a new round and supersedes the previous one, so only one loop
    // keeps running.
    if (isStarted())
      return doRequest();
    else
      return CompletableFuture.completedFuture(null);
  }

  synchronized CompletionStage<Void> doRequest() {
    // A failed login is reported and turned into a null token, so the round still goes through
    // monitorAuthentication and the query.
    CompletionStage<Set<Source>> request = discoveryClient.doLogin().exceptionally(this::handleNetworkError)
        .thenApply(this::monitorAuthentication)
        .thenCompose(this::doQuery);
    // The request stage itself identifies the current round; setSourceIfLatest and loopIfLatest
    // compare against it by identity.
    lastRequest = request;
    return request.thenAccept((src) -> setSourceIfLatest(request, src))
        .whenComplete((nil, err) -> {
          // After an error, the retry delay is slept on the thread completing the stage before the
          // next round. Successful rounds loop at once, so their pace is set by how long the
          // server takes to answer, up to HTTP_TIMEOUT.
          if (err != null) {
            handleNetworkError(err);
            try {
              Thread.sleep(discoverRetryMs);
            } catch (Exception e) {
              // nothing to do
            }
          }
          loopIfLatest(request);
        });
  }

  /**
   * Rounds superseded by update() or shutdown() end here instead of forking a second loop.
   */
  synchronized void loopIfLatest(CompletionStage<Set<Source>> request) {
    if (request == lastRequest)
      doRequest();
  }

  /** Returns the latest list of known sources. */
  public synchronized List<Source> getSources() {
    return new ArrayList<>(currentSources);
  }

  <T> T handleNetworkError(Throwable error) {
    // Generic so it can serve as an exceptionally handler for any stage type. The failure becomes
    // a null result once listeners have heard of it.
    emitError(error);
    return null;
  }

  /**
   * Emits only when the login state changes. A logged-in object that gets a missing or
   * unauthenticated token reports its error, if any, and disconnects. A logged-out object connects
   * on the first authenticated token. A null token while logged out emits nothing.
   */
  SessionToken monitorAuthentication(SessionToken token) {
    if (isLoggedIn.get()) {
      if (token == null || !token.isAuthenticated()) {
        if (token != null) {
          if (!token.getError().isEmpty())
            emitError(new AuthenticationException(token.getError()));
        }
        emitDisconnect(discoveryClient.getUsername());
        isLoggedIn.set(false);
      }
    } else {
      if (token != null) {
        if (token.isAuthenticated()) {
          emitConnection(discoveryClient.getUsername());
          isLoggedIn.set(true);
        } else {
          if (!token.getError().isEmpty())
            emitError(new AuthenticationException(token.getError()));
        }
      }
    }
    return token;
  }

  CompletionStage<Set<Source>> doQuery(SessionToken token) {
    JsonNode query;
    try {
      // The body is built fresh each round, so it carries the latest advertisements, exclusions,
      // protocols and known sources.
      query = makeJsonRequest(discoveryClient.getAdvertisements(), exclusions);
    } catch (IOException e) {
      // Fails the round, which reports the error and applies the retry delay, and keeps the
      // current sources.
      return CompletableFuture.failedFuture(e);
    }
    CompletionStage<StandaloneWSResponse> response = Utils.post(
        discoveryClient.makeUserRequest("/discover", token).setRequestTimeout(HTTP_TIMEOUT),
        query);
    return response.thenCompose(this::parseStreamSource).thenApply(Discoverer::toSourceSet);
  }

  CompletableFuture<List<SourceJson>> parseStreamSource(StandaloneWSResponse httpResponse) {
    int status = httpResponse.getStatus();
    CompletableFuture<List<SourceJson>> exception = new CompletableFuture<>();
    switch (status) {
    case 200: {
      try {
        JsonNode jsonResponse = discoveryClient.getJsonMapper().readTree(httpResponse.getBody());
        List<SourceJson> streams = parseJsonStreamSources(jsonResponse.path("streamConnections"));
        return CompletableFuture.completedFuture(streams);
      } catch (IOException e) {
        exception.completeExceptionally(e);
        return exception;
      }

    }
    // A rejected session token logs out the discovery client and fails the round, which reports
    // the error and applies the retry delay.
    case 401: {
      discoveryClient.forceLogout();
      exception.completeExceptionally(new IOException("Session token expired"));
      return exception;
    }
    default:
      exception.completeExceptionally(new IOException("Unknown error: (" + status + ")"));
      return exception;
    }
  }

  /**
   * A set, so the comparison in setCurrentSources ignores order.
   */
  static Set<Source> toSourceSet(List<SourceJson> source) {
    return source.stream().map(Source::new).collect(Collectors.toSet());
  }

  List<SourceJson> parseJsonStreamSources(JsonNode json) throws IOException {
    // A body without "streamConnections" fails the round instead of being read as no sources.
    if (json.isMissingNode())
      throw new IOException("Unexpected server response");
    ObjectMapper mapper = discoveryClient.getJsonMapper();
    String jsonText = json.toString();
    // The subtree is written back to text and read as a SourceJson array.
    return Arrays.asList(mapper.readValue(jsonText, SourceJson[].class));
  }

  /**
   * Optional fields are left out when they do not apply: excludes for a null or empty list,
   * protocols when none were added, scope when not enabled. The state field always carries the
   * currently known sources.
   */
  synchronized JsonNode makeJsonRequest(List<StreamJson> streams, List<String> exclusion) throws IOException {
    ObjectNode query = discoveryClient.getJsonMapper().createObjectNode();
    query.set("streams", toJson(streams));
    query.set("state", toJson(getCurrentSources()));
    if (scope != null)
      query.set("scope", toJson(scope));
    if (exclusion != null && !exclusion.isEmpty())
      query.set("excludes", toJson(exclusion));

    if (!allowedProtocols.isEmpty())
      query.set("protocols", toJson(allowedProtocols));

    return query;
  }

  /** Add a stream-name regular expression and group name to find, then perform an update.
   * @param group The numerical identifier of the stream group
   * @param stream A regular expression which may select multiple streams.
   * @return this object, for chained calls.
   */
  public Discoverer discover(byte group, String stream) {
    if (stream == null)
      throw new IllegalArgumentException("Stream names cannot be null");
    // Patterns are compiled here so an invalid regex fails at the call.
    if (!isValidRegex(stream))
      throw new IllegalArgumentException("Stream names are not valid regexes");

    discoveryClient.advertise(Utils.serializeByte(group), stream);
    // Queries now only if started; otherwise the advertisement goes out with the first round.
    update();

    return this;
  }

  /** Add a new connection scheme to search for.
   * @param scheme This string represents a protocol to search for.
   * No value can be null or empty.
   * @return this object
   */
  public synchronized Discoverer with(String scheme) {
    if (scheme == null)
      throw new IllegalArgumentException("Scheme cannot be null");
    if (scheme.isEmpty())
      throw new IllegalArgumentException("Schemes cannot be empty");
    // Duplicates are not checked, and only clear() removes schemes.
    allowedProtocols.add(scheme);
    update();
    return this;
  }

  /** Remove a stream group from the discovery list.
   * @param group The numerical identifier to remove.
   */
  public void remove(byte group) {
    discoveryClient.remove(Utils.serializeByte(group));
    update();
  }

  /** Remove a stream name from the discovery list.
   * @param group The numerical identifier of the stream name.
   * @param stream A stream name which was previously added. Cannot be null and must be a valid regex.
   */
  public void remove(byte group, String stream) {
    if (stream == null)
      throw new IllegalArgumentException("Stream names cannot be null");
    if (!isValidRegex(stream))
      throw new IllegalArgumentException("Stream name is not a valid regex");
    discoveryClient.remove(Utils.serializeByte(group), stream);
    update();
  }

  /** Add a source to the exclusion list.
   * This is a black-list of data sources not to return from discovery.
   * @param source The source name to exclude. Cannot be null.
   */
  public synchronized void excluding(String source) {
    if (source == null)
      throw new IllegalArgumentException("Datafront connections cannot be null");
    exclusions.add(source);
    update();
  }

  /** Remove the name of an excluded data source. Note that removing a string which does
   * not exist in the exclusion list is a no-op.
   * @param source The excluded server to no longer exclude.
   */
  public synchronized void removeExclusion(String source) {
    if (source == null)
      throw new IllegalArgumentException("Datafront connections cannot be null");
    // List.remove drops only the first occurrence, so a source added twice stays excluded until it
    // is removed twice.
    exclusions.remove(source);
    update();
  }

  /** Clears all stream groups, protocol schemes and exclusions previously set, then performs an update. */
  public synchronized void clear() {
    allowedProtocols.clear();
    discoveryClient.clear();
    exclusions.clear();
    update();
  }

  /**
   * Listeners run on the calling thread in registration order. An exception from one skips the
   * rest and propagates to the caller. The copy-on-write list lets handlers be added while an
   * event is being emitted.
   */
  void emitError(Throwable error) {
    for (Consumer<Throwable> listener : errorListeners) {
      listener.accept(error);
    }
  }

  void emitConnection(String msg) {
    for (Consumer<String> listener : connectListeners) {
      listener.accept(msg);
    }
  }

  void emitDisconnect(String msg) {
    for (Consumer<String> listener : disconnectListeners) {
      listener.accept(msg);
    }
  }

  void emitUpdate(Set<Source> sources) {
    for (Consumer<List<Source>> listener : updateListeners) {
      // Each listener receives its own copy, so changing it affects neither the other listeners
      // nor the stored set.
      listener.accept(new ArrayList<>(sources));
    }
  }

  static boolean isValidRegex(String regex) {
    try {
      Pattern.compile(regex);
      return true;
    } catch (PatternSyntaxException err) {
      return false;
    }
  }

  synchronized void setSourceIfLatest(CompletionStage<Set<Source>> request, Set<Source> sources) {
    if (request == lastRequest)
      setCurrentSources(sources);
  }

  synchronized void setCurrentSources(Set<Source> sources) {
    // Listeners are called before the assignment, so a listener calling getSources on this thread
    // still sees the previous set.
    if (sources != null && !sources.equals(currentSources))
      emitUpdate(sources);

    currentSources = sources;
  }

  /**
   * Feeds the "state" field of the discovery request.
   */
  synchronized List<SourceJson> getCurrentSources() {
    return currentSources.stream().map(Source::asSourceJson).collect(Collectors.toList());
  }

  JsonNode toJson(Object value) throws IOException {
    return discoveryClient.getJsonMapper().valueToTree(value);
  }

  static StreamfinderConfig config(String filename) {
    return JacksonConfig.readConfig(filename, null, StreamfinderConfig.class, JacksonConfigFormat.JSON);
  }

  Set<Source> currentSources;
  final List<String> allowedProtocols = new ArrayList<>();
  final List<String> exclusions = new ArrayList<>();
  final DiscoveryClient discoveryClient;
  final AtomicBoolean isLoggedIn;
  final List<Consumer<String>> connectListeners, disconnectListeners;
  final List<Consumer<List<Source>>> updateListeners;
  final List<Consumer<Throwable>> errorListeners;
  final String scope;
  boolean started;
  CompletionStage<Set<Source>> lastRequest;
  long discoverRetryMs;
  final StandaloneWSClient httpClient;

  /**
   * Timeout for each discovery request.
   */
  static final Duration HTTP_TIMEOUT = Duration.ofMinutes(5);
}
