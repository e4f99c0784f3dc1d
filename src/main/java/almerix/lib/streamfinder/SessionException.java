package almerix.lib.streamfinder;

/**
 * The authentication server rejected a session or gave no ticket for it. SessionFactory retries
 * after it. Unchecked, since it is thrown inside completion stages.
 */
public class SessionException extends RuntimeException {
  public SessionException(String message) {
    super(message);
  }
}
