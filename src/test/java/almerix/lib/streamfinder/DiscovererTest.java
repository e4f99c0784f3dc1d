/*
 * Runs a Discoverer against the DiscoveryServer that the base class starts. Each listener feeds
 * its own blocking queue, so the test thread waits for events with a ten-second limit. Every test
 * goes through start(), which takes the initial empty update, so later nextUpdate calls see only
 * changes the test caused. Sources are compared by URI text, which tells the base sources apart
 * because their ports differ.
 */
package almerix.lib.streamfinder;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each job of Discoverer against the stand-in server; sources are told apart by their URIs. */
class DiscovererTest extends StandInServerTest {
  /**
   * These must match URI.toString of the base class's JSON; west and lab have no path, so they
   * have no trailing slash.
   */
  static final String EAST_URI = "ws://localhost:9001/feed";
  static final String WEST_URI = "tcp://localhost:9002";
  static final String LAB_URI = "ws://localhost:9003";
  static final String PRESSURE_URI = "tcp://localhost:9004";

  /**
   * The queues are unbounded, so the add calls used as listeners never block the Discoverer's
   * threads.
   */
  final BlockingQueue<String> connects = new LinkedBlockingQueue<>();
  final BlockingQueue<String> disconnects = new LinkedBlockingQueue<>();
  final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
  final BlockingQueue<List<Source>> updates = new LinkedBlockingQueue<>();
  Discoverer discoverer;

  /** Registers the listeners, starts, and takes the update that start emits. */
  void start(Discoverer started) throws InterruptedException {
    discoverer = started.onConnected(connects::add).onDisconnected(disconnects::add).onError(errors::add)
        .onUpdate(updates::add);
    discoverer.start();
    // Taking the empty update here keeps each later nextUpdate aligned with the step that caused
    // it.
    assertEquals(Set.of(), nextUpdate());
  }

  Discoverer alice(String password) {
    return new Discoverer("alice", password, url, httpClient, sessionFactory);
  }

  /** Built by the file constructor, with a short retry delay. */
  Discoverer fromConfigFile() throws IOException {
    Path config = dir.resolve("config.json");
    // A retry delay of 100 ms lets the restart test recover quickly; clientId and discoverByScope
    // keep their defaults.
    Files.writeString(config, "{\"username\":\"alice\",\"password\":\"secret\",\"discoveryUri\":\"" + url
        + "\",\"discoverRetryMs\":100}");
    return new Discoverer(config.toString(), httpClient, sessionFactory);
  }

  Set<String> nextUpdate() throws InterruptedException {
    // poll gives null after ten seconds, which becomes a "no update" failure instead of a hang.
    List<Source> update = updates.poll(10, SECONDS);
    assertNotNull(update, "no update");
    return uris(update);
  }

  /**
   * Collecting into a set ignores the order of the sources in an update.
   */
  static Set<String> uris(List<Source> sources) {
    return sources.stream().map(source -> source.getUri().toString()).collect(Collectors.toSet());
  }

  @AfterEach
  void shutdown() throws IOException {
    // discoverer is still null when a test fails before start.
    if (discoverer != null)
      discoverer.shutdown();
  }

  @Test
  void discoverConnectsAndFindsMatchingSources() throws Exception {
    start(alice("secret"));
    discoverer.discover((byte) 7, "temp.*");
    assertEquals("alice", connects.poll(10, SECONDS));
    // In group 7, "temp.*" matches temperature (east, west) and temperature-lab (lab), and the
    // unscoped request still returns lab's scoped source; pressure is in group 12.
    assertEquals(Set.of(EAST_URI, WEST_URI, LAB_URI), nextUpdate());
    assertEquals(Set.of(EAST_URI, WEST_URI, LAB_URI), uris(discoverer.getSources()));
  }

  @Test
  void exclusionsAndSchemesChangeTheUpdate() throws Exception {
    start(alice("secret"));
    discoverer.discover((byte) 7, "temp.*");
    assertEquals(Set.of(EAST_URI, WEST_URI, LAB_URI), nextUpdate());
    // Excludes by source name; pressure is also named east but does not match here anyway.
    discoverer.excluding("east");
    assertEquals(Set.of(WEST_URI, LAB_URI), nextUpdate());
    discoverer.removeExclusion("east");
    assertEquals(Set.of(EAST_URI, WEST_URI, LAB_URI), nextUpdate());
    // With only tcp allowed, west stays, and east and lab go because they use ws.
    discoverer.with("tcp");
    assertEquals(Set.of(WEST_URI), nextUpdate());
  }

  @Test
  void scopeLimitsTheUpdate() throws Exception {
    start(new Discoverer("alice", "secret", url, "lab", httpClient, sessionFactory));
    discoverer.discover((byte) 7, "temp.*");
    // East and west match the regex too, but scope "lab" leaves only the lab source.
    assertEquals(Set.of(LAB_URI), nextUpdate());
  }

