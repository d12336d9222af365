/*
 * Opens the form screens directly, with module id 1 and forum id 2 in the intent, and fills and
 * sends them through ForumTestBase.send. It checks that blank fields are refused before sending,
 * that server refusals are shown and keep the form open, and that a successful sign-in signs the
 * module in and stores the account.
 */
package com.wellaren;

import android.content.Intent;

import com.learn.germanrus.R;
import com.wellaren.activity.forum.ForumFormActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.core.data.model.ForumModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FormScreensTest extends ForumTestBase {

    public <T extends ForumFormActivity> T open(Class<T> screen) {
        // The module id goes in as a long, 1L, and the forum id as the string "2".
        Intent intent = new Intent(app, screen).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_FORUM_ID", "2");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPasswordThenSignsInAndStoresTheAccount() {
        ForumSignInActivity signIn = open(ForumSignInActivity.class);
        // An empty field is caught before anything is sent and is shown as the fill_all_fields
        // toast.
        send(signIn, "ann", "");
        assertEquals(app.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        send(signIn, "ann", "nope");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the form open for another try; only success finishes it.
        assertFalse(signIn.isFinishing());
        send(signIn, "ann", "pw1");
        assertTrue(signIn.isFinishing());
        ForumModule module = app.forumManager.getModule(1);
        assertTrue(module.isSignedIn());
        assertEquals("ann", app.accountStore.getUserName(module));
        assertEquals("pw1", app.accountStore.getPassword(module));
    }

    @Test
    public void postingRefusesAnEmptySubjectAndShowsTheServersRefusal() {
        // The topic form needs a session, so the test makes module 1 current and logs in through
        // the manager, in the same order ForumSignInActivity.send uses.
        app.moduleTracker.setCurrentModule(1);
        app.forumManager.login("ann", "pw1");
        ForumNewTopicActivity newTopic = open(ForumNewTopicActivity.class);
        // A subject of one space is refused like an empty one.
        send(newTopic, " ", "text");
        assertEquals(app.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        ForumNewConversationActivity newConversation = open(ForumNewConversationActivity.class);
        send(newConversation, "zed", "Hi", "there");
        // zed is not a user in DATA, so the server's refusal text is shown as it stands.
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertFalse(newConversation.isFinishing());
    }
}
