/*
 * Writes a URI as a JSON object with protocol and hostname, adding path and port only when they
 * carry information, in the shape UriDeserializer reads back.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.net.URI;

public class UriSerializer extends JsonSerializer<URI> {
    @Override
    public void serialize(URI value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeStringField("protocol", value.getScheme());
        jgen.writeStringField("hostname", value.getHost());

        String path = value.getPath();
        if (path != null && !"".equals(path) && !"/".equals(path)) {
            jgen.writeStringField("path", path);
        }
        // getPort returns -1 when the URI has no port, so the field is omitted.
        if (value.getPort() != -1) {
            jgen.writeNumberField("port", value.getPort());
        }

        jgen.writeEndObject();
    }
}
