package almerix.lib.streamfinder;

/**
 * The settings of a Discoverer. Can be read by Jackson from a JSON file such as
 * <code>{"username":"alice","password":"secret","discoveryUri":"http://localhost:9100","discoverRetryMs":1000}</code>;
 * fields left out keep their defaults.
 */
public class StreamfinderConfig {

  public StreamfinderConfig(String username, String password, String discoveryUri, String clientId) {
    this(username, password, discoveryUri, clientId, false);
  }

  public StreamfinderConfig(String username, String password, String discoveryUri, String clientId,
                            boolean discoverByScope) {
    this.username = username;
    this.password = password;
    this.discoveryUri = discoveryUri;
    this.clientId = clientId;
    this.discoverByScope = discoverByScope;
  }

  /** Used by Jackson, which then sets the fields present in the file. */
  StreamfinderConfig() {
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getDiscoveryUri() {
    return discoveryUri;
  }

  public String getClientId() {
    return clientId;
  }

  /** The delay in milliseconds after a failed discovery round before the next one. */
  public long getDiscoverRetryMs() {
    return discoverRetryMs;
  }

  /** Whether a Discoverer built from this configuration sends its scope. */
  public boolean isDiscoverByScope() {
    return discoverByScope;
  }

  String username;
  String password;
  String discoveryUri;
  String clientId = "";
  long discoverRetryMs = 5000;
  boolean discoverByScope = false;
}
