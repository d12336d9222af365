package app.core.data.model;

/**
 * A row of a topic list: a topic, or a forum that opens its own list.
 */
public class TopicListItem extends Topic {

    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
}
