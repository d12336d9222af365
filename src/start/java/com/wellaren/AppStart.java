/*
 * Runs as a JUnit test so that Robolectric can host the app's real classes without a device. It
 * waits for MainActivity's list to show, prints the toolbar title beside the timeline label, then
 * prints one line per data row made of the row's visible texts joined by " | ", and shuts the
 * server down at the end.
 */
package com.wellaren;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.learn.germanrus.R;
import com.wellaren.activity.MainActivity;

import org.apache.xmlrpc.webserver.WebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import forum.server.ForumServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, this project's Android host. It runs the stand-in forum
 * server with the sample data (or the file in -Dforum.data) on a free local port, points the
 * module's server setting at it, opens MainActivity and prints the rows the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        WebServer server = ForumServer.start(new String[]{System.getProperty("forum.data", "stubs/sample-forum.txt")});
        // Written with commit before the activity is built, so the app already finds the new port
        // when it starts its first load.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("forum_server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = null;
        // Polls up to 200 times, 50 ms apart, for about 10 s in all, running pending main-looper
        // work each time, until the list exists and is VISIBLE. The sleep gives the background
        // load real time to reach the server.
        for (int i = 0; i < 200 && (list == null || list.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list = (ListView) activity.findViewById(R.id.list);
        }
        System.out.println(activity.getSupportActionBar().getTitle() + ": " + activity.getString(R.string.timeline));
        // Header and footer rows are skipped, so only adapter data rows are printed; each row view
        // is built fresh, with no convertView.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), row);
            System.out.println(row);
        }
        server.shutdown();
    }

    /**
     * Depth-first walk that appends the text of each visible TextView, and recurses into each
     * visible ViewGroup; hidden views are skipped together with their whole subtree. The separator
     * depends only on the row's length, so a row with texts "Chess" and "ann" gives "Chess | ann",
     * while an empty first text adds nothing and the next text gets no separator.
     */
    public static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
