// Stand-in for a forum site's server, used by the tests and the start; not the real site.
package forum.server;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.*;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * A stand-in for a forum site's server, for the app's tests and its start; NOT the real site.
 * It serves a small plain-text data file (see stubs/sample-forum.txt) over XML-RPC as
 * {@code "forum.<method>"} and keeps all state in memory, shared by every request.
 */
public class ForumServer {
    private static final Object LOCK = new Object();
    private static boolean guestSearch;
    private static boolean readStatus;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Forum> forums = new LinkedHashMap<>();
    private static final Map<String, Topic> topics = new LinkedHashMap<>();
    private static final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    /** The number of '|'-separated fields of each record type in the data file. */
    private static final Map<String, Integer> FIELDS = Map.of("config", 3, "user", 6, "forum", 6,
            "topic", 10, "reply", 5, "subscribe", 4, "read", 3, "conversation", 7);

    private static class User {
        String id;
        String login;
        String pass;
        String name;
        String avatar;
        Set<String> read = new HashSet<>();
        Set<String> subscribedTopics = new HashSet<>();
        Set<String> subscribedForums = new HashSet<>();
    }

    private static class Forum {
        String id;
        String parent;
        String name;
        String desc;
        boolean subOnly;
    }

    private static class Reply {
        String user;
        Date time;
    }

    private static class Conversation {
        String id;
        String starter;
        String title;
        String text;
        Date date;
        List<String> parts = new ArrayList<>();
    }

    private static class Topic {
        String id;
        String forum;
        String author;
        String title;
        String text;
        Date time;
        Set<String> flags = new HashSet<>();
        int views;
        int likes;
        List<Reply> replies = new ArrayList<>();

        /** The newest reply (the later one in the list on equal times), or null. */
        Reply latest() {
            Reply r = null;
            for (Reply x : replies) {
                if (r == null || !x.time.before(r.time)) {
                    r = x;
                }
            }
            return r;
        }

        /** The time of the latest activity: the newest reply, else the topic itself. */
        Date last() {
            Reply r = latest();
            return r == null ? time : r.time;
        }

        boolean is(String flag) {
            return flags.contains(flag);
        }
    }

