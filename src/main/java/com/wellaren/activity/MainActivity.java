/*
 * Hosts the forum screens for the single module MODULE_ID. Each screen is a fragment given its
 * arguments and wrapped in a new ForumRootFragment that replaces whatever fills main_frame, so one
 * is shown at a time and no back stack entry is added. Topic lists get the user name and id from
 * the module's loaded session. Chosen topics and conversations are handed to another app through
 * ACTION_VIEW links built from the module's server address.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.learn.germanrus.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import java.util.Map;

import app.core.constant.Constants;
import app.core.data.model.TopicListItem;
import app.core.forum.ForumManager;

/**
 * The app's start. It shows one forum screen at a time, the Timeline first and the others from
 * its options menu, and hands a chosen topic or conversation on by opening its link.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.TopicListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {
    public static final long MODULE_ID = 1;
    public ApplicationContext appContext;

    /**
     * The layout id passed up lets AppCompatActivity set the content view during super.onCreate,
     * so findViewById works right after it.
     */
    public MainActivity() {
        super(R.layout.activity_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appContext = (ApplicationContext) getApplicationContext();
        getWindow().setBackgroundDrawableResource(appContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light);
        // Only on a fresh start: after recreation the fragment manager restores the screen that
        // was showing.
        if (savedInstanceState == null) {
            showTopics(Constants.DisplayMode.Timeline);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Bundle args = new Bundle();
        if (id == R.id.menu_browse) {
            // The browse screen takes the key "ModuleId" and forum "-1", unlike the other screens'
            // "ARG_MODULE_ID".
            args.putString("ForumId", "-1");
            args.putLong("ModuleId", MODULE_ID);
            show(new ForumBrowseFragment(), args);
        } else if (id == R.id.menu_conversations) {
            args.putLong("ARG_MODULE_ID", MODULE_ID);
            show(new ForumConversationBoxFragment(), args);
        } else if (id == R.id.menu_timeline) {
            showTopics(Constants.DisplayMode.Timeline);
        } else if (id == R.id.menu_unread) {
            showTopics(Constants.DisplayMode.Unread);
        } else if (id == R.id.menu_subscribed) {
            showTopics(Constants.DisplayMode.Subscribed);
        } else if (id == R.id.menu_participated) {
            showTopics(Constants.DisplayMode.Participated);
        } else if (id == R.id.menu_started_by) {
            showTopics(Constants.DisplayMode.StartedBy);
        } else if (id == R.id.menu_replied_by) {
            showTopics(Constants.DisplayMode.RepliedBy);
        } else {
            // Unknown items go to the superclass; handled ones return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A topic list of the signed-in user, or of a guest.
     */
    public void showTopics(Constants.DisplayMode mode) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", MODULE_ID);
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        Map<String, Object> session = appContext.forumManager.getModule(MODULE_ID).session;
        // With no session loaded the user arguments are left out; a guest's empty session puts
        // nulls.
        if (session != null) {
            args.putString("ARG_USER_NAME", (String) session.get("username"));
            args.putString("ARG_USER_ID", (String) session.get("user_id"));
        }
        show(new ForumTopicFragment(), args);
    }

    public void show(Fragment screen, Bundle args) {
        screen.setArguments(args);
        // A new root per screen: the screen is set on its field before the commit, and replace
        // drops the previous root with its screens.
        ForumRootFragment root = new ForumRootFragment();
        root.screen = screen;
        // Making the root primary navigation lets its child fragment manager handle back presses
        // first.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, root)
                .setPrimaryNavigationFragment(root).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The conversation box starts its new-conversation screen through this activity.
        Fragment root = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // Only request code 8 is forwarded, and only when the root's current child is the
        // conversation box; other results stop here.
        if (requestCode == 8 && root != null) {
            Fragment screen = root.getChildFragmentManager().findFragmentById(R.id.forum_main_frame);
            if (screen instanceof ForumConversationBoxFragment) {
                screen.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public boolean isToolbarShown() {
        return getSupportActionBar().isShowing();
    }

    /**
     * hideToolbar and showToolbar switch the support action bar whose visibility isToolbarShown
     * reports.
     */
    public void hideToolbar(View view) {
        getSupportActionBar().hide();
    }

    public void showToolbar(View view) {
        getSupportActionBar().show();
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /**
     * Opens the topic chosen in forumCache by its link on the forum's site.
     */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The title and announcement flag come from forumCache.selectedTopic, so the list must
        // store the chosen topic there before this runs; the ids come from the arguments.
        TopicListItem topic = appContext.forumCache.selectedTopic;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ForumManager.buildTopicUrl(
                appContext.forumManager.getModule(moduleId), topicId, topic.title, forumId, topic.announcement))));
    }

    @Override
    public void openConversation(Long moduleId, String conversationId) {
        // Conversation links are the module's url followed by "conversation/" and the id.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                appContext.forums.getModule(moduleId).url + "conversation/" + conversationId)));
    }
}
