package almerix.lib.streamfinder;

/**
 * The result of a login to the authentication server, as cached by SessionFactory. A failed or
 * unreadable login gives empty strings rather than nulls.
 */
public final class SessionToken {
  final String sessionId;
  final String accessToken;
  final String cookie;
  final String error;

  public SessionToken(String sessionId, String accessToken, String cookie, String error) {
    this.sessionId = sessionId;
    this.accessToken = accessToken;
    this.cookie = cookie;
    this.error = error;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getAccessToken() {
    return accessToken;
  }

  /** The session cookies as sent back in a Cookie header, for example "a=1;b=2". */
  public String getCookie() {
    return cookie;
  }

  public String getError() {
    return error;
  }

  /**
   * Needs both a session id and an access token, as SessionTicket does.
   */
  public boolean isAuthenticated() {
    return !sessionId.isEmpty() && !accessToken.isEmpty();
  }
}
