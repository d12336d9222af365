/*
 * Base for the Robolectric tests. Before each test it writes DATA plus 25 Chat topics to a temp
 * file, starts ForumServer on it, stores the server's local URL in the default shared preferences
 * and keeps the application as app; after each test it shuts the current server down. The helpers
 * drive the UI as a user would and then run the main looper, so posted work and async results
 * land. waitFor is the common wait, and it advances both real time and looper time.
 */
package com.wellaren;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.learn.germanrus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumFormActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.apache.xmlrpc.webserver.WebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.model.TopicListItem;
import forum.server.ForumServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in forum server on test data and opens the app's screens against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    /**
     * The day of the run as yyyy-MM-dd, put into the DATA records marked %s, so those items fall
     * on the current day and tests can check the time-only display used for today.
     */
    public static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * formatted fills the block's three %s in order, each with TODAY.
     */
    public static final String DATA = """
            config|1|1
            user|1|ann|pw1|Ann Lee|file:///ann.png
            user|2|bob|pw2||
            user|3|cy|pw3|Cy|
            forum|1|-1|1|Club|
            forum|2|1|0|News|
            forum|3|1|0|Chat|
            forum|4|3|0|Games|
            topic|1|2|1|2024-01-01 10:00|ann|5|0|Ann one|Read me
            topic|2|2|1|2024-01-02 10:00|ann,deleted|5|0|Ann gone|x
            topic|3|2|2|2024-01-03 10:00|sticky|5|2|Sticky three|x
            topic|4|2|2|2024-01-04 10:00|sticky|5|0|Sticky four|x
            topic|5|2|2|%s 00:00||0|0|Plain today|
            topic|6|2|3|2024-01-05 10:00|deleted|1|0|Gone|x
            topic|7|4|1|2024-01-06 10:00|closed|3|1|Chess|Chess on Sunday
            reply|5|3|%s 00:01|Me too
            reply|4|1|2024-01-04 11:00|Ok
            reply|7|2|2024-01-07 10:00|Yes
            subscribe|1|topic|3
            subscribe|1|forum|2
            subscribe|1|forum|3
            read|1|1
            conversation|1|2024-01-08 10:00|2|1|Chess rules|Clock?
            conversation|2|%s 00:00|1|3|Snacks|Who?
            """.formatted(TODAY, TODAY, TODAY);
    /**
     * Tests that need other data shut this server down and assign a new one, so stopServer stops
     * whichever server is current.
     */
    public WebServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = serve(DATA + chat(25));
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.shutdown();
    }

    /** n plain topics in Chat, older than the data above. */
    public static String chat(int n) {
        // Ids 100+n and days 2023-01-n with no zero padding: for n = 25 that gives ids 101 to 125,
        // from 2023-01-1 10:00 to 2023-01-25 10:00, titled Chat 1 to Chat 25.
        StringBuilder topics = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            topics.append("topic|").append(100 + i).append("|3|3|2023-01-").append(i).append(" 10:00||1|0|Chat ")
                    .append(i).append("|x\n");
        }
        return topics.toString();
    }

    public WebServer serve(String data) throws Exception {
        // The file is removed when the JVM exits. The URL is written before returning, so serve
        // must run before the screen under test reads the preference, that is, before main().
        File file = File.createTempFile("forum", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data);
        WebServer webServer = ForumServer.start(new String[]{file.getPath()});
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("forum_server_url", "http://127.0.0.1:" + webServer.getPort() + "/").commit();
        return webServer;
    }

    /** Stores ann's credentials, as signing in once does. */
    public void signedIn() {
        // Nothing is sent to the server here; screens opened afterwards find the stored account.
        app.accountStore.saveAccount(app.forumManager.getModule(1), "ann", "pw1");
    }

    public static void waitFor(BooleanSupplier done) {
        // Up to 400 rounds, each advancing the main looper by 20 ms and sleeping 20 ms, so about 8
        // s of real time at most, stopping as soon as the condition holds. The sleep lets
        // background threads reach the server, and the idle delivers what they post back.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more, so a wait that runs out fails with "timed out"
        // rather than letting the test go on.
        assertTrue("timed out", done.getAsBoolean());
    }

    public MainActivity main() {
        // setup takes the activity through create, start and resume, so its first loads begin
        // here.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The screen on top in MainActivity, once it has loaded. */
    public static <T extends Fragment> T top(FragmentActivity activity) {
        // When a root fragment sits in main_frame, the screens are in its child manager; otherwise
        // they are in the activity's own. The last one listed counts as the top.
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        List<Fragment> screens = root == null ? activity.getSupportFragmentManager().getFragments()
                : root.getChildFragmentManager().getFragments();
        Fragment screen = screens.get(screens.size() - 1);
        if (screen instanceof ForumTopicFragment) {
            ForumTopicFragment topics = (ForumTopicFragment) screen;
            // A topic list is returned only after its load task has FINISHED, so callers can read
            // its adapter at once. The cast to T is unchecked, so the caller chooses the type.
            waitFor(() -> topics.loadTask != null && topics.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        }
        return (T) screen;
    }

    public static <T extends Fragment> T menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        // 100 ms of looper time lets the menu's fragment change and its first posted work run
        // before top looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return top(activity);
    }

    public static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        // A null adapter gives an empty list; forum rows appear as their name in brackets and
        // other rows as their title.
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            TopicListItem item = fragment.adapter.getItem(i);
            titles.add(item.type == TopicListItem.ItemType.Forum ? "[" + item.forumName + "]" : item.title);
        }
        return titles;
    }

    /** Opens the forum browser from the menu, then Club, then News, whose topics it returns. */
    public static ForumTopicFragment openNews(MainActivity activity) {
        top(activity);
        ForumBrowseFragment root = menu(activity, R.id.menu_browse);
        // Each level waits for its adapter before tapping row 0, because rows exist only after
        // ForumLoadTask ends. Club is the first child at the root, and News is the first child of
        // Club.
        waitFor(() -> root.listView.getAdapter() != null);
        click(root.listView, 0);
        ForumBrowseFragment club = top(activity);
        waitFor(() -> club.listView.getAdapter() != null);
        click(club.listView, 0);
        return top(activity);
    }

    public static void back(FragmentActivity activity) {
        // Goes through the OnBackPressedDispatcher, so fragment back-stack callbacks receive it;
        // idle runs the pop.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills a form's fields in order and sends it. */
    public static void send(ForumFormActivity form, String... values) {
        // Values fill fieldIds in order, so there must be no more values than fields; fields
        // without a value keep their text.
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.findViewById(form.fieldIds[i])).setText(values[i]);
        }
        // Toasts are counted before the click, so the wait can tell a new toast from older ones;
        // it ends when the form finishes (success) or a new toast shows (refusal).
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.submit).performClick();
        waitFor(() -> form.isFinishing() || ShadowToast.shownToastCount() > toasts);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public static void click(ListView list, int position) {
        // The position is a list position, so header rows count.
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list down to its end as a finger does, the loading footer while paging goes on. */
    public static void scrollToEnd(ListView list) {
        // Scrolls one list height per row, which is more than enough to reach the end; the looper
        // time then lets the end-of-list load start, and callers wait for it with reloaded.
        for (int i = 0; i < list.getCount(); i++) {
            list.scrollListBy(list.getHeight());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Presses a key on a view, as a keyboard or D-pad does. */
    public static void press(View view, int keyCode) {
        // A down and an up event, so views that act on the key release also respond.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Long-presses the list's row at a list position and picks the context menu's item. */
    public static AlertDialog longPress(ListView list, int position, int item) {
        // getChildAt takes a visible index, so the row must be on screen and the first visible
        // position is subtracted.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A negative item leaves the menu open and returns it for inspection.
        if (item >= 0) {
            shadowOf(menu).clickOnItem(item);
        }
        return menu;
    }

    public static int textColor(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    public int color(int id) {
        // Resolved with the app's resources, so it can be compared directly with textColor.
        return app.getResources().getColor(id);
    }
}
