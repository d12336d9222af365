/*
 * Turns the app's forum actions into XML-RPC calls and the replies into model objects. getModule
 * creates each module's state on first use; call puts the module's token in front of every request
 * and execute sends it with a new client each time. Lists come back as arrays of maps that
 * toTopics and toForums convert, while login, loadConfig and loadUserSession store what they get
 * in the module. Guest use works without login, since call sends an empty token until one is
 * stored.
 */
package app.core.forum;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.api.Api;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumConversation;
import app.core.data.model.Forum;
import app.core.data.model.ForumModule;
import app.core.data.model.Topic;
import app.core.settings.AppSettings;

/**
 * The app's forum client. It keeps one module object per module and talks XML-RPC to the module's
 * server, whose address is a setting. Its calls block, so they run on worker threads. Lists that
 * the server refuses throw; the calls that return a result carry the server's message instead.
 */
public class ForumManager {

    /**
     * Result type of the per-user topic queries, which report failure here instead of throwing.
     */
    public static class DataResult extends Api.Response<List<Topic>> {
    }

    /**
     * Result type of the write calls; data holds whatever the server returned.
     */
    public static class ActionResult extends Api.Response<Object> {
    }

    public final AppSettings settings;
    /**
     * Filled lazily by getModule; the shown code never removes an entry.
     */
    public final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    /**
     * The subscribed forums by module, kept until cleared.
     */
    public final Map<Long, List<Forum>> subscribedForums = new HashMap<Long, List<Forum>>();
    /**
     * The module that login and hasSession mean.
     */
    public long currentModule;

    public ForumManager(AppSettings settings) {
        this.settings = settings;
    }

