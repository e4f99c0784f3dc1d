/*
 * Converts a JSON object with protocol, hostname, optional port and optional path fields into a
 * URI. This is the shape that UriSerializer writes. A missing protocol or hostname, or a
 * URISyntaxException, becomes an IOException. After the URI is built, validateURI allows a
 * non-empty path only under a web scheme; its IllegalArgumentException is not wrapped and
 * propagates unchanged.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UriDeserializer extends JsonDeserializer<URI> {
    public static Logger log = LoggerFactory.getLogger(UriDeserializer.class);

    @Override
    public URI deserialize(JsonParser jp, DeserializationContext ctx) throws IOException, JsonProcessingException {
        JsonNode root = jp.getCodec().readTree(jp);

        String protocol = root.path("protocol").textValue();
        if (protocol == null)
            throw new IOException("Required protocol field is missing");

        String host = root.path("hostname").textValue();
        if (host == null)
            throw new IOException("Required hostname field is missing");

        // An absent or non-numeric port falls back to -1, which the URI constructor treats as no
        // port.
        int port = root.path("port").asInt(-1);
        String path = root.path("path").textValue();

        try {
            // The multi-argument constructor quotes illegal characters but fails when a relative
            // path such as "live" is combined with a host, so paths need a leading slash.
            URI uri = new URI(protocol, null, host, port, path, null, null);
            validateURI(uri);
            return uri;
        } catch (URISyntaxException e) {
            log.debug("deserialization exception {}", e);
            throw new IOException(e);
        }
    }

    public void validateURI(URI inputURI) {
        String path = inputURI.getPath();

        if (path == null || "".equals(path)) {
            return;
        }

        String scheme = inputURI.getScheme();

        if (! this.webSchemes.contains(scheme)) {
            throw new IllegalArgumentException("Paths can only be defined if the scheme is one of: " + this.webSchemes);
        }
    }

    /**
     * Matching uses String equality, so "HTTP" is not treated as a web scheme.
     */
    protected List<String> webSchemes = Arrays.asList("ws", "wss", "http", "https");
}
