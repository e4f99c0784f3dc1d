package almerix.lib.streamfinder;

import java.net.URI;
import java.util.Objects;

import almerix.lib.streamfinder.internal.SourceJson;
import almerix.lib.streamfinder.internal.Utils;

/**
 * A data source found by discovery: its name, the group and stream it serves, and where to
 * connect. Equal fields make equal sources, so sets of them can be compared.
 */
public final class Source {
  final String name;
  final byte group;
  final String stream;
  final URI uri;

  /** Reads the wire form; the group text is read as an unsigned byte. */
  public Source(SourceJson json) {
    this.name = json.name;
    this.group = Utils.deserializeByte(json.group);
    this.stream = json.stream;
    this.uri = json.uri;
  }

  /** The wire form, as sent back in the "state" field of a discovery request. */
  public SourceJson asSourceJson() {
    return new SourceJson(name, Utils.serializeByte(group), stream, uri);
  }

  public String getName() {
    return name;
  }

  public byte getGroup() {
    return group;
  }

  public String getStream() {
    return stream;
  }

  public URI getUri() {
    return uri;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof Source))
      return false;
    Source that = (Source) other;
    return group == that.group && Objects.equals(name, that.name) && Objects.equals(stream, that.stream)
        && Objects.equals(uri, that.uri);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, group, stream, uri);
  }
}
