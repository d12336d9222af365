/*
 * Hosts one ForumTopicFragment full-screen in search mode and passes the topic the user picks on
 * to MainActivity.openTopic. The fragment gets every extra of the starting intent plus a display
 * mode of Search, so the search arguments a caller puts in the intent reach it unchanged.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constant.Constants;

/**
 * Lists the topics that a search finds, and hands a chosen one on as MainActivity does.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.TopicListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding another here would stack a second list over it.
        if (savedInstanceState == null) {
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
