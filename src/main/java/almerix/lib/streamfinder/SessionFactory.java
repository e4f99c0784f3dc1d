package almerix.lib.streamfinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.streamfinder.internal.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.ws.StandaloneWSClient;
import play.libs.ws.StandaloneWSRequest;
import play.libs.ws.StandaloneWSResponse;
import play.libs.ws.WSCookie;

/**
 * An object which handles logins to the authentication server and caches the resulting
 * session per user name, password and URL. Can be shared between several client objects.
 */
@Singleton
public class SessionFactory {

  /** Creates a factory using the given HTTP client for all login and ticket requests.
   * @param httpClient The HTTP client used for requests.
   * @param util Helper used to wait between retries.
   */
  @Inject
  public SessionFactory(@Named("SF_HTTP_CLIENT") StandaloneWSClient httpClient, Utils util) {
    this.httpClient = httpClient;
    sessions = new HashMap<>();
    // The retry delay defaults to the login timeout of 5000 ms.
    this.retryDelay = HTTP_TIMEOUT;
    this.util = util;
  }

  /** Retrieve a login session from the authentication server. If a session request for these
   * credentials is already cached, that one is returned instead of performing a new network request.
   * Failed or unauthenticated sessions are removed from the cache once they complete.
   *
   * @param username Your user name.
   * @param password Your password.
   * @param url The base URL to authenticate against.
   */
  public synchronized CompletionStage<SessionToken> getSession(String username, String password, String url) {
    if (username == null)
      throw new IllegalArgumentException("Username cannot be null");
    if (password == null)
      throw new IllegalArgumentException("Password cannot be null");

    URI endpoint = Utils.parseUri(url);
    UserCredential user = new UserCredential(username, password, endpoint);
    // The pending future itself is cached, so concurrent callers with the same credentials share
    // one login request.
    CompletionStage<SessionToken> session = sessions.computeIfAbsent(user, this::doLogin);
    // whenComplete runs the purge before the returned stage completes, so callers find failed or
    // unauthenticated sessions already gone from the cache.
    return session.whenComplete((token, error) -> purgeUnauthToken(token, error, user));
  }

  /** Determine whether a session is in the cache, based on the result of getSession().
   * <br><em>Note:</em> This property can go out of date between the time this method returns
   * and when you try to use it, so calling getSession() is usually the better solution.
   * @param username Your user name.
   * @param password Your password.
   * @param url The base URL to authenticate against.
   */
  public synchronized boolean hasSession(String username, String password, String url) {
    if (username == null)
      throw new IllegalArgumentException("Username cannot be null");
    if (password == null)
      throw new IllegalArgumentException("Password cannot be null");

    URI endpoint = Utils.parseUri(url);
    UserCredential user = new UserCredential(username, password, endpoint);
    return sessions.containsKey(user);
  }

  /** Requests a login session from the login server.
   *  @param user The user name, password and URL credentials to query.
   */
  CompletionStage<SessionToken> doLogin(UserCredential user) {
    // Only the user name and URL are logged.
    log.debug("Logging in " + user.getUsername() + ", " + user.getUrl());
    StandaloneWSRequest query = httpClient.url(user.getUrl().toString() + "/auth/login")
        .setRequestTimeout(HTTP_TIMEOUT);
    // The password is sent under the "accessToken" field.
    CompletionStage<StandaloneWSResponse> request = Utils.post(query, ImmutableMap.of("username", user.getUsername(), "accessToken", user.getPassword()));
    return request.thenApply(SessionFactory::parseLoginResponse);
  }

  /**
   * A token that completes without error but is not authenticated is removed too; only
   * authenticated sessions stay cached.
   */
  SessionToken purgeUnauthToken(SessionToken token, Throwable error, UserCredential user) {
    if (error != null) {
      invalidate(user.getUsername(), user.getPassword(), user.getUrl().toString());
    } else if (token != null && !token.isAuthenticated()) {
      invalidate(user.getUsername(), user.getPassword(), user.getUrl().toString());
    }
    return token;
  }

  /** If a session token has been received, invalidate that token. Otherwise do nothing. */
  public synchronized void invalidate(String username, String password, String url) {
    if (username == null)
      throw new IllegalArgumentException("Username cannot be null");
    if (password == null)
      throw new IllegalArgumentException("Password cannot be null");

    URI endpoint = Utils.parseUri(url);
    sessions.remove(new UserCredential(username, password, endpoint));
  }


