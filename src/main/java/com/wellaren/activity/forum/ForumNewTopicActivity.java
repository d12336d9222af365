package com.wellaren.activity.forum;

import com.learn.germanrus.R;

import app.core.forum.ForumManager;

/**
 * Posts a new topic, a subject and its text, in the forum ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

    public ForumNewTopicActivity() {
        super(R.layout.forum_new_topic, 1, R.id.subject, R.id.text);
    }

    @Override
    public ForumManager.ActionResult send(String[] values) {
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"),
                values[0], values[1]);
    }
}
