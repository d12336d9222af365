package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
    public String id;
    public String title;
    public Date date;
    /**
     * The user key of the conversation's starter.
     */
    public String userKey;
    /**
     * The participants by user key, each with its "username" (bytes) and "icon_url".
     */
    public HashMap<String, Object> properties;
}
