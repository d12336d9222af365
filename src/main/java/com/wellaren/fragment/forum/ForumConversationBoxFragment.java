/*
 * Shows a paged list of forum conversations for one module, fetched in the background by
 * ConversationLoader and drawn by ConversationAdapter. onActivityCreated reads the module id from
 * the "ARG_MODULE_ID" argument. It also adds a spacer header, a loading footer and a scroll
 * listener that starts the next page when the last row comes into view. Each successful load
 * advances page, appends rows and switches between the list and the empty text. Refresh and a
 * result from the new-conversation screen reset page and hasMore and load again. Tapping a row
 * stores it in appContext.selection and passes its ids to the host activity, which must implement
 * OnConversationSelectedListener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.learn.germanrus.R;

import app.core.api.Api;
import app.core.common.BaseTask;
import app.core.common.MenuIconUtil;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumConversation;
import app.core.data.model.ForumModule;
import app.core.util.DateUtil;
import app.core.util.DensityUtil;
import app.core.util.Logger;
import app.core.util.ThemeUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    /**
     * Caches the child views of one row so that a recycled row is bound without calling
     * findViewById again; it is stored as the row's tag.
     */
    public class ViewHolder {
        public TextView authorView;
        public TextView timeView;
        public SimpleDraweeView avatarView;
        public TextView titleView;
        public TextView contentView;
    }

    /**
     * Sets the progress bar to GONE when its fade-out animation ends, so the bar no longer takes
     * space in the layout.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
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
     * Fetches one page of conversations off the main thread and merges it into the list on
     * completion; it reads and updates the fragment's page, hasMore, adapter and view fields.
     */
    public class ConversationLoader extends BaseTask<Void, Void, Api.Response<ConversationList>> {
        public ConversationLoader() {
        }

        @Override
        public void onPreExecute() {
            // Hides the empty text during the load so it does not show behind the progress bar.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public Api.Response<ConversationList> doInBackground(Void... params) {
            try {
                // page holds the last loaded page, with -1 meaning none, so the first request asks
                // for page 0 and the next one for page 1.
                int p = page + 1;
                return appContext.forums.getConversations(moduleId, p, pageSize);
            } catch (Exception ex) {
                // Any error becomes a null result, which onPostExecute handles as a failure.
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Api.Response<ConversationList> result) {
            // The task can finish after the fragment is detached, and then getString and its views
            // can no longer be used.
            if (!isAdded()) {
                return;
            }

            if (result != null && result.success && result.data != null && result.data.conversations != null) {
                // page only advances on success, so a failed page is requested again by the next
                // load.
                page++;
                // The first successful load builds the adapter, choosing the card layout that
                // matches the dark or light setting; later loads append to it.
                if (adapter == null) {
                    if (appContext.settings.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // After the view is recreated, listView is a new list with no adapter, so the
                    // existing adapter is attached here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }
                // A short page marks the end; with pageSize 20, a reply of 20 keeps hasMore true,
                // while a reply of 7 or 0 sets it false.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }
                if (!hasMore) {
                    // Without the footer, and with hasMore false, the scroll listener starts no
                    // more loads.
                    listView.removeFooterView(footerView);
                }
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // page is 0 only right after the first page has loaded, so the list is scrolled to
                // the first row under the header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                loading = false;
                fadeOutProgressBar();
            } else {
                // On failure, rows already shown stay visible and the empty text appears only when
                // there are none; the server message is preferred over the generic one.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String msg;
                if (result != null && result.message != null && result.message.length() > 0) {
                    msg = result.message;
                } else {
                    msg = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }

            fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }
    }

    /**
     * Implemented by the host activity to open a conversation the user tapped.
     */
    public interface OnConversationSelectedListener {
        void openConversation(Long moduleId, String conversationId);
    }

    /**
     * Set in onCreate; every load, theme check and module lookup goes through it.
     */
    public ApplicationContext appContext;

    public OnConversationSelectedListener listener;

    public ForumModule module;
    public ListView listView;
    public TextView emptyView;
    public View footerView;
    /**
     * Index of the last loaded page; -1 means nothing has been loaded yet.
     */
    public int page = -1;
    public int pageSize = 20;
    public boolean hasMore = true;
    public boolean loading = false;
    /**
     * Kept across view recreation so that onActivityCreated can tell whether a load has already
     * run.
     */
    public ConversationLoader loader;

    public ConversationAdapter adapter;

    public long moduleId;

    public ForumConversationBoxFragment() {
        // Required empty public constructor
    }

    /**
     * Reads actionBarSize from the activity theme as pixels, returning -1 when the attribute is
     * missing; the TypedArray is recycled after the read.
     */
    public int getActionBarHeight() {
        final TypedArray styledAttributes = getActivity().obtainStyledAttributes(new TypedValue().data, new int[]{
                R.attr.actionBarSize
        });
        int mActionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();
        return mActionBarSize;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get View
        View view = getView();
        try {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

            // module is looked up from this id and used later for the sign-in check in
            // onOptionsItemSelected.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            module = appContext.forums.getModule(moduleId);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.settings.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView = (ListView) view.findViewById(R.id.list);
            // The list stays hidden until a load result decides between it and the empty text.
            listView.setVisibility(View.GONE);

            // create a frame for header
            View frame = new View(getActivity());
            // The spacer is as tall as the action bar plus 2 dp converted to pixels. Because it is
            // added as a header, list positions are shifted by one, which openItem subtracts.
            frame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtil.toPx(appContext, 2.0F)));
            frame.setMinimumHeight(getActionBarHeight());
            frame.setClickable(true);

            // Passing false makes the header unselectable, so only conversation rows reach the
            // click listener.
            listView.addHeaderView(frame, null, false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openItem(position);
                }
            });

            // Set Scroll Listener
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // totalItemCount counts the header and footer. With 20 rows, the list holds 22
                    // items, so a load starts when firstVisibleItem 15 plus 7 visible items equals
                    // 22. Requiring a FINISHED loader stops a second page load while one is still
                    // running.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount && !loading
                            && loader != null && loader.getStatus() == BaseTask.Status.FINISHED) {
                        loader = new ConversationLoader();
                        loader.execute();
                    }
                }
            });

            // footerview
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A fresh fragment starts the first load. A retained fragment whose load has finished
            // only reattaches the adapter and restores the list and empty visibility; one still
            // loading attaches it in onPostExecute.
            if (loader == null) {
                loader = new ConversationLoader();
                loader.execute();
            } else if (loader.getStatus() == BaseTask.Status.FINISHED) {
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
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 8 matches the one used to start ForumNewConversationActivity in
        // onOptionsItemSelected. On result code 1, the list is cleared and reloaded from the first
        // page.
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            loader = new ConversationLoader();
            loader.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // that names the activity.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's menu items are not added to the action bar.
        setHasOptionsMenu(true);

        // Init params
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem itemNew = menu.findItem(R.id.menu_new_conversation);

            // When ThemeUtil.brightness of the theme's action bar color returns Color.WHITE, both
            // icons are tinted white; otherwise they are tinted grey600.
            if (ThemeUtil.brightness(appContext.settings.getTheme().ActionBarBgColor) == Color.WHITE) {
                itemRefresh.setIcon(R.drawable.refresh);
                MenuIconUtil.tintMenuItem(appContext, itemRefresh, R.color.white);
                itemNew.setIcon(R.drawable.pencil_outline);
                MenuIconUtil.tintMenuItem(appContext, itemNew, R.color.white);
            } else {
                itemRefresh.setIcon(R.drawable.refresh);
                MenuIconUtil.tintMenuItem(appContext, itemRefresh, R.color.grey600);
                itemNew.setIcon(R.drawable.pencil_outline);
                MenuIconUtil.tintMenuItem(appContext, itemNew, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            // Refresh is ignored while a load is running. Otherwise the adapter is emptied in
            // place and page and hasMore are reset, so the next load fetches page 0 again.
            if (loader == null || loader.getStatus() == BaseTask.Status.FINISHED) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loader = new ConversationLoader();
                loader.execute();
            }
        } else if (id == R.id.menu_new_conversation) {
            // A user who is not signed in is sent to the sign-in screen for this module instead of
            // the editor.
            if (!module.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                // This is started from the host activity with request code 8; onActivityResult
                // here reloads the list for that code.
                getActivity().startActivityForResult(intent, 8);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is re-enabled each time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fades the progress bar out and, through ProgressHideListener, hides it at the end. Nothing
     * happens when the fragment has no view, and errors are logged.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {

                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    public final void openItem(int position) {
        // Position 0 is the header view
        ForumConversation item = adapter.getItem(position - 1);
        // The tapped conversation is stored in the shared appContext.selection before the host
        // listener receives the module id and the conversation id.
        appContext.selection.conversation = item;
        listener.openConversation(moduleId, item.id);
    }

    /**
     * Any failure, such as the fragment having no view yet, is logged instead of thrown.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Binds ForumConversation items to card rows. The second constructor argument goes to
     * ArrayAdapter, while itemResource is the layout inflated for each row.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int itemLayout;
        public List<ForumConversation> items;

        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> objects, int itemResource) {
            super(context, textViewResourceId, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            items = objects;
            itemLayout = itemResource;

            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            try {
                ViewHolder holder;
                // A new row is inflated and its holder stored as the tag; a recycled row reuses
                // the holder from its tag.
                if (view == null) {
                    view = inflater.inflate(itemLayout, null, false);
                    holder = new ViewHolder();
                    holder.authorView = view.findViewById(R.id.conversationauthor);
                    holder.timeView = view.findViewById(R.id.conversationtime);
                    holder.titleView = view.findViewById(R.id.conversationtitle);
                    holder.contentView = view.findViewById(R.id.shortcontent);
                    holder.avatarView = view.findViewById(R.id.usericon);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                ForumConversation item = items.get(position);

                String avatar = null;
                String username = null;
                // Author data is a map stored under item.userKey in item.properties. icon_url is
                // read as a String, and username is read as bytes and decoded with the platform
                // default charset.
                if (item.properties != null) {
                    if (item.properties.containsKey(item.userKey)) {
                        HashMap<String, Object> user = (HashMap<String, Object>) item.properties.get(item.userKey);
                        if (user.containsKey("icon_url")) {
                            avatar = (String) user.get("icon_url");
                        }
                        if (user.containsKey("username")) {
                            username = new String((byte[]) user.get("username"));
                        }
                    }
                }

                // A non-empty avatar URL is loaded through Fresco, reusing the row's old
                // controller. Otherwise a default avatar matching the theme is shown, so a
                // recycled row does not keep the previous user's image.
                if (avatar != null && avatar.length() > 0) {
                    Uri avatarUri = Uri.parse(avatar);
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(avatarUri);
                    builder.setOldController(holder.avatarView.getController());
                    DraweeController controller = builder.build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.settings.isDarkTheme()) {

                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // With no username in the properties, the raw userKey is shown as the author.
                if (username == null) {
                    username = item.userKey;
                }
                holder.authorView.setText(username);

                Date d = item.date;
                if (d != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only the time, older ones the date, both in
                    // the device's default time zone.
                    if (DateUtil.isSameDay(d, new Date()))
                        holder.timeView.setText(DateUtil.formatTime(appContext, d, TimeZone.getDefault()));
                    else
                        holder.timeView.setText(DateUtil.formatDate(appContext, d, TimeZone.getDefault()));
                } else {
                    // A missing date clears the text, so a recycled row does not keep the previous
                    // date.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.settings.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty or missing title hides the title view.
                if (item.title != null && item.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Binding errors are logged, and the row is returned as far as it was filled.
                Logger.logError(ex);
            }

            return view;
        }
    }
}
