/*
 * Holds one topic as the server's topic lists describe it; ForumManager.toTopics fills it from
 * each list entry's map.
 */
package app.core.data.model;

import java.util.Date;

public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    /**
     * Counts are 0 when the server leaves them out; toTopics never fills the can* permission
     * flags, approved or moved.
     */
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String postAuthorName;
    public String authorUserName;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean subscribed;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
    public boolean approved;
    public boolean moved;
}
