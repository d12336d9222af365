package app.core.data.model;

public class Forum {
    public String id;
    public String parentId;
    public String name;
    public String description;
    /**
     * A forum that holds only subforums and takes no topics.
     */
    public boolean subOnly;
    public boolean hasNewPost;
    public boolean subscribed;
}
