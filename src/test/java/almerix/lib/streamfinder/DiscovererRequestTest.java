/*
 * Builds Discoverers with null HTTP client and session factory and checks the JSON body that
 * makeJsonRequest makes from the current advertisements and exclusions, so no server is needed.
 * The tests cover when the optional fields appear, when scope is sent, how known sources fill
 * "state", and which input discover and remove refuse.
 */
package almerix.lib.streamfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Set;

import almerix.lib.streamfinder.internal.SourceJson;

import org.junit.jupiter.api.Test;

/** The body of a discovery request, built without a server. */
class DiscovererRequestTest {
  static final String URL = "http://localhost:9100";

  @Test
  void optionalFieldsLeftOutWhenUnset() throws IOException {
    // Null client and factory work because building the body does not touch them.
    Discoverer discoverer = new Discoverer("alice", "secret", URL, null, null);
    discoverer.discover((byte) 200, "temp.*");
    JsonNode body = discoverer.makeJsonRequest(discoverer.discoveryClient.getAdvertisements(), discoverer.exclusions);
    // Group 200 goes out as the text "200". With no known sources, "state" is an empty array, and
    // excludes, protocols and scope are missing, not empty.
    assertEquals("{\"streams\":[{\"group\":\"200\",\"name\":\"temp.*\"}],\"state\":[]}", body.toString());

    discoverer.excluding("east");
    discoverer.with("ws");
    body = discoverer.makeJsonRequest(discoverer.discoveryClient.getAdvertisements(), discoverer.exclusions);
    assertEquals("[\"east\"]", body.get("excludes").toString());
    assertEquals("[\"ws\"]", body.get("protocols").toString());
    assertTrue(body.path("scope").isMissingNode());

    // The expected string has no protocols field, although with("ws") was called before, and no
    // excludes field once the only exclusion is removed.
    discoverer.removeExclusion("east");
    discoverer.clear();
    body = discoverer.makeJsonRequest(discoverer.discoveryClient.getAdvertisements(), discoverer.exclusions);
    assertEquals("{\"streams\":[],\"state\":[]}", body.toString());
  }

  @Test
  void scopeSentOnlyWhenEnabled() throws IOException {
    // The six-argument constructor takes the scope "lab", and that scope is sent.
    Discoverer scoped = new Discoverer("alice", "secret", URL, "lab", null, null);
    assertEquals("lab", scoped.makeJsonRequest(scoped.discoveryClient.getAdvertisements(), null).get("scope").asText());

    StreamfinderConfig config = new StreamfinderConfig("alice", "secret", URL, "");
    // The four-argument config leaves discoverByScope false, so the "lab" given here is not sent.
    Discoverer unscoped = new Discoverer(config, null, null, "lab");
    assertTrue(unscoped.makeJsonRequest(unscoped.discoveryClient.getAdvertisements(), null).path("scope").isMissingNode());
  }

  @Test
  void stateCarriesKnownSources() throws IOException {
    Discoverer discoverer = new Discoverer("alice", "secret", URL, null, null);
    ObjectMapper mapper = discoverer.discoveryClient.getJsonMapper();
    String entry = "{\"name\":\"east\",\"group\":\"7\",\"stream\":\"temperature\","
        + "\"uri\":{\"protocol\":\"ws\",\"hostname\":\"localhost\",\"path\":\"/feed\",\"port\":9001}}";
    discoverer.setCurrentSources(Set.of(new Source(mapper.readValue(entry, SourceJson.class))));
    JsonNode body = discoverer.makeJsonRequest(discoverer.discoveryClient.getAdvertisements(), null);
    assertEquals("[" + entry + "]", body.get("state").toString());
  }

  @Test
  void discoverRefusesInvalidRegex() {
    Discoverer discoverer = new Discoverer("alice", "secret", URL, null, null);
    assertThrows(IllegalArgumentException.class, () -> discoverer.discover((byte) 7, "temp("));
    assertThrows(IllegalArgumentException.class, () -> discoverer.remove((byte) 7, null));
    assertTrue(discoverer.discoveryClient.getAdvertisements().isEmpty());
  }
}
