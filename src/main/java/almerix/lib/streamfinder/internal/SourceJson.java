package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;

/**
 * The wire form of one data source, as in the server's "streamConnections" array and the
 * request's "state" field. The group is the unsigned byte as text, and the uri is written and
 * read in the object layout of UriSerializer and UriDeserializer.
 */
public class SourceJson {
    public final String name;
    public final String group;
    public final String stream;
    @JsonSerialize(using = UriSerializer.class)
    @JsonDeserialize(using = UriDeserializer.class)
    public final URI uri;

    @JsonCreator
    public SourceJson(@JsonProperty("name") String name, @JsonProperty("group") String group,
                      @JsonProperty("stream") String stream, @JsonProperty("uri") URI uri) {
        this.name = name;
        this.group = group;
        this.stream = stream;
        this.uri = uri;
    }
}