    /**
     * Loads the data file args[0] and starts serving on the loopback address, on port args[1] if given
     * (else on any free port).
     */
    public static WebServer start(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        synchronized (LOCK) {
            guestSearch = false;
            readStatus = false;
            users.clear();
            forums.clear();
            topics.clear();
            conversations.clear();
            sessions.clear();
            for (int n = 0; n < lines.size(); n++) {
                load(lines.get(n).trim(), "line " + (n + 1) + ": ");
            }
        }
        int port = args.length > 1 ? Integer.parseInt(args[1].trim()) : 0;
        WebServer ws = new WebServer(port, InetAddress.getLoopbackAddress());
        XmlRpcStreamServer xs = ws.getXmlRpcServer();
        PropertyHandlerMapping phm = new PropertyHandlerMapping();
        phm.addHandler("forum", ForumServer.class);
        xs.setHandlerMapping(phm);
        ((XmlRpcServerConfigImpl) xs.getConfig()).setContentLengthOptional(false);
        xs.setErrorLogger(new XmlRpcErrorLogger() {
            // Refusals are normal answers, not errors.
            @Override
            public void log(String m, Throwable t) {
                if (!(t instanceof XmlRpcException)) {
                    super.log(m, t);
                }
            }
        });
        ws.start();
        return ws;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: ForumServer data-file [port]");
        } else {
            System.out.println("Forum server on port " + start(args).getPort());
        }
    }

    /** Adds one record of the data file; "at" prefixes error messages. */
    private static void load(String line, String at) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        Integer k = FIELDS.get(line.split("\\|", 2)[0]);
        String[] f = line.split("\\|", k == null ? 1 : k);
        if (k == null || f.length < k) {
            throw new IllegalArgumentException(at + "bad record");
        }
        switch (f[0]) {
            case "config" -> {
                guestSearch = f[1].trim().equals("1");
                readStatus = f[2].trim().equals("1");
            }
            case "user" -> {
                User u = new User();
                u.id = f[1];
                u.login = f[2];
                u.pass = f[3];
                u.name = f[4];
                u.avatar = f[5].trim();
                users.put(u.id, u);
            }
            case "forum" -> {
                Forum x = new Forum();
                x.id = f[1];
                x.parent = f[2];
                x.subOnly = f[3].trim().equals("1");
                x.name = f[4];
                x.desc = f[5];
                forums.put(x.id, x);
            }
            case "topic" -> {
                Topic t = new Topic();
                t.id = f[1];
                t.forum = ref(forums, f[2], at);
                t.author = ref(users, f[3], at);
                t.time = time(f[4]);
                for (String s : f[5].split(",")) {
                    if (!s.isBlank()) {
                        t.flags.add(s.trim());
                    }
                }
                t.views = Integer.parseInt(f[6].trim());
                t.likes = Integer.parseInt(f[7].trim());
                t.title = f[8];
                t.text = f[9];
                topics.put(t.id, t);
            }
            case "reply" -> {
                Reply r = new Reply();
                r.user = ref(users, f[2], at);
                r.time = time(f[3]);
                topics.get(ref(topics, f[1], at)).replies.add(r);
            }
            case "subscribe" -> {
                User u = users.get(ref(users, f[1], at));
                if (f[2].equals("forum")) {
                    u.subscribedForums.add(ref(forums, f[3], at));
                } else {
                    u.subscribedTopics.add(ref(topics, f[3], at));
                }
            }
            case "read" -> users.get(ref(users, f[1], at)).read.add(ref(topics, f[2], at));
            default -> { // "conversation"
                Conversation c = new Conversation();
                c.id = f[1];
                c.date = time(f[2]);
                c.starter = ref(users, f[3], at);
                c.parts.add(c.starter);
                for (String s : f[4].split(",")) {
                    if (!s.isBlank()) {
                        c.parts.add(ref(users, s.trim(), at));
                    }
                }
                c.title = f[5];
                c.text = f[6];
                conversations.put(c.id, c);
            }
        }
    }

    /** The id, if the map has it; else an error, as records may only refer to earlier ones. */
    private static String ref(Map<String, ?> m, String id, String at) {
        if (!m.containsKey(id)) {
            throw new IllegalArgumentException(at + "unknown id " + id + " (define it first)");
        }
        return id;
    }

    /** Parses "yyyy-mm-dd hh:mm" in the local time zone. */
    private static Date time(String s) {
        int[] p = Arrays.stream(s.trim().split("[- :]+"))
                .mapToInt(Integer::parseInt)
                .toArray();
        return new GregorianCalendar(p[0], p[1] - 1, p[2], p[3], p[4]).getTime();
    }

    private static XmlRpcException refuse(String msg) {
        return new XmlRpcException(1, msg);
    }

    /** The session's user, or null for a guest (no token). */
    private static User who(String token) throws XmlRpcException {
        if (token == null || token.isEmpty()) {
            return null;
        }
        if (!sessions.containsKey(token)) {
            throw refuse("Session expired");
        }
        return users.get(sessions.get(token));
    }

    /** The session's user, who must be signed in. */
    private static User member(String token) throws XmlRpcException {
        User u = who(token);
        if (u == null) {
            throw refuse("Please sign in");
        }
        return u;
    }

    private static User byLogin(String login) {
        for (User u : users.values()) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }

    /** The user named by id, else by login name, else the session's user (may be null). */
    private static User named(String token, String name, String id) throws XmlRpcException {
        User u = who(token);
        if (id != null && !id.isEmpty()) {
            u = users.get(id);
        } else if (name != null && !name.isEmpty()) {
            u = byLogin(name);
        } else {
            return u;
        }
        if (u == null) {
            throw refuse("No such user");
        }
        return u;
    }

    /** A new numeric id above the count, skipping taken ones. */
    private static String newId(Map<String, ?> m) {
        int n = m.size() + 1;
        while (m.containsKey("" + n)) {
            n++;
        }
        return "" + n;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        long from = Math.max(0, (long) page * size);
        long to = Math.min(all.size(), from + Math.max(0, size));
        return from >= to ? List.of() : all.subList((int) from, (int) to);
    }

    /** The topics that are not deleted. */
    private static List<Topic> alive() {
        return topics.values().stream()
                .filter(t -> !t.is("deleted"))
                .toList();
    }

    private static boolean replied(Topic t, User u) {
        return t.replies.stream().anyMatch(r -> r.user.equals(u.id));
    }

    /** Topics passing the filter (of all, or of the non-deleted ones), latest activity first, paged. */
    private static Object[] list(boolean all, Predicate<Topic> keep, User u, int page, int size) {
        List<Topic> ts = new ArrayList<>(all ? topics.values() : alive());
        ts.removeIf(keep.negate());
        ts.sort((a, b) -> b.last().compareTo(a.last()));
        return page(ts, page, size).stream()
                .map(t -> topicMap(t, u))
                .toArray();
    }

    /** A map of the given keys and values, alternating. */
    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static HashMap<String, Object> topicMap(Topic t, User u) {
        User a = users.get(t.author);
        Reply r = t.latest();
        int cut = Math.min(100, t.text.length());
        if (cut == 100 && Character.isHighSurrogate(t.text.charAt(99))) {
            cut = 99;
        }
        HashMap<String, Object> m = map("topic_id", t.id, "forum_id", t.forum, "title", t.title,
                "short_content", t.text.substring(0, cut), "author_user_name", a.login, "post_time", t.time,
                "reply_count", t.replies.size(), "view_count", t.views, "like_count", t.likes,
                "sticky", t.is("sticky"), "announcement", t.is("ann"), "closed", t.is("closed"),
                "deleted", t.is("deleted"), "subscribed", u != null && u.subscribedTopics.contains(t.id),
                "has_new", u == null || !u.read.contains(t.id));
        if (!a.name.isEmpty()) {
            m.put("author_name", a.name);
        }
        if (!a.avatar.isEmpty()) {
            m.put("icon_url", a.avatar);
        }
        if (r != null) {
            m.put("last_reply_time", r.time);
        }
        if (r != null && !users.get(r.user).name.isEmpty()) {
            m.put("post_author_name", users.get(r.user).name);
        }
        return m;
    }

    private static HashMap<String, Object> forumMap(Forum f, User u) {
        boolean hasNew = u != null && alive().stream()
                .anyMatch(t -> t.forum.equals(f.id) && !u.read.contains(t.id));
        return map("id", f.id, "parent_id", f.parent, "name", f.name, "description", f.desc,
                "sub_only", f.subOnly, "subscribed", u != null && u.subscribedForums.contains(f.id),
                "has_new", hasNew);
    }

    /** The trimmed subject, which must not be blank. */
    private static String subject(String s) throws XmlRpcException {
        if (s == null || s.isBlank()) {
            throw refuse("Subject is empty");
        }
        return s.trim();
    }

    // ---- XML-RPC handlers ("forum.<name>"); every refusal is an XmlRpcException ----

    public Map<String, Object> getConfig(String token) throws XmlRpcException {
        synchronized (LOCK) {
            User u = who(token);
            Object[] forumMaps = forums.values().stream()
                    .map(f -> forumMap(f, u))
                    .toArray();
            return map("guest_search", guestSearch, "read_status", readStatus, "forums", forumMaps);
        }
    }

    public String login(String login, String password) throws XmlRpcException {
        synchronized (LOCK) {
            User u = byLogin(login);
            if (u == null) {
                throw refuse("Unknown user name");
            }
            if (!u.pass.equals(password)) {
                throw refuse("Wrong password");
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, u.id);
            return token;
        }
    }

    public Map<String, Object> getUser(String token) throws XmlRpcException {
        synchronized (LOCK) {
            User u = who(token);
            return u == null ? map() : map("user_id", u.id, "username", u.login);
        }
    }

    /** The forum's stickies ("TOP"), announcements ("ANN") or other topics (any other mode). */
    public Object[] getTopics(String token, String forumId, String mode, int page, int size)
            throws XmlRpcException {
        synchronized (LOCK) {
            User u = who(token);
            if (!forums.containsKey(forumId)) {
                throw refuse("No such forum");
            }
            Predicate<Topic> inMode = t -> "TOP".equals(mode) ? t.is("sticky")
                    : "ANN".equals(mode) ? t.is("ann")
                    : !t.is("sticky") && !t.is("ann");
            return list(true, t -> t.forum.equals(forumId) && inMode.test(t), u, page, size);
        }
    }

    public Object[] getLatestTopics(String token, int page, int size) throws XmlRpcException {
        synchronized (LOCK) {
            return list(false, t -> true, who(token), page, size);
        }
    }

    public Object[] getUnreadTopics(String token, int page, int size) throws XmlRpcException {
        synchronized (LOCK) {
            User u = member(token);
            return list(false, t -> !u.read.contains(t.id), u, page, size);
        }
    }

    public Object[] getParticipatedTopics(String token, String userName, String userId, int page, int size)
            throws XmlRpcException {
        synchronized (LOCK) {
            User x = named(token, userName, userId);
            if (x == null) {
                throw refuse("Please sign in");
            }
            return list(false, t -> t.author.equals(x.id) || replied(t, x), who(token), page, size);
        }
    }

    public Object[] getStartedTopics(String token, String userName, String userId) throws XmlRpcException {
        return userTopics(token, userName, userId, true);
    }

    public Object[] getRepliedTopics(String token, String userName, String userId) throws XmlRpcException {
        return userTopics(token, userName, userId, false);
    }

    /** All topics the user started, or else replied to. */
    private static Object[] userTopics(String token, String name, String id, boolean started)
            throws XmlRpcException {
        synchronized (LOCK) {
            User x = named(token, name, id);
            if (x == null) {
                throw refuse("No such user");
            }
            Predicate<Topic> keep = t -> started ? t.author.equals(x.id) : replied(t, x);
            return list(false, keep, who(token), 0, Integer.MAX_VALUE);
        }
    }

    public Object[] getSubscribedTopics(String token, int page, int size) throws XmlRpcException {
        synchronized (LOCK) {
            User u = member(token);
            return list(false, t -> u.subscribedTopics.contains(t.id), u, page, size);
        }
    }

    public Object[] getSubscribedForums(String token) throws XmlRpcException {
        synchronized (LOCK) {
            User u = member(token);
            return forums.values().stream()
                    .filter(f -> u.subscribedForums.contains(f.id))
                    .map(f -> forumMap(f, u))
                    .toArray();
        }
    }

    /** Topics whose title or text contains every word of the query, ignoring case. */
    public Object[] searchTopics(String token, String query, int page, int size) throws XmlRpcException {
        synchronized (LOCK) {
            User u = who(token);
            if (u == null && !guestSearch) {
                throw refuse("Please sign in to search");
            }
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) {
                throw refuse("Nothing to search for");
            }
            List<String> words = List.of(q.split("\\s+"));
            return list(false, t -> {
                String content = (t.title + "\n" + t.text).toLowerCase(Locale.ROOT);
                return words.stream().allMatch(content::contains);
            }, u, page, size);
        }
    }

    public Boolean subscribeTopic(String token, String topicId) throws XmlRpcException {
        return subscribe(token, topicId, true);
    }

    public Boolean unsubscribeTopic(String token, String topicId) throws XmlRpcException {
        return subscribe(token, topicId, false);
    }

    private static Boolean subscribe(String token, String topicId, boolean on) throws XmlRpcException {
        synchronized (LOCK) {
            User u = member(token);
            if (!topics.containsKey(topicId)) {
                throw refuse("No such topic");
            }
            if (on) {
                u.subscribedTopics.add(topicId);
            } else {
                u.subscribedTopics.remove(topicId);
            }
            return Boolean.TRUE;
        }
    }

    /** Starts a topic in the forum; returns its id. */
    public String newTopic(String token, String forumId, String subject, String text)
            throws XmlRpcException {
        synchronized (LOCK) {
            User u = member(token);
            Forum f = forums.get(forumId);
            if (f == null) {
                throw refuse("No such forum");
            }
            if (f.subOnly) {
                throw refuse("This forum takes no topics");
            }
            Topic t = new Topic();
            t.title = subject(subject);
            t.text = text == null ? "" : text;
            t.id = newId(topics);
            t.forum = f.id;
            t.author = u.id;
            t.time = new Date();
            topics.put(t.id, t);
            return t.id;
        }
    }

    /** The conversations the user takes part in, newest first, paged, with their total count. */
    public Map<String, Object> getConversations(String token, int page, int size) throws XmlRpcException {
        synchronized (LOCK) {
            User u = member(token);
            List<Conversation> cs = new ArrayList<>(conversations.values());
            cs.removeIf(c -> !c.parts.contains(u.id));
            cs.sort((a, b) -> b.date.compareTo(a.date));
            List<Object> out = new ArrayList<>();
            for (Conversation c : page(cs, page, size)) {
                HashMap<String, Object> ps = new HashMap<>();
                for (String id : c.parts) {
                    User p = users.get(id);
                    HashMap<String, Object> pm = map("username", p.login.getBytes(StandardCharsets.UTF_8));
                    if (!p.avatar.isEmpty()) {
                        pm.put("icon_url", p.avatar);
                    }
                    ps.put(id, pm);
                }
                out.add(map("id", c.id, "title", c.title, "date", c.date, "user_key", c.starter,
                        "participants", ps));
            }
            return map("total", cs.size(), "conversations", out.toArray());
        }
    }

    /** Starts a conversation with the recipient (by login name); returns its id. */
    public String newConversation(String token, String recipient, String subject, String text)
            throws XmlRpcException {
        synchronized (LOCK) {
            User u = member(token);
            User to = byLogin(recipient);
            if (to == null) {
                throw refuse("No such user");
            }
            Conversation c = new Conversation();
            c.title = subject(subject);
            c.text = text == null ? "" : text;
            c.id = newId(conversations);
            c.date = new Date();
            c.starter = u.id;
            c.parts.add(c.starter);
            if (!to.id.equals(u.id)) {
                c.parts.add(to.id);
            }
            conversations.put(c.id, c);
            return c.id;
        }
    }
}
