/*
 * Shared helpers, bound as a singleton: a non-blocking delay on the injected "CommonSES"
 * scheduler, a POST helper that picks a body writable by the parameter's runtime type, URL parsing
 * that requires scheme and host, and unsigned text conversion for bytes. Only waitFor uses the
 * injected executor; the other helpers are static.
 */
package almerix.lib.streamfinder.internal;

import akka.util.ByteString;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.ws.BodyWritable;
import play.libs.ws.DefaultBodyWritables;
import play.libs.ws.JsonBodyWritables;
import play.libs.ws.StandaloneWSRequest;
import play.libs.ws.StandaloneWSResponse;

@Singleton
public class Utils implements DefaultBodyWritables, JsonBodyWritables {
    final ScheduledExecutorService executor;

    @Inject
    public Utils(@Named("CommonSES") ScheduledExecutorService ses) {
        this.executor = ses;
    }

    /**
     * The returned stage completes with null on a scheduler thread once the delay elapses, so
     * non-async dependents run there. toMillis truncates sub-millisecond durations to 0, which
     * schedules immediately.
     */
    public CompletionStage<Void> waitFor(Duration duration) {
        CompletableFuture<Void> promise = new CompletableFuture<>();
        this.executor.schedule(() -> {
            promise.complete(null);
        },  duration.toMillis(), TimeUnit.MILLISECONDS);

        return promise;
    }

    public static <T> CompletionStage<StandaloneWSResponse> post(StandaloneWSRequest request, T param) {
        BodyWritable<ByteString> input;
        // JsonNode is checked first, then Map, then String. A null param fails every instanceof
        // and then hits getClass, throwing NullPointerException instead of
        // UnsupportedOperationException.
        if (param instanceof JsonNode) {
            input = jsonWritables.body((JsonNode) param);
        } else if (param instanceof Map) {
            input = bodyWritables.body((Map) param);
        } else if (param instanceof String) {
            input = bodyWritables.body((String) param);
        } else {
            throw new UnsupportedOperationException(
                "Post request not supported for type: " + param.getClass().getName());
        }

        // request.post returns a wildcard-typed stage, and this cast narrows it to the declared
        // return type.
        return (CompletionStage<StandaloneWSResponse>) request.post(input);
    }

    /**
     * Checks run in order: empty, syntax, scheme, host. "example.com/x" fails for missing
     * protocol. "localhost:8080" parses with scheme "localhost" and no host, so it fails on
     * hostname.
     */
    public static URI parseUri(String url) {
        if (url.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be empty");
        }

        URI location;
        try {
            location = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Unable to parse URL", e);
        }

        if (location.getScheme() == null) {
            throw new IllegalArgumentException("Missing or invalid protocol");
        }
        if (location.getHost() == null) {
            throw new IllegalArgumentException("Missing or invalid hostname");
        }
        return location;
    }

    /**
     * Reads the byte as unsigned, so (byte) -1 becomes "255".
     */
    public static String serializeByte(byte num) {
        int asUByte = Byte.toUnsignedInt(num);
        return Integer.toString(asUByte);
    }

    public static byte deserializeByte(String text) {
        // "255" yields (byte) -1 and "256" masks to 0. Non-numeric text throws
        // NumberFormatException.
        int asUByte = Integer.parseInt(text);
        // byte cast will just take the lower 8 bits
        return (byte) (asUByte & 0xFF);
    }

    static final Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * Anonymous implementations let the static post method call the interfaces' default body
     * methods without an instance of Utils.
     */
    static final DefaultBodyWritables bodyWritables = new DefaultBodyWritables() {};
    static final JsonBodyWritables jsonWritables = new JsonBodyWritables() {};
}
