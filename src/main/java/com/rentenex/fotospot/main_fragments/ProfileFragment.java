/*
 * Shows the signed-in user's recent Instagram media as horizontally swiped pages, loading the
 * first page off the main thread and adding further pages as the user nears the end. loadImages
 * fetches the user info and then that user's recent media feed, and builds the
 * HorizontalPagerAdapter over mediaFeedDataList only if that succeeds. onPageSelected later starts
 * loadImagesNextPage, which follows the feed's pagination and appends to the same list. A receiver
 * registered in onCreateView and removed in onDestroy listens for "back-to-profile" broadcasts and
 * jumps to page one when a broadcast carries this instance's random identifier.
 */
package com.rentenex.fotospot.main_fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.rentenex.fotospot.adapters.HorizontalPagerAdapter;
import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.fragments.BaseBackFragment;

import java.util.List;
import java.util.Random;

import org.jinstagram.Instagram;
import org.jinstagram.entity.common.Pagination;
import org.jinstagram.entity.users.basicinfo.UserInfo;
import org.jinstagram.entity.users.basicinfo.UserInfoData;
import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.exceptions.InstagramException;

public class ProfileFragment extends BaseBackFragment implements ViewPager.OnPageChangeListener{
    private static final String TAG = "ProfileFragment";
    private static final String PARENT_ID = "parent_id";
    private ViewPager horizontalViewPager;
    private HorizontalPagerAdapter horizontalPagerAdapter;
    private TextView loadingTv;
    private RelativeLayout loadingContainerRl;
    private ProgressBar progressBar;
    private Instagram instagram;
    private loadImages loadImagesInstance;
    private loadImagesNextPage loadImagesNextPageInstance;
    /**
     * Most recently fetched feed page; its pagination is the cursor for the next request, and it
     * becomes null once a page has no pagination.
     */
    private MediaFeed mediaFeed;
    private String userId;
    /**
     * List shown by the adapter; the first load sets it, and each next-page load appends to it in
     * place before notifying the adapter.
     */
    private List<MediaFeedData> mediaFeedDataList;
    private Settings settings;
    /**
     * Random tag for this instance, compared with the parent_id extra of incoming broadcasts and
     * also handed to the adapter.
     */
    private int identifier = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings =  ((MainApplication) getActivity().getApplication()).getSettings();
        View view = inflater.inflate(R.layout.fragment_profile,container,false);
        // Registered here and unregistered in onDestroy, so these two calls must stay paired in
        // these callbacks.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("back-to-profile"));
        // nextInt(10001) yields 0 to 10000 inclusive; a broadcast without the extra reads as 0, so
        // it matches only when this draw was 0.
        identifier = new Random().nextInt(10001);
        initViews(view);
        return view;
    }

    @Override
    public void updateTransformer() {
        if (horizontalViewPager != null){
            horizontalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 1));
        }
    }

    @Override
    public void onDestroy() {
        if (loadImagesInstance != null){
            loadImagesInstance.cancel(true);
        }
        if (loadImagesNextPageInstance != null){
            loadImagesNextPageInstance.cancel(true);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void initViews(View view) {
        loadingContainerRl = (RelativeLayout) view.findViewById(R.id.fragment_profile_loading_container_rl);
        horizontalViewPager = (ViewPager) view.findViewById(R.id.fragment_profile_vertical_pager);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_progress_bar);
        loadingTv = (TextView) view.findViewById(R.id.fragment_profile_loading_tv);
        instagram = ((MainActivity)getActivity()).getInstagramInstance();
        // The first load starts as soon as the views exist, but the adapter is set only in its
        // onPostExecute, so the pager stays empty until then.
        loadImagesInstance = (loadImages) new loadImages().execute();
        horizontalViewPager.addOnPageChangeListener(this);
        progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Intent intent  = new Intent("page_scrolled");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // Triggers only on exactly the sixth page from the end: with 20 pages loaded, selecting
        // position 14 fetches more. After pages are appended the count grows, so the next trigger
        // point moves further on.
        if (position == horizontalPagerAdapter.getCount() - 6){
            loadImagesNextPageInstance = (loadImagesNextPage) new loadImagesNextPage().execute();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // On the first page the back key leaves the activity; from any other page it scrolls back
        // to the first page instead.
        if (horizontalViewPager.getCurrentItem() == 0){
            getActivity().finish();
        }else {
            horizontalViewPager.setCurrentItem(0, true);
        }
    }


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int intentIdentifier = intent.getIntExtra(PARENT_ID, 0);
            // Only a broadcast addressed to this instance moves the pager, so other profile pagers
            // ignore it.
            if (intentIdentifier == identifier) {
            horizontalViewPager.setCurrentItem(1, true);
                Log.d("receiver", "Got message: " + intentIdentifier + "   " + identifier);
            }
        }
    };

    class loadImagesNextPage extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mediaFeed != null){
                    Pagination pagination = mediaFeed.getPagination();
                    if (pagination != null){
                        // Replacing mediaFeed with the new page makes that page's pagination the
                        // cursor for the following request.
                        mediaFeed = instagram.getRecentMediaNextPage(pagination);
                    }else {
                        // With no pagination the feed has ended: onPostExecute adds nothing, and
                        // later calls skip the request because mediaFeed is null.
                        mediaFeed =  null;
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
            if (mediaFeed != null){
                mediaFeedDataList.addAll(mediaFeed.getData());
                horizontalPagerAdapter.notifyDataSetChanged();
                Log.i(TAG,"ProfileFragment loaded Pagination!");
            }
        }

    }

    class loadImages extends AsyncTask<Void, Integer, Void>{
        @Override
        protected void onPreExecute() {
            loadingContainerRl.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserInfo userInfo;
            try {
            userInfo = instagram.getCurrentUserInfo();
            UserInfoData userData = userInfo.getData();
                userId  = userData.getId();
                mediaFeed = instagram.getRecentMediaFeed(userId);
                // If either call throws, mediaFeedDataList stays null, and onPostExecute takes
                // that as the failure signal.
                mediaFeedDataList = mediaFeed.getData();
            } catch (InstagramException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mediaFeedDataList != null){
                    loadingContainerRl.setVisibility(View.GONE);
                    horizontalPagerAdapter = new HorizontalPagerAdapter(getChildFragmentManager(),1,mediaFeedDataList,identifier);
                    horizontalViewPager.setAdapter(horizontalPagerAdapter);
                    // Keeps one page on each side of the current page alive.
                    horizontalViewPager.setOffscreenPageLimit(1);
                    horizontalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 1));
                Log.i(TAG,"Profile Fragment loaded first time!");
            }else {
                // On failure the loading container stays visible, with the spinner tinted red and
                // an error message shown.
                loadingContainerRl.setVisibility(View.VISIBLE);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                loadingTv.setText("Error check your internet connection!");
            }
        }
    }
}
