/*
 * Checks SessionFactory against a new DiscoveryServer for each test. It covers login caching and
 * invalidation, that a refused login is not cached, tickets from makeAuthContent including a new
 * login after a server restart, and that the deprecated makeTicket needs a cached session. Each
 * helper waits at most ten seconds.
 */
package almerix.lib.streamfinder;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class SessionFactoryTest extends StandInServerTest {

  SessionToken login(String password) throws Exception {
    return sessionFactory.getSession("alice", password, url).toCompletableFuture().get(10, SECONDS);
  }

  SessionTicket authContent() throws Exception {
    return sessionFactory.makeAuthContent("alice", "secret", url, "client").toCompletableFuture().get(10, SECONDS);
  }

  @Test
  void sessionIsCachedUntilInvalidated() throws Exception {
    SessionToken token = login("secret");
    assertTrue(token.isAuthenticated());
    assertTrue(sessionFactory.hasSession("alice", "secret", url));
    // assertSame shows that the second call returns the cached token object itself and does not
    // log in again.
    assertSame(token, login("secret"));
    sessionFactory.invalidate("alice", "secret", url);
    assertFalse(sessionFactory.hasSession("alice", "secret", url));
  }

  @Test
  void failedLoginIsNotKept() {
    // get wraps the failed stage in ExecutionException, and its cause is the
    // AuthenticationException.
    ExecutionException failure = assertThrows(ExecutionException.class, () -> login("wrong"));
    assertInstanceOf(AuthenticationException.class, failure.getCause());
    assertFalse(sessionFactory.hasSession("alice", "wrong", url));
  }

  @Test
  void makeAuthContentGivesTicket() throws Exception {
    SessionTicket ticket = authContent();
    assertFalse(ticket.getTicket().isEmpty());
    assertTrue(ticket.isAuthenticated());
  }

  @Test
  void makeAuthContentLogsInAgainWhenSessionIsRejected() throws Exception {
    // A short retry delay lets the second login finish well inside the ten-second wait.
    sessionFactory.setRetryDelay(Duration.ofMillis(100));
    SessionTicket first = authContent();
    int port = server.getPort();
    server.stop();
    // The restarted server has forgotten the cached session, so makeAuthContent must log in again,
    // which gives a different session id.
    startServer(port);
    SessionTicket second = authContent();
    assertNotEquals(first.getSessionId(), second.getSessionId());
  }

  @Test
  @SuppressWarnings("deprecation")
  void makeTicketNeedsSession() throws Exception {
    // With no cached session, makeTicket throws straight away instead of returning a failed stage;
    // after a login it gives a non-empty ticket.
    assertThrows(AuthenticationException.class, () -> sessionFactory.makeTicket("alice", "secret", url, "client"));
    login("secret");
    assertFalse(sessionFactory.makeTicket("alice", "secret", url, "client").toCompletableFuture().get(10, SECONDS).isEmpty());
  }
}
