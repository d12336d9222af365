/*
 * Sends recipient, subject and text as a new conversation through ForumManager.newConversation.
 */
package com.wellaren.activity.forum;

import com.learn.germanrus.R;

import app.core.forum.ForumManager;

/**
 * Starts a private conversation with one recipient.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    public ForumNewConversationActivity() {
        // required 3 makes all three fields mandatory.
        super(R.layout.forum_new_conversation, 3, R.id.recipient, R.id.subject, R.id.text);
    }

    @Override
    public ForumManager.ActionResult send(String[] values) {
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
