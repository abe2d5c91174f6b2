/*
 * Shows the signed-in user's feed in a vertical pager and loads further pages while the user
 * scrolls. initViews starts the first-page task, which stores the returned MediaFeed and uses that
 * feed's own item list as the adapter's data. When the selected page is six from the end, a
 * next-page task follows the stored feed's pagination cursor and appends the new items to that
 * same list. mediaFeed is shared by both tasks and holds the last page fetched. It becomes null
 * once a page has no pagination, and from then on nothing more is loaded.
 */
package com.rentenex.fotospot.main_fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentenex.fotospot.MainApplication;
import com.rentenex.fotospot.R;
import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.adapters.VerticalPagerAdapter;
import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.database.MyInstagram;
import com.rentenex.fotospot.fragments.BaseBackFragment;
import com.rentenex.fotospot.fragments.BaseFragment;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

import org.jinstagram.entity.common.Pagination;
import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.exceptions.InstagramException;

public class FeedFragment extends BaseBackFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "FeedFragment";
    /**
     * Taken directly from the first page's data, so the next-page task appends into the very list
     * the adapter reads; null until the first load succeeds.
     */
    private List<MediaFeedData> mediaFeedDataList;
    /**
     * Last page received; its pagination is the cursor for the next request. It stays null if the
     * first load throws, and becomes null after a page without pagination.
     */
    private MediaFeed mediaFeed;
    private VerticalViewPager verticalViewPager;
    private VerticalPagerAdapter verticalPagerAdapter;
    private Settings settings;
    private RelativeLayout loadingContainer;
    private ProgressBar progressBar;
    private TextView loadingTv;
    private loadImages loadImagesInstance;
    private loadImagesNextPage loadImagesNextPageInstance;
    private MyInstagram instagram;
    /**
     * Gains one true entry each time a next-page load is started.
     */
    private ArrayList<Boolean> imageMaskList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = ((MainApplication) getActivity().getApplication()).getSettings();
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View view) {
        verticalViewPager = (VerticalViewPager) view.findViewById(R.id.fragment_feed_vertical_pager);
        loadingContainer = (RelativeLayout) view.findViewById(R.id.fragment_feed_loading_container_rl);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_feed_progress_bar);
        loadingTv = (TextView) view.findViewById(R.id.fragment_feed_loading_tv);
        loadingContainer.setVisibility(View.GONE);
        instagram = ((MainActivity) getActivity()).getInstagramInstance();
        // The first-page load starts as soon as the views are found; its onPreExecute shows the
        // loading panel.
        loadImagesInstance = (loadImages) new loadImages().execute();
        verticalViewPager.setOnPageChangeListener(this);
        progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onDestroy() {
        // Both tasks are cancelled with interruption; a cancelled task skips onPostExecute, so
        // neither touches the views or the adapter afterwards.
        if (loadImagesInstance != null) {
            loadImagesInstance.cancel(true);
        }
        if (loadImagesNextPageInstance != null) {
            loadImagesNextPageInstance.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Intent intent = new Intent("page_scrolled");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // Start loading the next page a few items before the end is reached
        if (position == verticalPagerAdapter.getCount() - 6) {
            loadImagesNextPageInstance = (loadImagesNextPage) new loadImagesNextPage().execute();
            imageMaskList.add(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        // On the first page back closes the activity; elsewhere it animates to page 0, so a second
        // press closes.
        if (verticalViewPager.getCurrentItem() == 0) {
            getActivity().finish();
        } else {
            verticalViewPager.setCurrentItem(0, true);
        }
    }

    @Override
    public void updateTransformer() {
        // Null before the view exists; the adapter is also null until the first page has loaded.
        if (verticalViewPager != null) {
            verticalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 0));
            if (verticalPagerAdapter != null) {
                for (int i = 0; i < verticalPagerAdapter.getCount(); i++) {
                    if (verticalPagerAdapter.getItem(i) != null) {
                        ((BaseFragment) verticalPagerAdapter.getItem(i)).updateTransformer();
                    }
                }
            }
        }
    }

    /**
     * Fetches the page after mediaFeed in the background, then on the main thread appends its
     * items to the pager's list.
     */
    class loadImagesNextPage extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Once mediaFeed is null nothing is requested, and onPostExecute then adds nothing
                // either.
                if (mediaFeed != null) {
                    Pagination pagination = mediaFeed.getPagination();
                    if (pagination != null) {
                        // Replaces the shared cursor with the new page, so the next trigger
                        // continues from here.
                        mediaFeed = instagram.getRecentMediaNextPage(pagination);
                    } else {
                        // No pagination means there is no further page; because nothing else
                        // assigns mediaFeed after this, every later run adds nothing.
                        mediaFeed = null;
                    }
                }
            } catch (InstagramException e) {
                e.printStackTrace();
                // A failed page adds nothing: a cancelled task skips onPostExecute, and mediaFeed
                // keeps its cursor for the next try.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mediaFeed != null) {
                // Appends into the list the adapter already holds, then notifies it so the new
                // pages appear past the current end.
                mediaFeedDataList.addAll(mediaFeed.getData());
                verticalPagerAdapter.notifyDataSetChanged();
                Log.i(TAG, "Pagination loaded !");
            }
        }
    }

    /**
     * Loads the first page of the user's feed and sets up the pager over it.
     */
    class loadImages extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            loadingContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // On an exception mediaFeed keeps its previous value, null on a first run, which
                // onPostExecute reports as a connection error.
                mediaFeed = instagram.getUserFeeds();
            } catch (InstagramException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mediaFeed != null) {
                mediaFeedDataList = mediaFeed.getData();
                loadingContainer.setVisibility(View.GONE);
                verticalPagerAdapter = new VerticalPagerAdapter(getChildFragmentManager(), 0, mediaFeedDataList);
                verticalViewPager.setAdapter(verticalPagerAdapter);
                // Same pager settings as the other main tabs: start at 0 and take the transition
                // effect from the settings.
                verticalViewPager.setOffscreenPageLimit(0);
                verticalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 0));
                Log.i(TAG, "Loaded first time!");
            } else {
                // The panel stays up with a red spinner; nothing retries the load.
                loadingContainer.setVisibility(View.VISIBLE);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                loadingTv.setText("Error check your internet connection!");
            }
        }
    }

}
