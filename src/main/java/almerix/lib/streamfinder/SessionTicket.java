package almerix.lib.streamfinder;

/**
 * A class that contains the response from a call to
 * <code>SessionFactory.makeAuthContent</code>. It keeps track of the
 * following items:
 * <br>
 *
 * <ul>
 * <li>ticket - The ticket to be used in means of authentication</li>
 * <li>sessionId - Identifies the users session</li>
 * <li>accessToken - The auth token used to identify the current client </li>
 * </ul>
 *
 */
public final class SessionTicket {
  final SessionToken token;
  final String ticket;

  /**
   * All getters except getTicket read through to the session token.
   */
  public SessionTicket(SessionToken token, String ticket) {
    this.token = token;
    this.ticket = ticket;
  }

  public String getTicket() {
    return ticket;
  }

  public String getSessionId() {
    return token.getSessionId();
  }

  public String getAccessToken() {
    return token.getAccessToken();
  }

  public String getError() {
    return token.getError();
  }

  public String getCookie() {
    return token.getCookie();
  }

  /**
   * Needs both a session id and an access token; the ticket value is not considered.
   */
  public boolean isAuthenticated() {
    return !getSessionId().isEmpty() && !getAccessToken().isEmpty();
  }
}
