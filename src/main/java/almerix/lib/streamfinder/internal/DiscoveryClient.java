package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

import almerix.lib.streamfinder.SessionFactory;
import almerix.lib.streamfinder.SessionToken;

import play.libs.ws.StandaloneWSClient;
import play.libs.ws.StandaloneWSRequest;

/**
 * Holds one user's login to the discovery server and the streams that user advertises. The
 * advertisements are read and written under this object's lock.
 */
public class DiscoveryClient {
    final String username;
    final String password;
    final String discoveryUri;
    final StandaloneWSClient httpClient;
    final SessionFactory sessionFactory;
    final ObjectMapper mapper = new ObjectMapper();
    final List<StreamJson> advertisements = new ArrayList<>();

    public DiscoveryClient(String username, String password, String discoveryUri,
                           StandaloneWSClient httpClient, SessionFactory sessionFactory) {
        this.username = username;
        this.password = password;
        this.discoveryUri = discoveryUri;
        this.httpClient = httpClient;
        this.sessionFactory = sessionFactory;
    }

    /** The cached session of this user, or a new login when there is none. */
    public CompletionStage<SessionToken> doLogin() {
        return sessionFactory.getSession(username, password, discoveryUri);
    }

    /** Drops the cached session, so the next doLogin logs in again. */
    public void forceLogout() {
        sessionFactory.invalidate(username, password, discoveryUri);
    }

    public String getUsername() {
        return username;
    }

    public ObjectMapper getJsonMapper() {
        return mapper;
    }

    /**
     * A request to the discovery server carrying the session cookie. A null token, left by a
     * failed login, gives a request without it.
     */
    public StandaloneWSRequest makeUserRequest(String path, SessionToken token) {
        StandaloneWSRequest request = httpClient.url(discoveryUri + path);
        if (token != null)
            request = request.addHeader("Cookie", token.getCookie());
        return request;
    }

    public synchronized void advertise(String group, String stream) {
        advertisements.add(new StreamJson(group, stream));
    }

    /** Removes every advertisement of the group. */
    public synchronized void remove(String group) {
        advertisements.removeIf(ad -> ad.group.equals(group));
    }

    public synchronized void remove(String group, String stream) {
        advertisements.removeIf(ad -> ad.group.equals(group) && ad.name.equals(stream));
    }

    public synchronized void clear() {
        advertisements.clear();
    }

    /** A copy, so the caller may read it while advertisements change. */
    public synchronized List<StreamJson> getAdvertisements() {
        return new ArrayList<>(advertisements);
    }
}
