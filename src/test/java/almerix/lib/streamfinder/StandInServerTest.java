package almerix.lib.streamfinder;

import akka.actor.ActorSystem;
import akka.stream.Materializer;

import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.streamfinder.internal.Utils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import play.libs.ws.ahc.AhcWSClientConfigFactory;
import play.libs.ws.ahc.StandaloneAhcWSClient;

import stubs.DiscoveryServer;

/**
 * Starts the stand-in server on a free port with a one-second hold, over a data file the test can
 * rewrite, and wires an HTTP client and a SessionFactory as a caller does.
 */
abstract class StandInServerTest {
  static final String EAST = """
      {"name":"east","group":"7","stream":"temperature","uri":{"protocol":"ws","hostname":"localhost","port":9001,"path":"/feed"}}""";
  static final String WEST = """
      {"name":"west","group":"7","stream":"temperature","uri":{"protocol":"tcp","hostname":"localhost","port":9002}}""";
  static final String LAB = """
      {"name":"lab","group":"7","stream":"temperature-lab","uri":{"protocol":"ws","hostname":"localhost","port":9003},"scope":"lab"}""";
  static final String PRESSURE = """
      {"name":"east","group":"12","stream":"pressure","uri":{"protocol":"tcp","hostname":"localhost","port":9004}}""";

  /** A data file with the user alice, password secret, and the given sources. */
  static String data(String... sources) {
    return "{\"users\":[{\"name\":\"alice\",\"password\":\"secret\"}],\"sources\":["
        + String.join(",", sources) + "]}";
  }

  static ActorSystem system;
  static ScheduledExecutorService executor;

  @TempDir
  Path dir;
  Path data;
  DiscoveryServer server;
  String url;
  StandaloneAhcWSClient httpClient;
  SessionFactory sessionFactory;

  @BeforeAll
  static void startSystem() {
    system = ActorSystem.create("test");
    executor = Executors.newSingleThreadScheduledExecutor();
  }

  @AfterAll
  static void stopSystem() {
    executor.shutdownNow();
    system.terminate();
  }

  @BeforeEach
  void startServer() throws IOException {
    data = dir.resolve("discovery.json");
    writeData(data(EAST, WEST, LAB, PRESSURE));
    startServer(0);
    url = "http://localhost:" + server.getPort();
    httpClient = StandaloneAhcWSClient.create(
        AhcWSClientConfigFactory.forConfig(ConfigFactory.load(), getClass().getClassLoader()),
        Materializer.matFromSystem(system));
    sessionFactory = new SessionFactory(httpClient, new Utils(executor));
  }

  @AfterEach
  void stopServer() throws IOException {
    server.stop();
    httpClient.close();
  }

  /** Starts the server again after a stop; its sessions are gone. */
  void startServer(int port) throws IOException {
    server = new DiscoveryServer(data, port, Duration.ofSeconds(1));
  }

  /** Replaces the data file in one move, so the server never reads half of it. */
  void writeData(String json) throws IOException {
    Path next = dir.resolve("next.json");
    Files.writeString(next, json);
    Files.move(next, data, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
