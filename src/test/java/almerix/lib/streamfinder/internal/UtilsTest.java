/*
 * Checks the messages of Utils.parseUri for empty, unparsable, schemeless and hostless input, and
 * the unsigned text form of group bytes.
 */
package almerix.lib.streamfinder.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void parseUriNeedsSchemeAndHost() {
        assertEquals(URI.create("http://localhost:9100"), Utils.parseUri("http://localhost:9100"));
        assertEquals("URL cannot be empty",
            assertThrows(IllegalArgumentException.class, () -> Utils.parseUri("")).getMessage());
        assertEquals("Unable to parse URL",
            assertThrows(IllegalArgumentException.class, () -> Utils.parseUri("http://local host")).getMessage());
        assertEquals("Missing or invalid protocol",
            assertThrows(IllegalArgumentException.class, () -> Utils.parseUri("//localhost:9100")).getMessage());
        assertEquals("Missing or invalid hostname",
            assertThrows(IllegalArgumentException.class, () -> Utils.parseUri("localhost:9100")).getMessage());
    }

    @Test
    void groupsAreUnsignedBytes() {
        assertEquals("255", Utils.serializeByte((byte) -1));
        assertEquals((byte) -1, Utils.deserializeByte("255"));
        // "256" wraps to 0 instead of failing; only non-numeric text throws.
        assertEquals((byte) 0, Utils.deserializeByte("256"));
        assertThrows(NumberFormatException.class, () -> Utils.deserializeByte("seven"));
    }
}
