/*
 * Shows the direct children of one forum of a module as a themed list of cards. On creation it
 * reads the forum and module ids from its arguments, looks the module up and starts ForumLoadTask,
 * which loads the module's forum tree in the background only if it is missing. Once that task
 * ends, the list gets an adapter over children(forumId). A tap goes to open, which builds the next
 * screen and places it through the parent fragment's child fragment manager, so this fragment must
 * live inside a parent that owns both the browse frame and the topic frame.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.learn.germanrus.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.core.constant.Constants;
import app.core.data.model.Forum;
import app.core.data.model.ForumModule;
import app.core.helper.ErrorLogger;
import app.core.util.AsyncTaskEx;

/**
 * Lists the subforums of the forum "ForumId". Tapping one opens its own subforums the same way, or
 * its topic list when it has none, above this screen on the back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ForumModule module;
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // This screen reads the keys ForumId and ModuleId, while ForumTopicFragment takes ARG_
        // keys; open writes whichever set matches the screen it builds.
        forumId = getArguments().getString("ForumId");
        moduleId = getArguments().getLong("ModuleId");
        module = appContext.forumManager.getModule(moduleId);
        listView = (ListView) inflater.inflate(R.layout.forum_browse, container, false);
        listView.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are Forum objects because the adapter set in onPostExecute is an
                // ArrayAdapter of Forum. Until then the list has no adapter and no rows to tap.
                open((Forum) parent.getItemAtPosition(position));
            }
        });
        new ForumLoadTask().execute();
        return listView;
    }

    /**
     * Scans module.forums in its stored order and keeps each forum whose parentId equals the given
     * id; an id with no children gives an empty list. It needs module.forums to be loaded, which
     * ForumLoadTask ensures before any adapter or tap can call it.
     */
    public List<Forum> children(String parentId) {
        List<Forum> children = new ArrayList<Forum>();
        for (Forum forum : module.forums) {
            if (forum.parentId.equals(parentId)) {
                children.add(forum);
            }
        }
        return children;
    }

    public void open(Forum forum) {
        Fragment screen;
        Bundle args = new Bundle();
        int frame;
        // A forum gets a topic list only when it is not marked subOnly and has no children;
        // otherwise it opens as another browse level. The tests tap Club, get another browse list,
        // then tap News and get a ForumTopicFragment.
        if (!forum.subOnly && children(forum.id).isEmpty()) {
            screen = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", forum.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
            // Each screen type has its own frame id, looked up in the parent fragment's layout,
            // not in this one.
            frame = R.id.forum_topic_root_frame;
        } else {
            screen = new ForumBrowseFragment();
            args.putString("ForumId", forum.id);
            args.putLong("ModuleId", moduleId);
            frame = R.id.forum_browse_root_frame;
        }
        screen.setArguments(args);
        // Added to the back stack so that Back returns to this list. commitAllowingStateLoss lets
        // a tap go through even after the host's state has been saved, where commit would throw.
        getParentFragment().getChildFragmentManager().beginTransaction().replace(frame, screen)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Loads the forum tree first when the module has none yet.
     */
    public class ForumLoadTask extends AsyncTaskEx<Void, Void, Boolean> {

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // A null list marks a module whose tree has not been fetched; otherwise the
                // existing tree is reused and nothing is requested.
                if (module.forums == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                // True also when nothing needed loading, so an already-loaded module goes straight
                // to the adapter.
                return true;
            } catch (Exception ex) {
                // Any failure is logged and reported as false, which onPostExecute shows as the
                // standard error toast with no list.
                ErrorLogger.logException(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean loaded) {
            // The task can end after the fragment has been detached, when getActivity() would be
            // null and the resources below would be unavailable.
            if (!isAdded()) {
                return;
            }
            if (!loaded) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            // Resource id 0 is never inflated, because getView below is overridden and inflates
            // its own card layout.
            listView.setAdapter(new ArrayAdapter<Forum>(getActivity(), 0, children(forumId)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    boolean dark = appContext.themeManager.isDarkTheme();
                    // A recycled row is reused as it is; the card layout is picked by theme only
                    // when a new row is inflated, while the title colour is set again on every
                    // call.
                    View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(
                            dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light,
                            parent, false);
                    TextView title = (TextView) view.findViewById(R.id.title);
                    title.setText(getItem(position).name);
                    title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
                    return view;
                }
            });
        }
    }
}