  /** Request a ticket from the authentication server, using the previously received
   * session for these credentials.
   * @param username Your user name.
   * @param password Your password. You must call getSession with this username and password
   *                 before calling this method.
   * @param url The base URL to authenticate against.
   * @param clientId A unique ID to assign to the ticket for future identification.
   * @throws AuthenticationException If no session has been requested for these credentials,
   *                 or the session reports an error.
   * @return The ticket as a string, or an empty string if the response could not be parsed.
   */
  @Deprecated
  public synchronized CompletionStage<String> makeTicket(String username, String password, String url, String clientId) {
    if (username == null)
      throw new IllegalArgumentException("Username cannot be null");
    if (password == null)
      throw new IllegalArgumentException("Password cannot be null");
    if (clientId == null)
      throw new IllegalArgumentException("ClientId cannot be null");
    // hasSession and the lookup below both run under this lock, so the entry cannot disappear
    // between them. The cached future may still complete exceptionally.
    if (!hasSession(username, password, url))
      throw new AuthenticationException("No session found for "+ username +". Call getSession first");
    URI endpoint = Utils.parseUri(url);
    CompletionStage<SessionToken> session = sessions.get(new UserCredential(username, password, endpoint));
    return session.thenCompose((token) -> {
      // An error reported by the session fails the returned stage with AuthenticationException.
      if (!token.getError().isEmpty())
        throw new AuthenticationException(token.getError());
      return sendMakeTicket(token, url, clientId);
    }).thenApply(SessionTicket::getTicket);
  }

  /** Obtain a session and request a ticket from the authentication server. On connection
   * failures or when no ticket is returned, waits for the retry delay and tries again, so this
   * may never complete if the server keeps failing.
   * @param clientId A name for the client service requesting the ticket.
   * @return The ticket together with the session it was made from.
   */
  public CompletionStage<SessionTicket> makeAuthContent(String username, String password, String url, String clientId) {
    if (clientId == null)
      throw new IllegalArgumentException("ClientId cannot be null");

    // A null user name or password is rejected synchronously by getSession on the first attempt.
    return loopQueryTicket(username, password, url, clientId);
  }

  /** Get the amount of delay between retries of session and ticket requests. */
  public Duration getRetryDelay() {
    return retryDelay;
  }

  /** Set the amount of delay between retries of session and ticket requests. */
  public void setRetryDelay(Duration retryDelay) {
    this.retryDelay = retryDelay;
  }

  CompletionStage<SessionTicket> loopQueryTicket(String username, String password, String url, String clientId) {
    // Each retry starts over from loopQuerySession. Connection failures, empty tickets and
    // rejected session tokens become null through handleNetworkError. The cached session is then
    // invalidated and the whole sequence retried after retryDelay. Other errors fail the returned
    // stage.
    return loopQuerySession(username, password, url)
        .thenCompose(token -> sendMakeTicket(token, url, clientId))
        .thenCompose(SessionFactory::checkTicket)
        .handle(SessionFactory::handleNetworkError).thenCompose(Function.identity())
        .thenCompose(ticket -> {
          if (ticket == null) {
            invalidate(username, password, url);
            return util.waitFor(retryDelay).thenCompose(nil -> loopQueryTicket(username, password, url, clientId));
          } else {
            return CompletableFuture.completedFuture(ticket);
          }
        });
  }

  static CompletionStage<SessionTicket> checkTicket(SessionTicket ticket) {
    if (ticket.getTicket().isEmpty()) {
      CompletableFuture<SessionTicket> check = new CompletableFuture<>();
      check.completeExceptionally(new SessionException("Cannot make ticket"));
      return check;
    } else {
      return CompletableFuture.completedFuture(ticket);
    }
  }

  CompletionStage<SessionToken> loopQuerySession(String username, String password, String url) {
    return getSession(username, password, url)
        .handle(SessionFactory::handleNetworkError).thenCompose(Function.identity())
        .thenCompose(token -> {
          if (token == null) {
            // No invalidate is needed here, because getSession already purged the failed entry.
            return util.waitFor(retryDelay).thenCompose(nil -> loopQuerySession(username, password, url));
          } else {
            return CompletableFuture.completedFuture(token);
          }
        });
  }

