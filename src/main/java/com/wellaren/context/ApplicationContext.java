/*
 * Builds, once per process, the objects that screens reach by casting getApplicationContext().
 * There is one AppSettings and one ForumManager, each published under several field names, plus
 * small final holders for the picked topic, the picked conversation, analytics and the toolbar's
 * shown state.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.analytics.Analytics;
import app.core.data.forum.ForumConversation;
import app.core.data.model.TopicListItem;
import app.core.forum.ForumManager;
import app.core.settings.AppSettings;

/**
 * The app: creates and holds what its screens share.
 */
public class ApplicationContext extends Application {

    public static class ForumCache {
        public TopicListItem selectedTopic;
    }

    public static class Selection {
        public ForumConversation conversation;
    }

    /**
     * Follows whether the host's toolbar is shown, as the topic list moves it.
     */
    public static class ToolbarState {
        /**
         * Starts true, so the toolbar counts as shown until a hide is reported.
         */
        public boolean shown = true;

        public void onToolbarHidden() {
            shown = false;
        }

        public void onToolbarShown() {
            shown = true;
        }
    }

    public AppSettings settings;
    public AppSettings themeManager;
    public AppSettings appSettings;
    public AppSettings accountStore;
    public ForumManager forumManager;
    public ForumManager forums;
    public ForumManager moduleTracker;
    public final ForumCache forumCache = new ForumCache();
    public final Selection selection = new Selection();
    public final Analytics analytics = new Analytics();
    public final ToolbarState toolbarState = new ToolbarState();

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco has to be initialised before any drawee view is inflated, so this runs before the
        // shared objects are built and before any screen starts.
        Fresco.initialize(this);
        // All four names refer to the same AppSettings instance, so a change made through one is
        // seen through the others. The same holds for the three ForumManager fields on the next
        // line, which all share these settings.
        settings = themeManager = appSettings = accountStore = new AppSettings(this);
        forumManager = forums = moduleTracker = new ForumManager(settings);
    }
}
