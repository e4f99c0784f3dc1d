/*
 * Reads and writes SourceJson through the ObjectMapper that a DiscoveryClient holds. The tests
 * check the uri object layout (protocol, hostname, optional port and path), the round trip through
 * Source, and the errors for a missing protocol or hostname and for a path on a non-web scheme.
 */
package almerix.lib.streamfinder.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;

import almerix.lib.streamfinder.Source;

import org.junit.jupiter.api.Test;

/** The URI object layout, read and written through the mapper that Discoverer uses. */
class SourceJsonTest {
    /**
     * Null client and factory work because only the mapper is used.
     */
    final ObjectMapper mapper = new DiscoveryClient("alice", "secret", "http://localhost", null, null).getJsonMapper();

    SourceJson read(String uri) throws IOException {
        // Group "200" is read as an unsigned byte, so Source sees (byte) 200, which is -56.
        return mapper.readValue("{\"name\":\"east\",\"group\":\"200\",\"stream\":\"temperature\",\"uri\":" + uri + "}",
            SourceJson.class);
    }

    @Test
    void sourceReadsBackFromItsJson() throws IOException {
        Source source = new Source(read("{\"protocol\":\"ws\",\"hostname\":\"localhost\",\"port\":9001,\"path\":\"/feed\"}"));
        assertEquals(URI.create("ws://localhost:9001/feed"), source.getUri());
        assertEquals((byte) 200, source.getGroup());
        String json = mapper.writeValueAsString(source.asSourceJson());
        // The round trip gives an equal Source because equals compares name, group, stream and
        // uri.
        assertEquals(source, new Source(mapper.readValue(json, SourceJson.class)));

        Source bare = new Source(read("{\"protocol\":\"tcp\",\"hostname\":\"localhost\"}"));
        // With no port, getPort returns -1, and writing back leaves out both port and path.
        assertEquals(-1, bare.getUri().getPort());
        assertEquals("{\"protocol\":\"tcp\",\"hostname\":\"localhost\"}",
            mapper.valueToTree(bare.asSourceJson()).get("uri").toString());
    }

    @Test
    void uriNeedsProtocolAndHostname() {
        // A protocol given as the number 7 is reported as missing, not as the wrong type.
        IOException noProtocol = assertThrows(IOException.class, () -> read("{\"protocol\":7,\"hostname\":\"localhost\"}"));
        assertTrue(noProtocol.getMessage().contains("Required protocol field is missing"));
        IOException noHost = assertThrows(IOException.class, () -> read("{\"protocol\":\"ws\"}"));
        assertTrue(noHost.getMessage().contains("Required hostname field is missing"));
    }

    @Test
    void pathOnlyForWebSchemes() throws IOException {
        // https accepts a path, and tcp refuses one with the "Paths can only be defined" message.
        assertEquals("/feed", read("{\"protocol\":\"https\",\"hostname\":\"localhost\",\"path\":\"/feed\"}").uri.getPath());
        IOException tcp = assertThrows(IOException.class,
            () -> read("{\"protocol\":\"tcp\",\"hostname\":\"localhost\",\"path\":\"/feed\"}"));
        assertTrue(tcp.getMessage().contains("Paths can only be defined"));
    }
}
