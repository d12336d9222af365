package app.core.data.model;

import java.util.List;
import java.util.Map;

/**
 * One forum the app reaches: its server, the server's settings and forum tree, and the session.
 */
public class ForumModule {
    public long id;
    public String url;
    /**
     * The session token the server gave at sign-in; null before it.
     */
    public String token;
    public Map<String, Object> config;
    /**
     * The signed-in user ("user_id", "username"), empty for a guest; null until loaded.
     */
    public Map<String, Object> session;
    public List<Forum> forums;

    public boolean isSignedIn() {
        return session != null && session.containsKey("user_id");
    }

    public boolean isGuestSearchEnabled() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean isReadStatusEnabled() {
        return config != null && Boolean.TRUE.equals(config.get("read_status"));
    }
}
