/*
 * Shows one forum module's topics as a paged, endlessly scrolling list; the arguments pick the
 * source through a display mode: browsing one forum, subscriptions, unread, search and others.
 * onActivityCreated reads the arguments, adds a spacer header and a loading footer, and starts a
 * TopicLoadTask. Each task fetches page `page + 1` in the background, turns Topic and Forum
 * records into TopicListItem rows and appends them to the shared TopicAdapter, and the scroll
 * listener starts the next task once the last row is on screen. The refresh menu item,
 * swipe-to-refresh and a successful new-topic result all reset page to -1 and hasMore to true
 * before loading again. List view positions include the header, so callers subtract headerCount
 * before indexing the adapter.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.learn.germanrus.R;

import app.core.constant.Constants;
import app.core.data.model.Forum;
import app.core.data.model.ForumModule;
import app.core.data.model.Topic;
import app.core.data.model.TopicListItem;
import app.core.forum.ForumManager;
import app.core.helper.ColorUtils;
import app.core.helper.DateHelper;
import app.core.helper.DisplayUtils;
import app.core.helper.ErrorLogger;
import app.core.util.AsyncTaskEx;
import app.core.util.ColorShade;
import app.core.util.MenuTint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks {
    /**
     * Posts the delayed stop of the swipe-refresh spinner in onRefresh; it is bound to the looper
     * of the thread that constructs the fragment.
     */
    public final Handler handler = new Handler();
    public ApplicationContext appContext;
    /**
     * Module whose topics are listed, read from ARG_MODULE_ID; it is passed to every ForumManager
     * call and to each activity this fragment starts.
     */
    public long moduleId;
    /**
     * userName and userId are only used by the Participated, StartedBy and RepliedBy queries in
     * TopicLoadTask.
     */
    public String userName;
    public String userId;
    /**
     * Only the Search display mode reads this query.
     */
    public String searchQuery;
    /**
     * Created by the first successful load and then reused; it lives on the fragment, so a
     * recreated view can be reattached to rows that are already loaded.
     */
    public TopicAdapter adapter;
    /**
     * Null until the first load starts. Its status decides whether refresh, the menu and the
     * scroll listener may start another task.
     */
    public TopicLoadTask loadTask;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ObservableListView listView;
    public TextView emptyView;
    public View headerView;
    public View footerView;
    /**
     * Either 0 or 1. A list position minus this value gives the adapter position; for example,
     * with the spacer header, list position 3 is adapter item 2.
     */
    public int headerCount;
    /**
     * Cleared when a page returns fewer than pageSize topics, or by modes that load everything in
     * one request. While it is true, the footer stays and reaching the end of the list loads
     * another page.
     */
    public boolean hasMore = true;
    /**
     * True from a load task's onPreExecute until its onPostExecute, so the scroll listener cannot
     * start a second load at the same time.
     */
    public boolean loading = false;
    /**
     * Index of the last page that loaded successfully; -1 means none yet, so the next task
     * requests page 0.
     */
    public int page = -1;
    /**
     * Sent with every paged request and also used as the threshold for clearing hasMore.
     */
    public int pageSize = 20;
    public ForumModule forumModule;
    /**
     * Selects which ForumManager query TopicLoadTask runs; only Browse shows the new-topic menu
     * item and the floating button.
     */
    public Constants.DisplayMode displayMode;
    /**
     * Only set when the arguments contain ARG_FORUM_ID; used by the Browse queries and sent to the
     * new-topic screen.
     */
    public String forumId;
    /**
     * The host activity, cast in onAttach; it receives the ids of a tapped topic.
     */
    public TopicListener listener;
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs.
     */
    public MenuItem searchMenuItem = null;
    /**
     * Only set when the host is a MainActivity; the scroll callback uses it to hide and show the
     * toolbar.
     */
    public MainActivity mainActivity;
    public FloatingActionButton floatingButton;
    /**
     * Set from displayMode in onCreateOptionsMenu; the scroll callback only moves the floating
     * button while this is true.
     */
    public boolean showFloatingButton = false;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; state
     * arrives through setArguments instead.
     */
    public ForumTopicFragment() {
    }

    /*
     * Get Toolbar Actionbar Height
     */
    public int getActionBarHeight() {
        // Reads the theme's actionBarSize as pixels. If the attribute can't be resolved it yields
        // -1, which then shrinks the list header and the refresh spinner offsets that add this
        // value.
        int actionBarHeight;
        TypedValue tv = new TypedValue();
        // Calculate ActionBar height
        int[] attribute = new int[]{R.attr.actionBarSize};
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        actionBarHeight = array.getDimensionPixelSize(0, -1);
        // TypedArray instances are pooled, so the array is returned right after its single read.
        array.recycle();
        return actionBarHeight;
    }

    /**
     * Fades the progress bar out. View animations don't change visibility, so
     * HideProgressOnAnimationEnd sets it to GONE when the animation ends. It does nothing once the
     * view is destroyed.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(
                        R.id.progress);
                Animation fadeOutFast = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_out_fast);
                fadeOutFast
                        .setAnimationListener(new HideProgressOnAnimationEnd(
                                progress));
                progress.startAnimation(fadeOutFast);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Decides whether a forum opens as a topic list or as a subforum browser, and pushes the
     * matching fragment onto the parent fragment's back stack.
     */
    public void navigateToForum(Long moduleId, String forumId, String skipForumId) {
        try {
            ForumModule module = appContext.forumManager.getModule(moduleId);

            Forum forum = appContext.forumManager.getForum(moduleId,
                    forumId);
            if (forum == null)
                return;
            // A forum has children when any forum in the module names it as parentId. The scan is
            // skipped for subOnly forums because they go to the browser in any case.
            boolean hasChildren = false;
            if (!forum.subOnly) {
                for (Forum f : module.forums) {
                    if (f.parentId.equals(forumId)) {
                        hasChildren = true;
                        break;
                    }
                }
            }

            // Evaluated as (not subOnly and no children) or skip match. For example, a leaf forum
            // opens a new ForumTopicFragment in Browse mode, and a forum with subforums opens
            // ForumBrowseFragment. The skip id is compared with ==, so it matches only when both
            // are the same String instance; openForum passes "-1".
            if (!forum.subOnly && !hasChildren || skipForumId == forumId) {
                Fragment topicFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
                topicFragment.setArguments(args);

                // Both branches require a parent fragment, because the transaction goes through
                // its child fragment manager into one of two containers. commitAllowingStateLoss
                // lets the commit run after state is saved, at the cost that the transaction may
                // be lost if the activity is restored.
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
                fragmentTransaction.addToBackStack("ForumTopicFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commitAllowingStateLoss();

            } else {
                // The browse fragment reads different argument keys ("ForumId", "ModuleId") from
                // the ARG_ keys used for topic lists.
                Fragment forumBrowseFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                forumBrowseFragment.setArguments(args);

                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
                fragmentTransaction.addToBackStack("ForumBrowseFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commitAllowingStateLoss();

            }

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    /**
     * Takes an adapter position, which the click listener has already corrected for headerCount.
     */
    public final void openForum(int position) {
        try {
            TopicListItem forum = adapter.getItem(position);
            navigateToForum(moduleId, forum.forumId, "-1");
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Forum rows and missing items are ignored. The item is stored in forumCache before the
     * listener is notified, so the receiver can read the selected topic from there.
     */
    public final void openTopic(int position) {
        try {
            TopicListItem topic = adapter.getItem(position);
            if (topic == null)
                return;
            if (topic.type != TopicListItem.ItemType.Topic)
                return;

            appContext.forumCache.selectedTopic = topic;
            listener.onTopicSelected(moduleId, topic.forumId, topic.topicId);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Requires searchView to be set first, as onCreateOptionsMenu does; this fragment receives
     * submit and close events.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Search configuration comes from the host activity's component, and is only
                // applied when the search service exists.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity()
                        .getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Takes an adapter position and only shares topic rows. The link comes from
     * ForumManager.buildTopicUrl; the text is the title, a blank line, then the link, offered
     * through the system chooser.
     */
    public final void shareTopic(int position) {
        try {
            TopicListItem item = adapter.getItem(position);
            if (item == null)
                return;
            if (item.type != TopicListItem.ItemType.Topic)
                return;

            String link = ForumManager.buildTopicUrl(forumModule, item.topicId,
                    item.title, item.forumId, item.announcement);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, item.title);
            share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Shows the progress bar at once, with no fade-in; both load and subscribe tasks call it and
     * later hide it with fadeOutProgress.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(
                    R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Maps a list view position, header included, to the on-screen child. For example, if the
     * first visible position is 10, position 13 is child 3. It returns null when the row is off
     * screen.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position < listView.getFirstVisiblePosition()
                    || position > listView.getLastVisiblePosition()) {
                return null;
            }

            int childIndex = position - listView.getFirstVisiblePosition();
            return listView.getChildAt(childIndex);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    /**
     * Takes a list view position, not an adapter one, because it needs both the on-screen row and
     * the adapter item. The icon is flipped at once from the item's current flag, before the
     * request runs.
     */
    public final void toggleSubscribe(int position) {
        try {
            TopicListItem t = adapter.getItem(position - headerCount);
            if (t.subscribed) {
                ImageView subscribeIcon = (ImageView) getChildViewAt(position)
                        .findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = (ImageView) getChildViewAt(position)
                        .findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }
            // The task receives the header-corrected adapter position and flips the item's
            // subscribed flag itself.
            new TopicSubscribeTask(position - headerCount).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the list once the view and appContext (from onCreate) exist. Missing arguments or
        // views throw inside the try, are logged, and leave the list unset.
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");

            // Marks this module as current in the module tracker before its data is read.
            appContext.moduleTracker.setCurrentModule(moduleId);
            forumModule = appContext.forumManager.getModule(moduleId);
            displayMode = (Constants.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View v = getView();
            emptyView = (TextView) v.findViewById(R.id.empty);
            listView = (ObservableListView) v.findViewById(R.id.list);
            headerCount = 0;
            // The spacer header is only added under these two hosts. Its height is actionBarHeight
            // plus dpToPx(extraHeight + 4): 54 dp extra in MainActivity and 4 dp in
            // ForumSearchActivity.
            if (getActivity() instanceof ForumSearchActivity
                    || getActivity() instanceof MainActivity) {
                headerCount = 1;

                int extraHeight = 0;
                if (getActivity() instanceof MainActivity) {
                    extraHeight += 50;
                }
                //HeaderSpace Views
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getActionBarHeight() + DisplayUtils.dpToPx(appContext, extraHeight + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                // Added as not selectable, so taps on the spacer never reach the item click
                // listener. It goes in before any adapter is set, which ListView required before
                // API 19.
                listView.addHeaderView(headerView, null, false);
            }
            listView.setScrollViewCallbacks(this);

            floatingButton = (FloatingActionButton) v.findViewById(R.id.float_action_button);
            try {
                // Floating button colours come from the theme; the pressed colour is the same
                // colour darkened by 0.2. A parse failure is caught here, so the rest of the setup
                // still runs.
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorShade.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            // At this point the flag holds the value from the last options menu creation (false on
            // a new fragment); onCreateOptionsMenu sets it again from displayMode.
            if (showFloatingButton) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }

            //float action button on click
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guests are sent to sign in instead of the new-topic screen. The sign-in
                    // screen is started without a result, so none comes back here.
                    if (!forumModule.isSignedIn()) {
                        //sign-in
                        Intent signinIntent = new Intent(appContext, ForumSignInActivity.class);
                        signinIntent.putExtra("ARG_MODULE_ID", moduleId);
                        startActivity(signinIntent);
                    } else {
                        //new thread
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        // Request code 4 is the one onActivityResult checks to reload the list
                        // after a topic is posted.
                        startActivityForResult(intent, 4);
                    }
                }
            });
            // Both views stay hidden until a load decides between the list and the empty text.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // A long press on a row then goes through onCreateContextMenu and
            // onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The parent resolves list positions, header included, so it gets the item
                    // directly; the index handed on is corrected by headerCount.
                    TopicListItem item = (TopicListItem) parent.getItemAtPosition(position);
                    if (item.type == TopicListItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is visible. Example: header, 20 rows and footer give
                    // a total of 22; with first visible 14 and 8 visible, 14 + 8 = 22 starts a
                    // load. totalItemCount > 0 skips the empty list.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount) {
                        // A new page is only requested once the previous task has FINISHED. A null
                        // task (no load started yet) also blocks it, so the first page always
                        // comes from onActivityCreated.
                        if (!loading && loadTask != null
                                && loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                            loadTask = new TopicLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The loading footer is added on each view creation while more pages are expected;
            // onPostExecute removes it once hasMore turns false.
            if (hasMore) {
                LayoutInflater layoutInflater = LayoutInflater
                        .from(getActivity());
                footerView = layoutInflater.inflate(R.layout.footer_loading,
                        listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When the fragment instance outlives its view, as on the back stack, a finished task
            // means rows already exist, so the kept adapter is reattached. With no task, the first
            // load starts. A running task attaches the adapter itself when it completes.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from the new-topic screen clears the rows and reloads from page 0 so the
        // new topic appears.
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Fails fast with a ClassCastException when the host activity doesn't implement TopicListener,
     * since topic taps are delivered only through it.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (TopicListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TopicListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item events are offered to each fragment until one returns true, so a fragment
        // that isn't visible declines them here. info.position includes the header:
        // toggleSubscribe takes it as it is, and shareTopic gets the corrected index.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return super.onContextItemSelected(item);
        } else
            return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the options menu and caches the application context, which every later callback
        // uses.
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // appContext must be set here, because onViewCreated and onActivityCreated read it right
        // away.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Titles the menu with the pressed row's topic and hides the subscribe toggle for guests,
        // who can't subscribe.
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // menuInfo positions count the header, so headerCount is subtracted before the adapter
            // lookup.
            TopicListItem topic = adapter.getItem(info.position - headerCount);
            if (topic.title != null) {
                menu.setHeaderTitle(topic.title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem toggleSubscribeMenu = menu
                    .findItem(R.id.menu_toggle_subscribe);

            if (!forumModule.isSignedIn()) {

                toggleSubscribeMenu.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the shared topic menu, then adjusts which items show for the display mode,
        // sign-in state and host activity.
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.appSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // The final search visibility is decided here on every path, overriding the search
            // mode check above: it is hidden for guests without guest search, and otherwise shown
            // only in MainActivity, where its action view is wired through setupSearchView.
            if (!forumModule.isSignedIn() && !forumModule.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = ((SearchView) searchMenuItem.getActionView());
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadMenu = menu.findItem(R.id.menu_new_thread);
            // New-topic is only offered in Browse, the mode that carries a forum id for the new
            // topic.
            if (displayMode == Constants.DisplayMode.Browse) {
                newThreadMenu.setVisible(true);
            } else
                newThreadMenu.setVisible(false);

            // The floating button follows the same rule; the flag also controls whether scrolling
            // may show or hide it.
            if (displayMode == Constants.DisplayMode.Browse) {
                showFloatingButton = true;
                floatingButton.show(false);
            } else {
                showFloatingButton = false;
                floatingButton.hide(false);
            }

            // Icons are tinted white when the theme's action bar colour parses to exactly
            // Color.WHITE, and grey600 for any other colour.
            if (ColorUtils.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, refreshMenu, R.color.white);

                newThreadMenu.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, newThreadMenu, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTint.tintIcon(appContext, searchMenuItem, R.color.white);

            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, refreshMenu, R.color.grey600);

                newThreadMenu.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, newThreadMenu, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTint.tintIcon(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribing is offered per row in the context menu, so the options menu entry is
            // always hidden.
            MenuItem subscribeMenu = menu
                    .findItem(R.id.menu_toggle_subscribe);
            subscribeMenu.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // A refresh is ignored while a load is still running. Otherwise it clears the rows and
        // requests page 0 again, as onRefresh does.
        if (item.getItemId() == R.id.menu_refresh) {
            if (loadTask == null
                    || loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                if (displayMode == Constants.DisplayMode.Subscribed) {
                    // In Subscribed mode the module's subscription cache is cleared before
                    // reloading.
                    appContext.forumManager.clearSubscriptionCache(this.moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                hasMore = true;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        } else if (item.getItemId() == R.id.menu_new_thread) {
            // Guests go to sign-in instead, mirroring the floating button's click handler.
            if (!forumModule.isSignedIn()) {
                //sign-in
                Intent signinIntent = new Intent(appContext, ForumSignInActivity.class);
                signinIntent.putExtra("ARG_MODULE_ID", moduleId);
                startActivity(signinIntent);

            } else {
                //new thread
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        }

        return super.onOptionsItemSelected(item);

    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
        // Refresh is re-enabled every time the menu is prepared.
        refreshMenu.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    public boolean onQueryTextChange(String query) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        // A submitted query opens the search screen for this module, and the expanded search view
        // is collapsed.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Returning true marks the submit as handled, so the SearchView doesn't fire its own
        // search intent.
        return true;
    }

    public boolean onClose() {
        // Returning false keeps the SearchView's default close behaviour of clearing and
        // iconifying.
        return false;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped after a fixed 1000 ms whether or not the load is done;
        // after the rows are cleared, the progress bar shows the load instead.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Same guard and reset as the menu refresh: a running load blocks a new one.
        if (loadTask == null
                || loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
            if (displayMode == Constants.DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscriptionCache(this.moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            hasMore = true;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    public void onResume() {
        super.onResume();
        appContext.analytics.trackScreen(Constants.ScreenType.FeedArticleView);
        // The optional search field in the activity's app bar expands the search menu item when
        // tapped, and is shown only when search mode is 2.
        TextView appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.appSettings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else
                appBarSearch.setVisibility(View.GONE);
        }
        // The options menu is made visible again each time this fragment resumes.
        this.setMenuVisibility(true);

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        //floating action button
        if (scrollState == ScrollState.UP) {
            if (showFloatingButton) {
                if (!floatingButton.isHidden()) {
                    floatingButton.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFloatingButton) {
                if (floatingButton.isHidden()) {
                    floatingButton.show(true);
                }
            }

        }

        // Under MainActivity the toolbar follows the same directions, and each change is reported
        // to appContext.toolbarState.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.toolbarState.onToolbarHidden();

                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.toolbarState.onToolbarShown();
                }
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets up swipe-to-refresh and lowers its spinner below the action bar and the extra 50 dp
        // the MainActivity header adds.
        swipeRefresh = (MultiSwipeRefreshLayout) view
                .findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        int progressBarMarginStart = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarMarginEnd = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);
        int progressStart = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50);
        // The end offset is computed from the base before the start margin is added. Example: base
        // 300 px, start margin 10 and end margin 60 give start 310 and end 360.
        int progressEnd = progressStart + progressBarMarginEnd;
        progressStart = progressStart + progressBarMarginStart;
        swipeRefresh.setProgressViewOffset(false, progressStart,
                progressEnd);
        // Both the list and the empty text are registered with the layout, so pull-to-refresh can
        // be reached whichever of them is showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(
                    R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(
                    R.color.main_background_light));
        }
    }

    /**
     * Implemented by the host activity; it receives the module, forum and topic ids of a tapped
     * topic row.
     */
    public interface TopicListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Hides the given progress bar once its fade-out animation ends, because the animation only
     * changes how the bar is drawn.
     */
    public class HideProgressOnAnimationEnd implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressOnAnimationEnd(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Subscribes or unsubscribes one topic row in the background, choosing the action from the
     * row's current flag.
     */
    public class TopicSubscribeTask extends AsyncTaskEx<Void, Void, ForumManager.ActionResult> {
        public TopicListItem topicItem;
        public int position;

        /**
         * The position is an adapter position, already corrected for the header.
         */
        public TopicSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Progress is shown first; non-topic or missing rows then fade it out again and cancel
            // the task.
            showProgress();
            try {
                topicItem = adapter.getItem(position);

                if (topicItem == null
                        || topicItem.type != TopicListItem.ItemType.Topic) {
                    fadeOutProgress();
                    cancel(false);
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumManager.ActionResult doInBackground(Void... params) {
            try {
                // The local flag is flipped before the server call, so the list shows the new
                // state at once. Any exception is logged and returns null, which onPostExecute
                // reports as a failure.
                if (topicItem.subscribed) {
                    topicItem.subscribed = false;
                    return appContext.forumManager.unsubscribeTopic(
                            moduleId,
                            topicItem.topicId);
                } else {
                    topicItem.subscribed = true;
                    return appContext.forumManager.subscribeTopic(
                            moduleId,
                            topicItem.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumManager.ActionResult result) {
            // Only failures are reported: the server's message if it sent one, otherwise the
            // standard error text.
            fadeOutProgress();
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast toast = Toast.makeText(getActivity(), result.message,
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        }
    }

    /**
     * Renders forum rows and topic rows with separate layouts, chosen by each item's type.
     */
    public class TopicAdapter extends ArrayAdapter<TopicListItem> {
        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        public TopicAdapter(Context context, int resource,
                            List<TopicListItem> objects, int layoutResId) {
            super(context, resource, objects);
            // The application context supplies resources, theme and inflater, so the adapter holds
            // no reference to the activity.
            appContext = (ApplicationContext) context
                    .getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // The type is read from the fragment's adapter field, which points to this adapter
            // from the first load onward. The ordinal doubles as the view type.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // Two row kinds, so the Forum and Topic ordinals must both be below 2 for ListView's
            // recycling to work.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View types keep recycled views within one kind, so a reused convertView's tag is
            // always a holder filled for the same layout.
            if (getItemViewType(position) == TopicListItem.ItemType.Forum
                    .ordinal()) {
                try {
                    TopicViewHolder holder;
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(
                                    R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(
                                    R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new TopicViewHolder();

                        holder.forumIcon = (ImageView) convertView
                                .findViewById(R.id.icon);

                        holder.forumName = (TextView) convertView
                                .findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (TopicViewHolder) convertView.getTag();
                    }

                    // Forum names and icons are dimmed with the footer colour when read status is
                    // enabled, the user is signed in and nothing is new; otherwise they use the
                    // title colour.
                    TopicListItem item = adapter.getItem(position);
                    holder.forumName.setText(item.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.isReadStatusEnabled()
                                && forumModule.isSignedIn()
                                && !item.hasNewPost) {
                            holder.forumName.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.isReadStatusEnabled()
                                && forumModule.isSignedIn()
                                && !item.hasNewPost) {
                            holder.forumName.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    TopicViewHolder holder;
                    if (convertView == null) {
                        // Topic rows use the dark or light card chosen when the adapter was
                        // created; a theme change needs a new adapter.
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new TopicViewHolder();
                        holder.title = (TextView) convertView
                                .findViewById(R.id.topictitle);
                        holder.replyCount = (TextView) convertView
                                .findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView
                                .findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) convertView
                                .findViewById(R.id.breaker);
                        holder.likeCount = (TextView) convertView
                                .findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView
                                .findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView
                                .findViewById(R.id.breaker3);
                        holder.viewCount = (TextView) convertView
                                .findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView
                                .findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView
                                .findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView
                                .findViewById(R.id.subscribe_icon);
                        holder.author = (TextView) convertView
                                .findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) convertView
                                .findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) convertView
                                .findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView
                                .findViewById(R.id.usericon);

                        holder.stickyIcon = (ImageView) convertView
                                .findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView
                                .findViewById(R.id.topic_ann);
                        holder.closedIcon = (ImageView) convertView
                                .findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView
                                .findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) convertView
                                .findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (TopicViewHolder) convertView.getTag();
                    }

                    TopicListItem item = adapter.getItem(position);
                    //read topic
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.isReadStatusEnabled()
                                && forumModule.isSignedIn()
                                && !item.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                        }

                    } else {
                        if (forumModule.isReadStatusEnabled()
                                && forumModule.isSignedIn()
                                && !item.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                        }

                    }

                    // The strike-through is set or cleared explicitly, because recycled rows keep
                    // the paint flags of the topic they last showed.
                    if (item.deleted) {
                        holder.title.setPaintFlags(holder.title.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.title.setPaintFlags(holder.title.getPaintFlags()
                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    holder.title.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.author.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));

                    } else {
                        holder.author.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));

                        holder.topicTime.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to postAuthorName to authorUserName,
                    // and is blank when all three are null.
                    String author = item.authorName;
                    if (author == null) {
                        author = item.postAuthorName;
                    }
                    if (author == null) {
                        author = item.authorUserName;
                    }
                    if (author == null) {
                        holder.author.setText("");
                    } else {
                        holder.author.setText(author);
                    }

                    // Each counter and its icon are hidden at zero. The like counter also hides
                    // breaker3, so no separator is left next to it.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Prefers the last reply time over the post time. A date from today shows only
                    // the time, any other day shows the date, both in the device's default time
                    // zone.
                    Date date = item.lastReplyTime;
                    if (date == null) {
                        date = item.postTime;
                    }
                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        Date today = new Date();
                        if (DateHelper.isSameDay(date, today)) {
                            holder.topicTime.setText(DateHelper.formatTime(appContext, date,
                                    TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateHelper.formatDate(appContext, date,
                                    TimeZone.getDefault()));
                        }
                    } else {
                        // The time view is visible in both branches, so it always counts toward
                        // the breaker choice below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // Rows without an avatar URL get the default avatar for the current theme.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.closed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }
                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }
                    if (item.announcement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Separators depend on how many of reply count, view count and time are
                    // visible. Example: replies 5, views 0 and a visible time give a count of 2
                    // that isn't reply plus view, so only breaker2 shows. All three give both; one
                    // gives neither.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int count = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (count == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE
                                && holder.viewCount.getVisibility() == View.VISIBLE
                                && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribed icon follows the item flag here; toggleSubscribe also changes
                    // it directly on the visible row.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

            }
            return convertView;
        }

    }

    /**
     * One holder class serves both layouts: forum rows fill only forumIcon and forumName, and
     * topic rows fill the rest.
     */
    public class TopicViewHolder {
        public ImageView breaker;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView title;
        public TextView author;
        public TextView replyCount;
        public ImageView replyIcon;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCount;
        public ImageView viewIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;
        public TextView forumTitle;
        public TextView forumName;
        public ImageView forumIcon;
    }

    /**
     * Loads one page for the current display mode, then merges it into the adapter on the UI
     * thread.
     */
    public class TopicLoadTask extends AsyncTaskEx<Void, Void, Boolean> {
        public String errorMessage;
        /**
         * Only the StartedBy and RepliedBy responses can set this false; other modes leave it true
         * and report failure through the return value.
         */
        public boolean success = true;
        public List<Topic> topics;
        public List<Forum> subforums;
        public List<Topic> stickyTopics;
        public List<Topic> annTopics;

        @Override
        public void onPreExecute() {
            // Progress is shown only for an empty list; later pages rely on the footer.
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page holds the last page that loaded, so -1 requests page 0.
                int currentPage = page + 1;
                // Loads module config and the user session on demand. Without a session in
                // ForumManager, it first logs in with the credentials the account store holds for
                // this module.
                if (forumModule.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (forumModule.session == null) {
                    if (!appContext.forumManager.hasSession()) {
                        String username = appContext.accountStore.getUserName(forumModule);
                        String pw = appContext.accountStore.getPassword(forumModule);
                        appContext.forumManager.login(username, pw);
                    }
                    appContext.forumManager.loadUserSession(moduleId);
                }

                if (displayMode == Constants.DisplayMode.Browse) {
                    // On page 0, Browse also fetches the sticky ("TOP") and announcement ("ANN")
                    // lists, which onPostExecute puts in front of the normal topics.
                    if (currentPage == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId,
                                forumId, currentPage, pageSize, "TOP");
                        annTopics = appContext.forumManager.getTopics(moduleId,
                                forumId, currentPage, pageSize, "ANN");
                    }

                    topics = appContext.forumManager.getTopics(moduleId,
                            forumId, currentPage, pageSize, "");
                } else if (displayMode == Constants.DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, currentPage,
                            pageSize);
                    // Subscribed forums are reloaded and read only with the first page, so they
                    // appear once at the head of the list.
                    if (currentPage == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        subforums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == Constants.DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, currentPage,
                            pageSize, userName, userId);
                } else if (displayMode == Constants.DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, currentPage,
                            pageSize);
                } else if (displayMode == Constants.DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, currentPage,
                            pageSize);
                } else if (displayMode == Constants.DisplayMode.StartedBy) {
                    // Both by-user modes return everything in one request, so hasMore is cleared.
                    // A null response leaves topics null, which shows the empty view.
                    ForumManager.DataResult response = appContext.forumManager
                            .getTopicsStartedBy(moduleId, userName, userId);
                    if (response != null) {
                        topics = response.data;
                        success = response.success;
                        errorMessage = response.message;
                    }
                    hasMore = false;

                } else if (displayMode == Constants.DisplayMode.RepliedBy) {
                    ForumManager.DataResult response = appContext.forumManager
                            .getTopicsRepliedBy(moduleId, userName, userId);
                    if (response != null) {
                        topics = response.data;
                        success = response.success;
                        errorMessage = response.message;
                    }
                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, currentPage,
                            pageSize, searchQuery);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                // False makes onPostExecute show the standard error toast.
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // loading is cleared before any early return, so scrolling can start the next load
            // later.
            loading = false;
            try {
                // The fragment may have been detached while the request ran, and its views must
                // not be touched then.
                if (!isAdded())
                    return;

                // An explicit failure shows the server message if there is one, and keeps any rows
                // already loaded on screen.
                if (!success) {
                    //has error
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast toast = Toast.makeText(appContext, errorMessage,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgress();
                    return;
                }

                if (result != null && result.booleanValue()) {
                    // No topics and no forums counts as an empty result, and page is not advanced,
                    // so a retry asks for the same page.
                    if (topics == null && subforums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgress();
                        return;
                    }

                    page++;

                    // Each non-deleted sticky and then each announcement is inserted at index 0,
                    // so announcements come first and each group ends up reversed. Example:
                    // stickies [S1, S2] and announcement [A1] give [A1, S2, S1, T1...].
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic p : stickyTopics) {
                                if (!p.deleted) {
                                    p.sticky = true;
                                    topics.add(0, p);
                                }
                            }
                        }
                        if (annTopics != null && annTopics.size() > 0) {
                            for (Topic p : annTopics) {
                                if (!p.deleted) {
                                    p.announcement = true;
                                    topics.add(0, p);
                                }
                            }
                        }
                    }

                    List<TopicListItem> topicItems = new ArrayList<TopicListItem>();

                    // Subforum rows are placed before topic rows in the new batch.
                    if (subforums != null && subforums.size() > 0) {
                        for (Forum forum : subforums) {
                            TopicListItem item = new TopicListItem();
                            item.type = TopicListItem.ItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.hasNewPost = forum.hasNewPost;
                            topicItems.add(item);
                        }
                    }

                    // Copies each topic into a list item, including the permission and moderation
                    // flags.
                    for (Topic topic : topics) {
                        TopicListItem item = new TopicListItem();
                        item.type = TopicListItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.sticky = topic.sticky;
                        item.announcement = topic.announcement;
                        item.closed = topic.closed;
                        item.deleted = topic.deleted;
                        item.replyCount = topic.replyCount;
                        item.hasNewPost = topic.hasNewPost;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.postAuthorName = topic.postAuthorName;
                        item.authorUserName = topic.authorUserName;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.iconUrl = topic.iconUrl;
                        item.subscribed = topic.subscribed;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canRename = topic.canRename;
                        item.canApprove = topic.canApprove;
                        item.approved = topic.approved;
                        item.moved = topic.moved;
                        topicItems.add(item);
                    }

                    // The first successful load creates the adapter with the themed card layout;
                    // the resource argument isn't what getView inflates.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(
                                    appContext, R.layout.forum_topic,
                                    topicItems, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(
                                    appContext, R.layout.forum_topic,
                                    topicItems, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        // Later pages are appended, which notifies the list. A view recreated
                        // while this task ran gets the adapter attached here.
                        adapter.addAll(topicItems);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // The count includes the sticky and announcement entries added to page 0.
                    // Example: 15 normal and 3 sticky topics give 18, which is below 20, so paging
                    // stops; 18 plus 3 gives 21, so another page is still requested.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // The footer goes once no more pages are expected, which also keeps the scroll
                    // listener's end check from firing again.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After the first page the list moves to the first row below the spacer
                    // header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    fadeOutProgress();
                } else {
                    // A false result from doInBackground shows the generic error and only switches
                    // to the empty view when no rows exist.
                    Toast toast = Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG);
                    toast.show();
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    fadeOutProgress();
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
