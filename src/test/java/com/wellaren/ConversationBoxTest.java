/*
 * Tests the conversation box of MainActivity against the server loaded with ForumTestBase.DATA, or
 * with withNotes when a second page is needed. Most tests store ann's account, open MainActivity,
 * switch to the box through its menu item and wait for the loader before they look at rows. They
 * then check reloads, paging, key presses, taps and the new-conversation round trip; the guest
 * test skips the stored account.
 */
package com.wellaren;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.learn.germanrus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationBoxTest extends ForumTestBase {

    /**
     * Waits on top first, so that the starting topic list has finished loading before the menu
     * click. Then it waits until the box's loader exists and is FINISHED.
     */
    public static ForumConversationBoxFragment box(MainActivity activity) {
        top(activity);
        ForumConversationBoxFragment box = menu(activity, R.id.menu_conversations);
        waitFor(() -> box.loader != null && box.loader.getStatus() == AsyncTask.Status.FINISHED);
        return box;
    }

    public static void reloaded(ForumConversationBoxFragment box) {
        // box.loader is read again on each poll, so this follows a task that a refresh or paging
        // has started in place of the earlier one.
        waitFor(() -> box.loader.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** DATA with 20 more conversations for ann, so that the box has a second page. */
    public static String withNotes() {
        StringBuilder notes = new StringBuilder(DATA);
        // Ids 11 to 30, titled Note 1 to Note 20, all dated in 2023, so they sort after DATA's two
        // conversations. The first page then holds 20 of the 22 conversations, and reaching the
        // end fetches the other 2.
        for (int i = 1; i <= 20; i++) {
            notes.append("conversation|").append(10 + i).append("|2023-01-01 10:00|3|1|Note ").append(i).append("|x\n");
        }
        return notes.toString();
    }

    @Test
    public void listsTheConversationsWithAuthorAvatarAndTimeOrDate() {
        signedIn();
        ForumConversationBoxFragment box = box(main());
        // Snacks is dated today at 00:00, so it shows a time that contains 12:00. Chess rules is
        // older, so it shows only its date as 1/8/24. ann's user record has an icon and bob's has
        // none, hence a controller for one avatar only.
        View snacks = box.adapter.getView(0, null, box.listView);
        assertEquals("Snacks", text(snacks, R.id.conversationtitle));
        assertEquals("ann", text(snacks, R.id.conversationauthor));
        assertTrue(text(snacks, R.id.conversationtime).contains("12:00"));
        assertNotNull(((SimpleDraweeView) snacks.findViewById(R.id.usericon)).getController());
        View chess = box.adapter.getView(1, null, box.listView);
        assertEquals("bob", text(chess, R.id.conversationauthor));
        assertEquals("1/8/24", text(chess, R.id.conversationtime));
        assertNull(((SimpleDraweeView) chess.findViewById(R.id.usericon)).getController());
        assertEquals(color(R.color.theme_light_title), textColor(chess, R.id.conversationtitle));
    }

    @Test
    public void refreshReloadsTheBox() {
        signedIn();
        MainActivity activity = main();
        ForumConversationBoxFragment box = box(activity);
        // Created straight through the manager, with no UI, so only the refresh can make it
        // appear: afterwards the box holds 3 conversations and this newest one comes first.
        app.forumManager.newConversation(1, "cy", "Later", "x");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        reloaded(box);
        assertEquals(3, box.adapter.getCount());
        assertEquals("Later", box.adapter.getItem(0).title);
    }

    @Test
    public void aReloadAfterTheEndPagesAgain() throws Exception {
        server.shutdown();
        server = serve(withNotes());
        signedIn();
        MainActivity activity = main();
        ForumConversationBoxFragment box = box(activity);
        scrollToEnd(box.listView);
        reloaded(box);
        // Paging moves the box from 20 to 22 rows; the refresh drops back to the first page's 20,
        // and paging again reaches 22, so a reload resets the paging position.
        assertEquals(22, box.adapter.getCount());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        reloaded(box);
        assertEquals(20, box.adapter.getCount());
        scrollToEnd(box.listView);
        reloaded(box);
        assertEquals(22, box.adapter.getCount());
    }

    @Test
    public void keysOpenTheSelectedConversationButNeverTheSpacerOrTheLoadingRow() throws Exception {
        server.shutdown();
        server = serve(withNotes());
        signedIn();
        MainActivity activity = main();
        ForumConversationBoxFragment box = box(activity);
        box.listView.requestFocus();
        // With the list focused, the center key opens the first conversation, Snacks.
        press(box.listView, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Snacks", app.selection.conversation.title);
        app.forums.getModule(1).token = "stale";
        // Presses down once per list row, more than enough to reach the bottom whatever rows
        // follow the conversations.
        for (int i = 0; i < box.listView.getCount(); i++) {
            press(box.listView, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(box.listView, KeyEvent.KEYCODE_DPAD_CENTER);
        // Item 19 is the last conversation of the first page, so the rows below it are not opened
        // by the center key.
        assertEquals(box.adapter.getItem(19).title, app.selection.conversation.title);
    }

    @Test
    public void aNewConversationIsSentAndTheHostPassesTheResultOnToReload() {
        signedIn();
        MainActivity activity = main();
        ForumConversationBoxFragment box = box(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // The box starts the form for a result; the test builds that form from the same intent,
        // sends it, checks result code 1 and hands that code back to MainActivity, which then
        // reloads the box.
        Intent write = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, write)
                .setup().get();
        send(form, "bob", "Hello", "Hi");
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(write, 1, null);
        reloaded(box);
        assertEquals("Hello", box.adapter.getItem(0).title);
    }

    @Test
    public void tappingAConversationKeepsItAndOpensItsLink() {
        signedIn();
        MainActivity activity = main();
        ForumConversationBoxFragment box = box(activity);
        // List position 1 is the first conversation, Snacks, one ahead of its adapter index 0, so
        // the list has a row before the conversations.
        click(box.listView, 1);
        assertEquals("Snacks", app.selection.conversation.title);
        // The started link is the module's url followed by conversation/ and the conversation's
        // id, 2 for Snacks.
        assertEquals(app.forums.getModule(1).url + "conversation/2",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aGuestSeesTheServersRefusalAndIsSentToSignInForANewConversation() {
        // No account is stored, so the load is refused: the server's text is shown as a toast and
        // the empty view is shown.
        MainActivity activity = main();
        ForumConversationBoxFragment box = box(activity);
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // The sign-in screen is read from the application's shadow, not the activity's, because
        // that is where it is started.
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
