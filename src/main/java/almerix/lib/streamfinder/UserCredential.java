/*
 * Key that holds a user name, a password and a parsed URL. Equality and hash cover all three
 * fields, so a different password or URL for the same user gets its own cache entry.
 */
package almerix.lib.streamfinder;

import java.net.URI;
import java.util.Objects;

/**
 * The key of SessionFactory's session cache: equal user names, passwords and URLs share a session.
 */
final class UserCredential {
  final String username;
  final String password;
  final URI url;

  UserCredential(String username, String password, URI url) {
    this.username = username;
    this.password = password;
    this.url = url;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public URI getUrl() {
    return url;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof UserCredential))
      return false;
    UserCredential that = (UserCredential) other;
    // All three fields must be non-null here, because they are dereferenced directly.
    return username.equals(that.username) && password.equals(that.password) && url.equals(that.url);
  }

  @Override
  public int hashCode() {
    return Objects.hash(username, password, url);
  }
}
