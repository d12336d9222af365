/*
 * Holds one page of conversations, as ForumManager.getConversations fills it.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationList {
    public List<ForumConversation> conversations;
}