  /**
   * Passes a non-null value through. Otherwise it unwraps one level of cause, since stage failures
   * usually arrive wrapped in a CompletionException. ConnectException or SessionException then
   * becomes a null result meaning retry. Any other throwable fails the returned stage.
   */
  static <T> CompletionStage<T> handleNetworkError(T in, Throwable error) {
    if (in != null)
      return CompletableFuture.completedFuture(in);
    try {
      Throwable c = error.getCause();
      if (c != null)
        throw c;
      else
        throw error;
    } catch (ConnectException | SessionException e) {
      return CompletableFuture.completedFuture(null);
    } catch (Throwable e) {
      CompletableFuture<T> future = new CompletableFuture<>();
      future.completeExceptionally(e);
      return future;
    }
  }

  static SessionToken parseLoginResponse(StandaloneWSResponse httpResponse){

    if (httpResponse == null) {
      // A null response yields an empty token rather than a failure.
      return new SessionToken("","","","");
    }

    try{
      JsonNode response = mapper.readTree(httpResponse.getBody());

      // Any status other than "SUCCESS" fails the stage with AuthenticationException, which is
      // unchecked and not caught by the IOException handler below.
      boolean isAuthenticated = response.path("status").asText().equals("SUCCESS");
      String cookieHeader = parseCookies(httpResponse);

      if(isAuthenticated){
        return  new SessionToken( response.path("sessionId").asText(), response.path("accessToken").asText(), cookieHeader, "");
      }
      else throw new AuthenticationException("Cannot authenticate user. Check username and password");

    } catch (IOException e) {
      log.error("Exception reading httpResponse {}", e);
    }

    // An unreadable body also yields an empty token.
    return new SessionToken("","","","");
  }

  static String parseCookies(StandaloneWSResponse httpResponse){
    List<WSCookie> cookies = httpResponse.getCookies();
    // Cookies a=1 and b=2 give "a=1;b=2"; no cookies give an empty string.
    return cookies.stream().map(cookie -> cookie.getName() + "=" + cookie.getValue())
        .collect(Collectors.joining(";"));
  }

  CompletionStage<SessionTicket> sendMakeTicket(SessionToken token, String url, String clientId) {
    JsonNode params = makeTicketRequest(clientId);
    CompletionStage<StandaloneWSResponse> request = Utils.post(
        httpClient.url(url + "/auth/makeTicket")
            .setRequestTimeout(HTTP_TIMEOUT)
            .addHeader("Cookie", token.getCookie()),
        params);
    return request.thenApply(response -> parseTicketResponse(response, token));
  }

  static SessionTicket parseTicketResponse(StandaloneWSResponse httpResponse, SessionToken token){

    // A 401 throws SessionException, which loopQueryTicket turns into invalidation and a retry.
    if(httpResponse.getStatus() == 401){
      throw new SessionException("Invalid session token");
    }

    try{
      JsonNode response = mapper.readTree(httpResponse.getBody());

      JsonNode ticketField = response.path("ticket");
      if(!ticketField.isMissingNode()){
        return  new SessionTicket(token, ticketField.asText());
      }
      else{
        log.error("Unable to parse ticket response " + response);
        // A missing "ticket" field or an unreadable body gives an empty ticket, which checkTicket
        // turns into a SessionException.
        return new SessionTicket(token,"");
      }

    } catch (IOException e) {
      log.error("Exception reading httpResponse {}", e);
    }

    return new SessionTicket(token,"");
  }

  static JsonNode makeTicketRequest(String clientId) {
    ObjectNode root = JsonNodeFactory.instance.objectNode();
    root.put("clientId", clientId);

    return root;
  }

  Duration retryDelay;
  final Utils util;
  final StandaloneWSClient httpClient;
  final Map<UserCredential, CompletionStage<SessionToken>> sessions;

  /**
   * 5000 ms, used as the timeout for login and ticket requests and as the default retry delay.
   */
  static final Duration HTTP_TIMEOUT = Duration.ofMillis(5000);
  static final Logger log = LoggerFactory.getLogger(SessionFactory.class);
  /**
   * Shared by all instances; a configured Jackson ObjectMapper can be used from several threads.
   */
  static final ObjectMapper mapper = new ObjectMapper();
}
