package almerix.lib.streamfinder.internal;

/**
 * One advertisement in the "streams" field of a discovery request: the group as
 * Utils.serializeByte writes it, and a regular expression for the stream names.
 */
public class StreamJson {
    public final String group;
    public final String name;

    public StreamJson(String group, String name) {
        this.group = group;
        this.name = name;
    }
}
