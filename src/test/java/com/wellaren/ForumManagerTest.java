/*
 * Calls ForumManager directly against the test server. A request that needs a session throws
 * XmlRpcException carrying the server's text, while login and newTopic return refusals in the
 * result's message. After a good login the session exists, a timeline request for 5 returns
 * exactly 5, and loadConfig makes the forum tree and the read-status setting available.
 */
package com.wellaren;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Test;

import app.core.forum.ForumManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ForumManagerTest extends ForumTestBase {

    @Test
    public void refusalsComeBackWithTheServersMessage() throws Exception {
        ForumManager forums = app.forumManager;
        forums.setCurrentModule(1);
        try {
            forums.getUnreadTopics(1, 0, 20);
            fail();
        } catch (XmlRpcException ex) {
            assertEquals("Please sign in", ex.getMessage());
        }
        assertFalse(forums.hasSession());
        assertEquals("Wrong password", forums.login("ann", "nope").message);
        assertTrue(forums.login("ann", "pw1").success);
        assertTrue(forums.hasSession());
        assertEquals("This forum takes no topics", forums.newTopic(1, "1", "Hi", "x").message);
        assertEquals(5, forums.getTimelineTopics(1, 0, 5).size());
        forums.loadConfig(1);
        assertEquals("Games", forums.getForum(1, "4").name);
        assertTrue(forums.getModule(1).isReadStatusEnabled());
    }
}
