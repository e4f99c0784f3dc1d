/*
 * Parses five command-line arguments, then wires an actor system, a standalone HTTP client and a
 * SessionFactory on a single-thread scheduler, as a library caller does. It asks for a ticket
 * without waiting for the answer, then starts a Discoverer for one group and stream regex. Every
 * listener prints to standard output. The main thread blocks on standard input, then stops the
 * discoverer, the scheduler and the actor system in that order.
 */
package example;

import akka.actor.ActorSystem;
import akka.stream.Materializer;

import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.streamfinder.Discoverer;
import almerix.lib.streamfinder.SessionFactory;
import almerix.lib.streamfinder.Source;
import almerix.lib.streamfinder.internal.Utils;

import play.libs.ws.ahc.AhcWSClientConfigFactory;
import play.libs.ws.ahc.StandaloneAhcWSClient;

/**
 * Wires the library as a caller does, prints a ticket, then prints the events of a Discoverer
 * looking for one group and stream regex until Enter is pressed.
 */
public class StreamfinderExample {

  /** Arguments: discovery URL, user name, password, group, stream regex. */
  public static void main(String[] args) throws Exception {
    // A wrong argument count exits with code 2 before anything is created.
    if (args.length != 5) {
      System.err.println("Usage: StreamfinderExample URL USERNAME PASSWORD GROUP STREAM_REGEX");
      System.exit(2);
    }
    String url = args[0];
    String username = args[1];
    String password = args[2];
    // The group is read as an unsigned byte, so "200" becomes (byte) -56 and "256" wraps to 0,
    // while non-numeric text throws NumberFormatException.
    byte group = Utils.deserializeByte(args[3]);

    ActorSystem system = ActorSystem.create("streamfinder-example");
    StandaloneAhcWSClient httpClient = StandaloneAhcWSClient.create(
        AhcWSClientConfigFactory.forConfig(ConfigFactory.load(), StreamfinderExample.class.getClassLoader()),
        Materializer.matFromSystem(system));
    // The executor's thread is not a daemon, so the JVM would not exit without the shutdown
    // further down.
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    SessionFactory sessionFactory = new SessionFactory(httpClient, new Utils(scheduler));

    // The ticket request runs apart from discovery, and its line may appear among the discovery
    // output; when error is set, ticket is null.
    sessionFactory.makeAuthContent(username, password, url, "streamfinder-example").whenComplete((ticket, error) -> {
      if (error != null)
        System.out.println("no ticket: " + error);
      else
        System.out.println("ticket: " + ticket.getTicket());
    });

    // The listeners are registered before start, so the empty update that start emits is printed
    // too.
    Discoverer discoverer = new Discoverer(username, password, url, httpClient, sessionFactory)
        .onConnected(user -> System.out.println("connected: " + user))
        .onDisconnected(user -> System.out.println("disconnected: " + user))
        .onError(error -> System.out.println("error: " + error))
        .onUpdate(StreamfinderExample::printUpdate);
    discoverer.start();
    // An invalid regex throws IllegalArgumentException here, after start has already run.
    discoverer.discover(group, args[4]);

    System.out.println("Press Enter to stop.");
    // Returns on the first byte read, or at once if standard input is already closed.
    System.in.read();
    // Closes the HTTP client too.
    discoverer.shutdown();
    scheduler.shutdown();
    system.terminate();
  }

  /**
   * Each update holds the full current set of sources, not the changes, and serializeByte prints
   * the group back in unsigned form, for example 200 and not -56.
   */
  static void printUpdate(List<Source> sources) {
    System.out.println("update: " + sources.size() + " sources");
    for (Source source : sources) {
      System.out.println("  " + source.getName() + " group " + Utils.serializeByte(source.getGroup())
          + " stream " + source.getStream() + " at " + source.getUri());
    }
  }
}
