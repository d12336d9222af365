/*
 * Robolectric tests of how the forum's topic lists look and load. They cover row order and
 * markers, read and theme colours, the subscribed and per-user lists, refusals to guests, paging
 * by scrolling, keyboard selection, refresh, opening a topic, and hiding the toolbar while
 * scrolling. Tests start from the main activity through ForumTestBase helpers, switch lists with
 * menu(), and inspect rows built straight from each fragment's adapter. Some tests change the
 * forum manager's token or cache in the shared app object to force a failure or a refetch.
 * Preferences are committed before the activity is built, so it reads them when it is created.
 */
package com.wellaren;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.learn.germanrus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.core.constant.Constants;
import app.core.data.model.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicListTest extends ForumTestBase {

    @Test
    public void browsingAForumShowsAnnouncementsAndStickyAboveItsTopicsWithoutDeletedPinnedOnes() {
        MainActivity activity = main();
        ForumTopicFragment news = openNews(activity);
        // Announcements come first, then stickies, then the other topics. A deleted topic that is
        // not pinned (Gone, row 4) still appears.
        assertEquals(Arrays.asList("Ann one", "Sticky three", "Sticky four", "Plain today", "Gone"), titles(news));
        // Passing a null convertView makes the adapter build a fresh row for that index,
        // independent of what the list has laid out.
        View ann = news.adapter.getView(0, null, news.listView);
        assertEquals(View.VISIBLE, ann.findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.VISIBLE, news.adapter.getView(1, null, news.listView).findViewById(R.id.topic_sticky).getVisibility());
        TextView gone = news.adapter.getView(4, null, news.listView).findViewById(R.id.topictitle);
        assertTrue((gone.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Masking the paint flags isolates strikethrough, so a result of zero means the
        // announcement's title is drawn plain while Gone's is struck through.
        assertEquals(0, ((TextView) ann.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void rowsShowTimeTodayDateEarlierTheAuthorFallbackAndSeparators() {
        ForumTopicFragment timeline = top(main());
        View today = timeline.adapter.getView(0, null, timeline.listView);
        assertEquals("Plain today", text(today, R.id.topictitle));
        assertEquals("Cy", text(today, R.id.topicauthor));
        // A topic from today shows its clock time. contains() leaves room for any other text the
        // time format adds.
        assertTrue(text(today, R.id.topictime).contains("12:01"));
        // Separator visibility depends on the row: the first row shows only breaker2, while Chess
        // in row 1 shows all three along with its close marker.
        assertEquals(View.GONE, today.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, today.findViewById(R.id.breaker2).getVisibility());
        assertEquals(View.GONE, today.findViewById(R.id.breaker3).getVisibility());
        View chess = timeline.adapter.getView(1, null, timeline.listView);
        // Chess shows its author's display name, while row 3 falls back to the login bob.
        assertEquals("Ann Lee", text(chess, R.id.topicauthor));
        // An older topic shows a short date instead of a clock time.
        assertEquals("1/7/24", text(chess, R.id.topictime));
        assertEquals(View.VISIBLE, chess.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, chess.findViewById(R.id.breaker2).getVisibility());
        assertEquals(View.VISIBLE, chess.findViewById(R.id.breaker3).getVisibility());
        assertEquals(View.VISIBLE, chess.findViewById(R.id.close).getVisibility());
        assertEquals("bob", text(timeline.adapter.getView(3, null, timeline.listView), R.id.topicauthor));
        // These guest-view colours are the baseline: the full title colour for the title and the
        // footer colour for the author line.
        assertEquals(color(R.color.theme_light_title), textColor(chess, R.id.topictitle));
        assertEquals(color(R.color.theme_light_footer), textColor(chess, R.id.topicauthor));
    }

    @Test
    public void readTopicsOfASignedInUserAreMuted() {
        signedIn();
        ForumTopicFragment timeline = top(main());
        // When signed in, the read topic Ann one (row 4) takes the footer colour for its title,
        // while row 1 keeps the title colour.
        assertEquals("Ann one", titles(timeline).get(4));
        assertEquals(color(R.color.theme_light_footer),
                textColor(timeline.adapter.getView(4, null, timeline.listView), R.id.topictitle));
        assertEquals(color(R.color.theme_light_title),
                textColor(timeline.adapter.getView(1, null, timeline.listView), R.id.topictitle));
    }

    @Test
    public void darkThemeColoursEachScreenAndRowKindAndTheButtonFromTheThemeConfig() {
        // The preference is committed before main(), so the activity starts in the dark theme.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        signedIn();
        MainActivity activity = main();
        ForumTopicFragment timeline = top(activity);
        // The swipe-refresh layout carries the screen background, which is expected to be a plain
        // ColorDrawable in the dark background colour.
        assertEquals(color(R.color.main_background_dark), ((ColorDrawable) timeline.swipeRefresh.getBackground()).getColor());
        View row = timeline.adapter.getView(0, null, timeline.listView);
        assertEquals(color(R.color.theme_dark_title), textColor(row, R.id.topictitle));
        assertEquals(color(R.color.theme_dark_footer), textColor(row, R.id.topicauthor));
        // The normal colour is parsed from the theme config's colour string when the test runs, so
        // a theme change moves both sides of the check. The pressed colour is expected to be the
        // fixed rgb(186, 24, 79) whatever the config says.
        assertEquals(Color.parseColor(app.themeManager.getThemeConfig().FloatActionButtonBgColor),
                timeline.floatingButton.getColorNormal());
        assertEquals(Color.rgb(186, 24, 79), timeline.floatingButton.getColorPressed());
        ForumTopicFragment subscribed = menu(activity, R.id.menu_subscribed);
        // Forum rows put their name in R.id.title rather than topictitle, and they also take the
        // dark title colour.
        assertEquals(color(R.color.theme_dark_title),
                textColor(subscribed.adapter.getView(0, null, subscribed.listView), R.id.title));
        ForumConversationBoxFragment box = ConversationBoxTest.box(activity);
        assertEquals(color(R.color.theme_dark_title),
                textColor(box.adapter.getView(0, null, box.listView), R.id.conversationtitle));
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh);
        // The refresh icon gets the same grey600 SRC_IN filter as the search icon in
        // TopicActionsTest.
        assertEquals(new PorterDuffColorFilter(color(R.color.grey600), PorterDuff.Mode.SRC_IN),
                refresh.getIcon().getColorFilter());
    }

    @Test
    public void subscribedShowsForumRowsAboveTopicsAndRefreshClearsTheCacheFirst() {
        signedIn();
        MainActivity activity = main();
        top(activity);
        ForumTopicFragment subscribed = menu(activity, R.id.menu_subscribed);
        // Forum rows, shown in brackets, come before the subscribed topics.
        assertEquals(Arrays.asList("[News]", "[Chat]", "Sticky three"), titles(subscribed));
        // This empties the cached forum list under key 1. If refresh reused the cache, the forum
        // rows would vanish. Instead they return and the cache holds 2 again, so refresh discards
        // the cache and refetches.
        app.forumManager.subscribedForums.put(1L, new ArrayList<Forum>());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(Arrays.asList("[News]", "[Chat]", "Sticky three"), titles(top(activity)));
        assertEquals(2, app.forumManager.getSubscribedForums(1).size());
    }

    @Test
    public void forumRowsOpenTheirTopicsOrSubforumsAndBackReturns() {
        signedIn();
        MainActivity activity = main();
        top(activity);
        ForumTopicFragment subscribed = menu(activity, R.id.menu_subscribed);
        // Position 1 is the first forum row, [News]. It opens a Browse-mode topic list for forum
        // id "2" and hides the subscribed fragment rather than removing it, so back shows the very
        // same instance again.
        click(subscribed.listView, 1);
        ForumTopicFragment news = top(activity);
        assertEquals(Constants.DisplayMode.Browse, news.displayMode);
        assertEquals("2", news.forumId);
        assertTrue(subscribed.isHidden());
        back(activity);
        assertSame(subscribed, top(activity));
        assertFalse(subscribed.isHidden());
        // Position 2, [Chat], opens a subforum browser instead. Its adapter is set only once
        // loading finishes, so the test waits for it before reading the first forum, Games.
        click(subscribed.listView, 2);
        ForumBrowseFragment chat = top(activity);
        waitFor(() -> chat.listView.getAdapter() != null);
        assertEquals("Games", ((Forum) chat.listView.getItemAtPosition(0)).name);
    }

    @Test
    public void participatedUnreadStartedAndRepliedListTheSignedInUsersTopics() {
        signedIn();
        MainActivity activity = main();
        top(activity);
        assertEquals(Arrays.asList("Chess", "Sticky four", "Ann one"), titles(menu(activity, R.id.menu_participated)));
        ForumTopicFragment unread = menu(activity, R.id.menu_unread);
        assertEquals("Plain today", titles(unread).get(0));
        // Ann one is missing because this user has read it; it is the same topic drawn muted in
        // readTopicsOfASignedInUserAreMuted.
        assertFalse(titles(unread).contains("Ann one"));
        ForumTopicFragment started = menu(activity, R.id.menu_started_by);
        assertEquals(Arrays.asList("Chess", "Ann one"), titles(started));
        // Unlike the paged timeline, the started list is expected to end without a loading footer.
        assertEquals(0, started.listView.getFooterViewsCount());
        assertEquals(Arrays.asList("Sticky four"), titles(menu(activity, R.id.menu_replied_by)));
    }

    @Test
    public void aGuestIsRefusedMembersOnlyListsWithAMessageAndTheEmptyView() {
        MainActivity activity = main();
        top(activity);
        ForumTopicFragment unread = menu(activity, R.id.menu_unread);
        // For the unread list the app shows its generic error string, while for the started list
        // it passes on the server's text No such user. In both cases the empty view shows instead
        // of rows.
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, unread.emptyView.getVisibility());
        ForumTopicFragment started = menu(activity, R.id.menu_started_by);
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, started.emptyView.getVisibility());
    }

    @Test
    public void scrollingToTheFooterLoadsTheNextPageAndAShortPageEndsPaging() {
        MainActivity activity = main();
        ForumTopicFragment timeline = top(activity);
        // The first page holds 20 topics plus one footer, the loading row. Scrolling to the footer
        // fetches the next page. Only 10 more topics arrive, and since 10 is short of 20, paging
        // stops at 30 and the footer is removed.
        assertEquals(20, timeline.adapter.getCount());
        assertEquals(1, timeline.listView.getFooterViewsCount());
        scrollToEnd(timeline.listView);
        top(activity);
        assertEquals(30, timeline.adapter.getCount());
        assertEquals(0, timeline.listView.getFooterViewsCount());
    }

    @Test
    public void aReloadAfterTheEndPagesAgain() {
        MainActivity activity = main();
        ForumTopicFragment timeline = top(activity);
        scrollToEnd(timeline.listView);
        top(activity);
        assertEquals(30, timeline.adapter.getCount());
        // Refresh drops back to the first 20 rows. Paging then works again after the earlier end
        // and reaches 30.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        top(activity);
        assertEquals(20, timeline.adapter.getCount());
        scrollToEnd(timeline.listView);
        top(activity);
        assertEquals(30, timeline.adapter.getCount());
    }

    @Test
    public void aFailedPageKeepsTheRowsAndTheNextScrollAsksForItAgain() {
        MainActivity activity = main();
        ForumTopicFragment timeline = top(activity);
        // An unknown token makes the next page request fail. Resetting it to null returns to guest
        // access. Scrolling up one screen and back down reaches the end again, which requests the
        // page again. The 20 kept rows plus the 10 fetched give 30.
        app.forumManager.getModule(1).token = "stale";
        scrollToEnd(timeline.listView);
        top(activity);
        app.forumManager.getModule(1).token = null;
        timeline.listView.scrollListBy(-timeline.listView.getHeight());
        scrollToEnd(timeline.listView);
        top(activity);
        assertEquals(30, timeline.adapter.getCount());
    }

    @Test
    public void keysOpenTheSelectedTopicButNeverTheSpacerOrTheLoadingRow() {
        MainActivity activity = main();
        ForumTopicFragment timeline = top(activity);
        // The list needs focus to receive key events. The initial selection is row 0, so the first
        // centre press opens Plain today.
        timeline.listView.requestFocus();
        press(timeline.listView, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Plain today", app.forumCache.selectedTopic.title);
        // The stale token makes any further page request fail, so no rows are added. getCount()
        // includes the extra rows, so that many down presses is enough to reach the bottom.
        app.forumManager.getModule(1).token = "stale";
        for (int i = 0; i < timeline.listView.getCount(); i++) {
            press(timeline.listView, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(timeline.listView, KeyEvent.KEYCODE_DPAD_CENTER);
        // Selection stops at titles index 19, the last of the 20 topics, so the centre press opens
        // that topic and not the loading row.
        assertEquals(titles(timeline).get(19), app.forumCache.selectedTopic.title);
    }

    @Test
    public void refreshAndPullToRefreshReloadFromTheFirstPage() throws Exception {
        MainActivity activity = main();
        ForumTopicFragment timeline = top(activity);
        // At the top the child cannot scroll up. After selecting row 10 and running the looper for
        // 100 ms so layout settles, it can.
        assertFalse(timeline.swipeRefresh.canChildScrollUp());
        timeline.listView.setSelection(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(timeline.swipeRefresh.canChildScrollUp());
        // Bob signs in and posts into forum "2" directly through the manager, so the list shows
        // the topic only after a reload.
        app.forumManager.login("bob", "pw2");
        app.forumManager.newTopic(1, "2", "Fresh", "x");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The new topic has the latest activity, so it heads the reloaded list, and the count is
        // back to one page of 20.
        assertEquals("Fresh", titles(top(activity)).get(0));
        assertEquals(20, timeline.adapter.getCount());
        app.forumManager.newTopic(1, "2", "Fresher", "x");
        // onRefresh is the swipe-refresh callback. Calling it directly also reloads from page one,
        // so Fresher now leads.
        timeline.onRefresh();
        assertEquals("Fresher", titles(top(activity)).get(0));
    }

    @Test
    public void tappingATopicKeepsItAndOpensItsLink() {
        MainActivity activity = main();
        ForumTopicFragment timeline = top(activity);
        // Position 2 is Chess. The tap stores it as the selected topic and starts an ACTION_VIEW
        // intent for its link.
        click(timeline.listView, 2);
        assertEquals("Chess", app.forumCache.selectedTopic.title);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.forumManager.getModule(1).url + "forum/4/topic/7", view.getDataString());
    }

    @Test
    public void scrollingUpHidesTheToolbarAndButtonAndScrollingDownShowsThem() {
        MainActivity activity = main();
        ForumTopicFragment news = openNews(activity);
        assertFalse(news.floatingButton.isHidden());
        // An UP scroll hides both the toolbar and the button, and also records the hidden state in
        // the shared app object.
        news.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertTrue(news.floatingButton.isHidden());
        assertFalse(app.toolbarState.shown);
        // A DOWN scroll reverses all three checks.
        news.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertFalse(news.floatingButton.isHidden());
        assertTrue(app.toolbarState.shown);
    }
}