  @Test
  void removedStreamsGo() throws Exception {
    start(alice("secret"));
    // "temperature" misses "temperature-lab", so the regex must match the whole stream name.
    discoverer.discover((byte) 7, "temperature");
    assertEquals(Set.of(EAST_URI, WEST_URI), nextUpdate());
    discoverer.discover((byte) 7, "temp.*");
    assertEquals(Set.of(EAST_URI, WEST_URI, LAB_URI), nextUpdate());
    discoverer.discover((byte) 12, "pressure");
    assertEquals(Set.of(EAST_URI, WEST_URI, LAB_URI, PRESSURE_URI), nextUpdate());
    // Removes only that one advertisement; the plain "temperature" one still keeps east and west.
    discoverer.remove((byte) 7, "temp.*");
    assertEquals(Set.of(EAST_URI, WEST_URI, PRESSURE_URI), nextUpdate());
    discoverer.discover((byte) 7, "temp.*");
    assertEquals(Set.of(EAST_URI, WEST_URI, LAB_URI, PRESSURE_URI), nextUpdate());
    // Removing by group drops both group-7 advertisements at once.
    discoverer.remove((byte) 7);
    assertEquals(Set.of(PRESSURE_URI), nextUpdate());
    discoverer.clear();
    assertEquals(Set.of(), nextUpdate());
  }

  @Test
  void sourceAddedToServerIsFound() throws Exception {
    start(alice("secret"));
    discoverer.discover((byte) 12, ".*");
    assertEquals(Set.of(PRESSURE_URI), nextUpdate());
    // The new source copies pressure on port 9005, and the server picks up the rewritten file
    // without a restart.
    writeData(data(EAST, WEST, LAB, PRESSURE, PRESSURE.replace("9004", "9005")));
    assertEquals(Set.of(PRESSURE_URI, "tcp://localhost:9005"), nextUpdate());
  }

  @Test
  void configFileConstructor() throws Exception {
    start(fromConfigFile());
    // The file's value of 100 replaces the default of 5000.
    assertEquals(100, discoverer.discoverRetryMs);
    discoverer.discover((byte) 7, "temperature");
    assertEquals("alice", connects.poll(10, SECONDS));
    assertEquals(Set.of(EAST_URI, WEST_URI), nextUpdate());
  }

  @Test
  void wrongPasswordReportsErrorAndNoConnection() throws Exception {
    start(alice("wrong"));
    Throwable error = errors.poll(10, SECONDS);
    assertNotNull(error);
    // The AuthenticationException arrives wrapped once. connects is checked right after the first
    // error, when no connect has been reported.
    assertInstanceOf(AuthenticationException.class, error.getCause());
    assertTrue(connects.isEmpty());
  }

  /**
   * A restarted server has forgotten the session, and for a while refuses the password: the
   * rejected session is reported, then a disconnect, and once the login works again a connect
   * and the new sources.
   */
  @Test
  void serverRestartLogsInAgain() throws Exception {
    start(fromConfigFile());
    discoverer.discover((byte) 7, "temperature");
    assertEquals("alice", connects.poll(10, SECONDS));
    assertEquals(Set.of(EAST_URI, WEST_URI), nextUpdate());

    // Restarting on the same port keeps the discoverer's URL valid, while the new server has no
    // sessions.
    int port = server.getPort();
    server.stop();
    // At least one error comes while the server is down.
    assertNotNull(errors.poll(10, SECONDS));
    // Replacing "secret" changes only alice's password, since the east source text does not
    // contain it, so logins fail for now.
    writeData(data(EAST).replace("secret", "changed"));
    startServer(port);
    assertEquals("alice", disconnects.poll(10, SECONDS));
    // errors.stream() reads the queue without emptying it, looking for the rejected session among
    // the errors reported so far.
    assertTrue(errors.stream().anyMatch(error -> error.toString().endsWith("IOException: Session token expired")));

    // With the password back, the 100 ms retry can log in, and the new data has only east.
    writeData(data(EAST));
    assertEquals("alice", connects.poll(10, SECONDS));
    assertEquals(Set.of(EAST_URI), nextUpdate());
  }

  @Test
  void shutdownEmptiesSources() throws Exception {
    start(alice("secret"));
    discoverer.discover((byte) 7, "temperature");
    assertEquals(Set.of(EAST_URI, WEST_URI), nextUpdate());
    discoverer.shutdown();
    // Shutdown emits a last, empty update and leaves the discoverer stopped and without sources.
    assertEquals(Set.of(), nextUpdate());
    assertFalse(discoverer.isStarted());
    assertTrue(discoverer.getSources().isEmpty());
  }
}