    /**
     * Synchronized so two threads asking for a new id get the same object. The server address is
     * read from settings only when the module is created, so a later change of the setting does
     * not reach an existing module.
     */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.id = moduleId;
            module.url = settings.getForumServerUrl();
            modules.put(moduleId, module);
        }
        return module;
    }

    public void setCurrentModule(long moduleId) {
        currentModule = moduleId;
    }

    /**
     * Linear search of the loaded tree; null when loadConfig has not run or no forum has that id.
     */
    public Forum getForum(long moduleId, String forumId) {
        List<Forum> forums = getModule(moduleId).forums;
        if (forums != null) {
            for (Forum forum : forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /**
     * The topic's link on the forum's site.
     */
    public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId,
                                       boolean announcement) {
        // Plain concatenation: forumId "5" and topicId "42" give module.url + "forum/5/topic/42",
        // so module.url needs its trailing slash to form a path.
        return module.url + "forum/" + forumId + "/topic/" + topicId;
    }

    public Object execute(ForumModule module, String method, Object... params) throws Exception {
        // A fresh config and client per call means no client state is shared between threads.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(module.url));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // Every method name gets the "forum." prefix, so "getTopics" is sent as "forum.getTopics".
        return client.execute("forum." + method, params);
    }

    /**
     * Calls the server in the module's session: its token goes first, "" for a guest.
     */
    public Object call(long moduleId, String method, Object... params) throws Exception {
        ForumModule module = getModule(moduleId);
        // One slot longer than params to make room for the token: (forumId, mode, page, pageSize)
        // becomes (token, forumId, mode, page, pageSize).
        Object[] args = new Object[params.length + 1];
        args[0] = module.token == null ? "" : module.token;
        System.arraycopy(params, 0, args, 1, params.length);
        return execute(module, method, args);
    }

    /**
     * Loads the server's settings and its forum tree into the module.
     */
    public void loadConfig(long moduleId) throws Exception {
        // The reply is expected to be a map holding a "forums" array.
        Map<String, Object> config = (Map<String, Object>) call(moduleId, "getConfig");
        ForumModule module = getModule(moduleId);
        // toForums runs before either field is set, so if it throws, the module keeps its old
        // forums and config.
        module.forums = toForums(config.get("forums"));
        module.config = config;
    }

    public boolean hasSession() {
        // Only login stores a token, so this stays false for a guest.
        return getModule(currentModule).token != null;
    }

    /**
     * Signs the current module in. Without a user name (a guest) nothing is asked.
     */
    public ActionResult login(String userName, String password) {
        ActionResult result = new ActionResult();
        // A guest passes nulls: the result comes back with success false and no message, and no
        // request is made.
        if (userName == null || password == null) {
            return result;
        }
        try {
            ForumModule module = getModule(currentModule);
            // Sent through execute, not call, so no token is prepended; on failure the old token
            // stays because the assignment never happens.
            module.token = (String) execute(module, "login", userName, password);
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    /**
     * Loads who the session belongs to; a guest gets an empty session.
     */
    public void loadUserSession(long moduleId) throws Exception {
        // Whatever map the server returns replaces the old session; ForumModule.isSignedIn looks
        // for its "user_id".
        getModule(moduleId).session = (Map<String, Object>) call(moduleId, "getUser");
    }

    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Arguments go after the token in the order forumId, mode, page, pageSize.
        return toTopics(call(moduleId, "getTopics", forumId, mode, page, pageSize));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return toTopics(call(moduleId, "getSubscribedTopics", page, pageSize));
    }

    public void loadSubscribedForums(long moduleId) throws Exception {
        // Fetched once per module; later calls reuse the cached list until clearSubscriptionCache
        // drops it.
        if (!subscribedForums.containsKey(moduleId)) {
            subscribedForums.put(moduleId, toForums(call(moduleId, "getSubscribedForums")));
        }
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Null until loadSubscribedForums has succeeded for this module.
        return subscribedForums.get(moduleId);
    }

    public void clearSubscriptionCache(long moduleId) {
        subscribedForums.remove(moduleId);
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId)
            throws Exception {
        // text turns a missing name or id into "" so the request keeps its two string arguments.
        return toTopics(call(moduleId, "getParticipatedTopics", text(userName), text(userId), page, pageSize));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return toTopics(call(moduleId, "getUnreadTopics", page, pageSize));
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        // The timeline is the server's latest-topics list.
        return toTopics(call(moduleId, "getLatestTopics", page, pageSize));
    }

    public DataResult getTopicsStartedBy(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "getStartedTopics", userName, userId);
    }

    public DataResult getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "getRepliedTopics", userName, userId);
    }

    /**
     * No page or size is sent. Any exception becomes message, with data left null and success
     * false.
     */
    public DataResult userTopics(long moduleId, String method, String userName, String userId) {
        DataResult result = new DataResult();
        try {
            result.data = toTopics(call(moduleId, method, text(userName), text(userId)));
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return toTopics(call(moduleId, "searchTopics", text(query), page, pageSize));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        return action(moduleId, "subscribeTopic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return action(moduleId, "unsubscribeTopic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String text) {
        return action(moduleId, "newTopic", forumId, subject, text);
    }

    public ActionResult newConversation(long moduleId, String recipient, String subject, String text) {
        return action(moduleId, "newConversation", recipient, subject, text);
    }

    /**
     * Shared by all four write calls: any exception, from the network or the server, becomes
     * message, and success is set only after call returns.
     */
    public ActionResult action(long moduleId, String method, Object... params) {
        ActionResult result = new ActionResult();
        try {
            result.data = call(moduleId, method, params);
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    public Api.Response<ConversationList> getConversations(long moduleId, int page, int pageSize) {
        Api.Response<ConversationList> result = new Api.Response<ConversationList>();
        try {
            // The reply is a map whose "conversations" entry is an array of maps.
            Map<String, Object> box = (Map<String, Object>) call(moduleId, "getConversations", page, pageSize);
            // data is set before the loop, so a failure partway leaves the conversations read so
            // far there while success stays false.
            result.data = new ConversationList();
            result.data.conversations = new ArrayList<ForumConversation>();
            for (Object o : (Object[]) box.get("conversations")) {
                Map<String, Object> map = (Map<String, Object>) o;
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) map.get("id");
                conversation.title = (String) map.get("title");
                conversation.date = (Date) map.get("date");
                conversation.userKey = (String) map.get("user_key");
                // The participants map is stored as is, keyed by user key.
                conversation.properties = (HashMap<String, Object>) map.get("participants");
                result.data.conversations.add(conversation);
            }
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    public static String text(String value) {
        return value == null ? "" : value;
    }

    public static boolean flag(Map<String, Object> map, String key) {
        // Only Boolean.TRUE counts: a missing key, null or any other value gives false.
        return Boolean.TRUE.equals(map.get(key));
    }

    public static int count(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // A missing key gives 0; a value that is not an Integer throws ClassCastException, which
        // the caller either passes on or turns into a failed result.
        return value == null ? 0 : (Integer) value;
    }

    public static List<Forum> toForums(Object array) {
        List<Forum> forums = new ArrayList<Forum>();
        // Keeps the server's order; a null array throws NullPointerException.
        for (Object o : (Object[]) array) {
            Map<String, Object> map = (Map<String, Object>) o;
            Forum forum = new Forum();
            forum.id = (String) map.get("id");
            forum.parentId = (String) map.get("parent_id");
            forum.name = (String) map.get("name");
            forum.description = (String) map.get("description");
            forum.subOnly = flag(map, "sub_only");
            forum.hasNewPost = flag(map, "has_new");
            forum.subscribed = flag(map, "subscribed");
            forums.add(forum);
        }
        return forums;
    }

    public static List<Topic> toTopics(Object array) {
        List<Topic> topics = new ArrayList<Topic>();
        for (Object o : (Object[]) array) {
            Map<String, Object> map = (Map<String, Object>) o;
            // Permission flags, approved and moved are not read and stay false.
            Topic topic = new Topic();
            topic.topicId = (String) map.get("topic_id");
            topic.forumId = (String) map.get("forum_id");
            topic.title = (String) map.get("title");
            topic.shortContent = (String) map.get("short_content");
            topic.authorName = (String) map.get("author_name");
            topic.postAuthorName = (String) map.get("post_author_name");
            topic.authorUserName = (String) map.get("author_user_name");
            topic.postTime = (Date) map.get("post_time");
            topic.lastReplyTime = (Date) map.get("last_reply_time");
            topic.replyCount = count(map, "reply_count");
            topic.viewCount = count(map, "view_count");
            topic.likeCount = count(map, "like_count");
            topic.iconUrl = (String) map.get("icon_url");
            topic.sticky = flag(map, "sticky");
            topic.announcement = flag(map, "announcement");
            topic.closed = flag(map, "closed");
            topic.deleted = flag(map, "deleted");
            topic.subscribed = flag(map, "subscribed");
            topic.hasNewPost = flag(map, "has_new");
            topics.add(topic);
        }
        return topics;
    }
}
