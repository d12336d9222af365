/*
 * Robolectric tests of what a user can do with topics on the forum screens: subscribing,
 * unsubscribing and sharing from the long-press menu, searching, and posting a new topic after
 * signing in. Each test builds the main activity through ForumTestBase helpers and drives its
 * views. It then checks either what the shared app object's forum manager reports or the intents
 * the activities start. Those intents are fed into freshly built activities to follow a flow from
 * one screen to the next. Results that arrive asynchronously are polled with waitFor instead of
 * being asserted at once.
 */
package com.wellaren;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.learn.germanrus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicActionsTest extends ForumTestBase {

    /**
     * Reads a single page of subscribed topics through the forum manager, so a subscription
     * outside that one call's results counts as absent. Any exception is wrapped unchecked, so a
     * failed call shows up as a test error rather than as false.
     */
    public boolean subscribedOnServer(String title) {
        try {
            return titlesOf(app.forumManager.getSubscribedTopics(1, 0, 20)).contains(title);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> titlesOf(List<app.core.data.model.Topic> topics) {
        return topics.stream().map(topic -> topic.title).toList();
    }

    @Test
    public void longPressSubscribesAndUnsubscribesThePressedTopic() {
        signedIn();
        ForumTopicFragment timeline = top(main());
        // The dialog's title confirms that the menu belongs to the pressed row.
        AlertDialog menu = longPress(timeline.listView, 2, 0);
        assertEquals("Chess", shadowOf(menu).getTitle());
        // Subscribing finishes asynchronously, so the test polls until the manager lists Chess
        // before it checks the row's icon.
        waitFor(() -> subscribedOnServer("Chess"));
        // getChildAt counts visible child views, so index 2 is the pressed position only while the
        // list sits unscrolled at its top.
        assertEquals(View.VISIBLE, timeline.listView.getChildAt(2).findViewById(R.id.subscribe_icon).getVisibility());
        // The same long-press and menu choice is expected to turn the subscription off again.
        longPress(timeline.listView, 2, 0);
        waitFor(() -> !subscribedOnServer("Chess"));
        assertEquals(View.GONE, timeline.listView.getChildAt(2).findViewById(R.id.subscribe_icon).getVisibility());
    }

    @Test
    public void aFailedSubscribeShowsTheServersMessage() {
        signedIn();
        ForumTopicFragment timeline = top(main());
        // A token absent from the server's sessions makes the next call fail. The test expects the
        // server's own message text, not a generic one, to reach the toast.
        app.forumManager.getModule(1).token = "stale";
        longPress(timeline.listView, 2, 0);
        waitFor(() -> "Session expired".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGuestCanOnlyShareThePressedTopicWithItsTitleAndLink() {
        MainActivity activity = main();
        ForumTopicFragment timeline = top(activity);
        // A guest's menu holds a single entry. The long-press is expected to start a chooser whose
        // EXTRA_INTENT carries the share intent.
        assertEquals(1, longPress(timeline.listView, 2, 0).getListView().getCount());
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text joins the title and the link with one blank line; it is the same link that
        // tapping the topic opens in TopicListTest.
        assertEquals("Chess\n\n" + app.forumManager.getModule(1).url + "forum/4/topic/7",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchSubmitsToTheSearchScreenWhichListsTheResults() {
        signedIn();
        MainActivity activity = main();
        top(activity);
        ForumTopicFragment timeline = menu(activity, R.id.menu_timeline);
        assertTrue(timeline.searchMenuItem.isVisible());
        assertEquals(new PorterDuffColorFilter(color(R.color.grey600), PorterDuff.Mode.SRC_IN),
                timeline.searchMenuItem.getIcon().getColorFilter());
        // Passing true submits the query. The resulting intent is started from the application
        // context, so it is read from the app's shadow. The mixed-case query is expected to find
        // Chess.
        timeline.searchView.setQuery("chess SUNDAY", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        // Robolectric does not launch the started activity itself, so the captured intent is
        // replayed into a new search activity.
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        ForumTopicFragment found = top(results);
        assertEquals(Arrays.asList("Chess"), titles(found));
        // Position 1 opens Chess even though Chess is adapter row 0 and the only title: the list's
        // positions run one ahead of its adapter rows.
        click(found.listView, 1);
        assertEquals(app.forumManager.getModule(1).url + "forum/4/topic/7",
                shadowOf(results).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchModeTwoShowsTheAppBarFieldThatOpensTheSearchBox() {
        // commit() writes synchronously, so the mode is stored before the activity reads it when
        // it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("search_mode", 2).commit();
        MainActivity activity = main();
        top(activity);
        ForumTopicFragment timeline = menu(activity, R.id.menu_timeline);
        TextView field = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.performClick();
        assertTrue(timeline.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void newTopicSendsAGuestToSignInThenPostsAndReloadsTheForum() {
        MainActivity activity = main();
        ForumTopicFragment news = openNews(activity);
        // For a guest, the button first starts the sign-in screen from the application context.
        // After signing in there, the second press reaches the new-topic screen, which is started
        // for a result.
        news.floatingButton.performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        send(Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get(), "ann", "pw1");
        news.floatingButton.performClick();
        Intent post = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, post).setup().get();
        send(newTopic, "Fresh", "Hello");
        // Code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (-1), and the main activity is
        // expected to react to this value.
        assertEquals(1, shadowOf(newTopic).getResultCode());
        // Delivering the result triggers the reload. News lists one announcement and two stickies
        // before its plain topics, newest first, so the new topic lands at index 3.
        shadowOf(activity).receiveResult(post, 1, null);
        assertEquals("Fresh", titles(top(activity)).get(3));
    }
}
