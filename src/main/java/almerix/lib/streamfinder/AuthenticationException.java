package almerix.lib.streamfinder;

/**
 * A login was refused or a session reported an error. Unchecked, since it is thrown inside
 * completion stages.
 */
public class AuthenticationException extends RuntimeException {
  public AuthenticationException(String message) {
    super(message);
  }
}
