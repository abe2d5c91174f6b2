/*
 * Lets the user search Instagram for users or tags from a search bar, then pages through the
 * results in a vertical pager. A word starting with '#' runs searchByTag; anything else runs
 * searchByUser, with a leading '@' removed. Each task hides the search view in onPreExecute and
 * fetches on a background thread. In onPostExecute it either builds a VerticalPagerAdapter and
 * switches to STATE_FEED, or shows an error. Only tag results are paginated: onPageSelected starts
 * searchByTagNextPage near the end, which appends to tagMediaFeedList.
 */
package com.rentenex.fotospot.main_fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentenex.fotospot.MainApplication;
import com.rentenex.fotospot.R;
import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.adapters.VerticalPagerAdapter;
import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.fragments.BaseBackFragment;
import com.rentenex.fotospot.fragments.BaseFragment;
import com.rentenex.fotospot.views.SearchBar;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.entity.common.Pagination;
import org.jinstagram.entity.tags.TagMediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.entity.users.feed.UserFeed;
import org.jinstagram.entity.users.feed.UserFeedData;
import org.jinstagram.exceptions.InstagramException;

public class SearchFragment extends BaseBackFragment implements View.OnKeyListener,ViewPager.OnPageChangeListener {
    private static final int SEARCH_TAG = 0;
    private static final int SEARCH_USER = 1;
    private static final int STATE_SEARCH = 2;
    private static final int STATE_FEED = 3;
    private static final String TAG = "SearchFragment";
    private ProgressBar progressBar;
    private Instagram instagram;
    private EditText searchEt;
    private FrameLayout containerFl;
    private LinearLayout backgroundContainer;
    private VerticalViewPager verticalViewPager;
    private VerticalPagerAdapter verticalPagerAdapter;
    /**
     * User results of the last user search; they are fetched once, with no further pages.
     */
    private List<UserFeedData> userFeedDataList;
    private UserFeed usersFeed;
    private RelativeLayout progressContainerRl;
    private searchByUser searchByUserInstance;
    private searchByTag searchByTagInstance;
    private searchByTagNextPage searchByTagNextPageInstance;
    private TextView loadingTv;
    /**
     * Latest tag page; its pagination is the cursor used by searchByTagNextPage.
     */
    private TagMediaFeed tagMediaFeed;
    /**
     * List shown by the adapter for tag results; next pages are appended to it in place.
     */
    private List<MediaFeedData> tagMediaFeedList;
    private SearchBar searchBar;
    private Settings settings;
    /**
     * STATE_SEARCH while the search view is shown, STATE_FEED once results are on screen;
     * onBackPressed branches on it.
     */
    private int state;
    /**
     * SEARCH_TAG or SEARCH_USER, set when a search starts; only SEARCH_TAG allows next-page loads.
     */
    private int type;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = ((MainApplication)getActivity().getApplication()).getSettings();
        View view = inflater.inflate(R.layout.fragment_search,container,false);
        initViews(view);
        return view;
    }

    /**
     * Sets the search bar's top margin to 35dp converted to pixels, whatever getNavigationBarSize
     * returns.
     */
    private void setupProperLayout(){
        ViewGroup.MarginLayoutParams rlp =
                (ViewGroup.MarginLayoutParams)searchBar.getLayoutParams();
        if (MainApplication.getNavigationBarSize(getActivity()) != null){
            rlp.topMargin = MainApplication.convertFromDptoPx(getActivity(),35);
        }else {
            rlp.topMargin = MainApplication.convertFromDptoPx(getActivity(),35);
        }
        searchBar.requestLayout();
        searchBar.setLayoutParams(rlp);
    }

    private void initViews(View view) {
        backgroundContainer = (LinearLayout) view.findViewById(R.id.fragment_search_container_background_ll);
        searchBar = (SearchBar) view.findViewById(R.id.fragment_search_searchbar);
        containerFl = (FrameLayout) view.findViewById(R.id.fragment_search_container_fl);
        progressContainerRl = (RelativeLayout) view.findViewById(R.id.fragment_search_progress_rl);
        verticalViewPager = (VerticalViewPager) view.findViewById(R.id.fragment_search_vertical_pager);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_search_progress_bar);
        loadingTv  =(TextView) view.findViewById(R.id.fragment_search_loading_tv);
        instagram = ((MainActivity)getActivity()).getInstagramInstance();
        verticalViewPager.setOnPageChangeListener(this);
        searchEt = searchBar.getSearchBarTv();
        searchEt.setOnKeyListener(this);
        // Starting in STATE_SEARCH means a back press before any results appear leaves the
        // activity.
        state = STATE_SEARCH;
        progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);
        setupProperLayout();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // && binds tighter than ||, so the ACTION_DOWN check applies only to the Enter case. An
        // event whose keyCode equals either IME action constant also passes. Checking ACTION_DOWN
        // for Enter means the key-up event does not start a second search.
        if ((keyCode == EditorInfo.IME_ACTION_SEARCH ||
                keyCode == EditorInfo.IME_ACTION_DONE ||
                event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Shift+Enter is left unhandled, so the field receives it as a normal key.
            if (!event.isShiftPressed()) {
                search(searchEt.getText().toString());
                // Returning true consumes the key so the EditText does not process it as well.
                handled = true;
            }
        }
        return handled;
    }

    private void hideSearchView() {
        // Fades the search input out and the progress area in, and clears the typed word.
        containerFl.animate().alpha(0.0f);
        progressContainerRl.animate().alpha(1.0f);
        progressContainerRl.setVisibility(View.VISIBLE);
        searchEt.setText("");
        // Resets the spinner to its normal color, since a failed search tints it red.
        progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);
    }

    private void search(String searchWord){
        searchEt.setHint("Search");
        // An empty word starts no request; it shakes the bar and swaps the hint instead.
        if (searchWord.length() == 0){
            searchBarError(SearchBar.EMPTY_ERROR);
        }else {
            // For example, "#sunset" searches the tag "sunset", "@anna" searches the user "anna",
            // and "anna" also searches the user "anna".
            if (searchWord.charAt(0) == '#'){
                // type is set before the task runs, so the pagination check in onPageSelected
                // follows the latest search.
                type = SEARCH_TAG;
                searchByTagInstance = (searchByTag) new searchByTag().execute(searchWord.substring(1));
            }else if(searchWord.charAt(0) == '@'){
                type = SEARCH_USER;
                searchByUserInstance = (searchByUser) new searchByUser().execute(searchWord.substring(1));
            }else {
                type = SEARCH_USER;
                searchByUserInstance = (searchByUser) new searchByUser().execute(searchWord);
            }
        }
    }

    @Override
    public void updateTransformer() {
        if (verticalViewPager != null){
            verticalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 0));
            if (verticalPagerAdapter != null){
                // Passes the setting on to every page fragment the adapter returns, so open pages
                // pick up the new transition as well.
                for (int i = 0 ; i<verticalPagerAdapter.getCount();i++){
                    if (verticalPagerAdapter.getItem(i) != null){
                        ((BaseFragment)verticalPagerAdapter.getItem(i)).updateTransformer();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (searchByUserInstance != null){
            searchByUserInstance.cancel(true);
        }
        if (searchByTagInstance != null){
            searchByTagInstance.cancel(true);
        }
        if(searchByTagNextPageInstance != null){
            searchByTagNextPageInstance.cancel(true);
        }
        super.onDestroy();
    }

    private void searchBarError(int error){
        // The bar shakes for every error code.
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        searchBar.startAnimation(shake);
        // Only EMPTY_ERROR changes the hint. Any other code just shakes the bar.
        switch (error){
            case SearchBar.EMPTY_ERROR:
                searchEt.setHint("Please provide a search key!");
                break;
        }
    }

    private void showSearchViewWithOutBackground(){
        // Used after a failed search: the input fades back in while the background container is
        // hidden, so the progress area with the error stays on show.
        containerFl.animate().alpha(1.0f);
        backgroundContainer.setVisibility(View.GONE);
    }

    private void showSearchViewWithBackground(){
        // Used when going back from results: the input and its background return together.
        containerFl.animate().alpha(1.0f);
        backgroundContainer.setVisibility(View.VISIBLE);
    }

    private boolean checkInternetConnection(){
        // Returns true when the active network is connected or connecting; it is used only to pick
        // which error text to show.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Intent intent  = new Intent("page_scrolled");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // Requests more only at exactly the sixth page from the end and only for tag results. For
        // example, with 20 tag pages, selecting position 14 loads the next page.
        if (position == verticalPagerAdapter.getCount() - 6 && type == SEARCH_TAG){
            searchByTagNextPageInstance = (searchByTagNextPage) new searchByTagNextPage().execute();
            Log.i(TAG, "onPageSelected loading next tag page");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // From the search view, back leaves the activity. From results, back on the first page
        // returns to the search view, and on any other page it scrolls to the top.
        if (state == STATE_SEARCH){
            getActivity().finish();
        }else {
            if (verticalViewPager.getCurrentItem() == 0){
                showSearchViewWithBackground();
                verticalViewPager.setVisibility(View.GONE);
                state = STATE_SEARCH;
            }else {
                verticalViewPager.setCurrentItem(0, true);
            }
        }
    }

    /**
     * Loads the next tag page. It reports "Success", "Error" when there is no feed or no
     * pagination, or the exception's message.
     */
    class searchByTagNextPage extends AsyncTask<Void,Void,String>{
        @Override
        protected String doInBackground(Void... params) {
            try {
                if (tagMediaFeed != null){
                    Pagination pagination = tagMediaFeed.getPagination();
                    if (pagination != null){
                        // The new page replaces tagMediaFeed, so its pagination becomes the cursor
                        // for the next call.
                        tagMediaFeed = instagram.getTagMediaInfoNextPage(pagination);
                        return  "Success";
                    }else {
                        return "Error";
                    }
                }else return "Error";
            } catch (InstagramException e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }
        @Override
        protected void onPostExecute(String errorMessage) {
            if(errorMessage.equals("Success")){
                // Appends only the newly fetched page to the list the adapter already holds, then
                // refreshes the pager.
                tagMediaFeedList.addAll(tagMediaFeed.getData());
                verticalPagerAdapter.notifyDataSetChanged();
                Log.i(TAG, "Next page tag loaded");
            }else {
                Log.e(TAG,"Error loading tag pagination next page");
            }
        }
    }

    class searchByUser extends AsyncTask<String,Void,String>{
        @Override
        protected void onPreExecute() {
            hideSearchView();
            loadingTv.setText("Loading Users...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Both fields are written on the background thread and read only in onPostExecute,
                // after the task ends.
                usersFeed = instagram.searchUser(params[0]);
                userFeedDataList = usersFeed.getUserList();
                return "Success";
            } catch (InstagramException e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            if (errorMessage.equals("Success")){
                Log.i(TAG,"First page user loaded");

                progressContainerRl.setVisibility(View.GONE);
                // A new adapter is built for each search, so earlier results are dropped.
                verticalPagerAdapter = new VerticalPagerAdapter(getChildFragmentManager(),1,userFeedDataList);
                verticalViewPager.setAdapter(verticalPagerAdapter);
                verticalViewPager.setOffscreenPageLimit(0);
                verticalViewPager.setPageTransformer(true,MainApplication.getTrans(settings.getTransitionEffect(),0));
                state = STATE_FEED;
                verticalViewPager.setVisibility(View.VISIBLE);
            }else {
                showSearchViewWithOutBackground();
                progressContainerRl.setVisibility(View.VISIBLE);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                loadingTv.setVisibility(View.VISIBLE);
                // Keeps the text after the first colon. For example, "Error: User not found" gives
                // " User not found!". With no colon, indexOf returns -1, substring(0) keeps the
                // whole message.
                int errorCharPosition = errorMessage.indexOf(":");
                String errorStr = errorMessage.substring(errorCharPosition + 1);
                // The error text from Instagram is shown only while a network is available;
                // otherwise a connectivity hint replaces it.
                if (checkInternetConnection()) {
                    loadingTv.setText(errorStr + "!");
                }else {
                    loadingTv.setText("Please check your internet connection!");
                }
            }
        }
    }

    class searchByTag extends AsyncTask<String,Void,String>{
        @Override
        protected void onPreExecute() {
            hideSearchView();
            loadingTv.setText("Loading Tags...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The search word arrives without its leading '#', as stripped in search.
                tagMediaFeed = instagram.getRecentMediaTags(params[0]);
                tagMediaFeedList = tagMediaFeed.getData();
                return "Success";
            } catch (InstagramException e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            if (errorMessage.equals("Success")){
                Log.i(TAG,"First page tag loaded");
                progressContainerRl.setVisibility(View.GONE);
                // Built like the user adapter, but with mode 2 and the tag media list.
                verticalPagerAdapter = new VerticalPagerAdapter(getChildFragmentManager(),2,tagMediaFeedList);
                verticalViewPager.setAdapter(verticalPagerAdapter);
                verticalViewPager.setOffscreenPageLimit(0);
                verticalViewPager.setPageTransformer(true,MainApplication.getTrans(settings.getTransitionEffect(),0));
                state = STATE_FEED;
                verticalViewPager.setVisibility(View.VISIBLE);
            }else {
                showSearchViewWithOutBackground();
                progressContainerRl.setVisibility(View.VISIBLE);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                loadingTv.setVisibility(View.VISIBLE);
                // Same colon split as for user errors: the text after the first colon is shown, or
                // the whole message if there is no colon.
                int errorCharPosition = errorMessage.indexOf(":");
                String errorStr = errorMessage.substring(errorCharPosition + 1);
                if (checkInternetConnection()) {
                    loadingTv.setText(errorStr + "!");
                }else {
                    loadingTv.setText("Please check your internet connection!");
                }
            }
        }
    }
}
