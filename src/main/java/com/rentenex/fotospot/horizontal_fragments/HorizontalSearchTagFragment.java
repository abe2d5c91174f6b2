/*
 * Shows the recent media of the user behind a tagged item as horizontal pages, fetched from
 * Instagram as the pager is swiped. onCreateView gets settings and the Instagram client from the
 * host, registers a "back-to-profile" receiver and builds a TYPE_TAG pager in init. onPageSelected
 * starts loadImages on the first move past page 0 and loadImagesNextPage when the selection lands
 * six pages before the end of mediaFeedsList. Both tasks share mediaFeed, whose pagination is the
 * cursor for each next request, and both append to mediaFeedsList and notify the adapter on the
 * main thread. onDestroy cancels the tasks and unregisters the receiver.
 */
package com.rentenex.fotospot.horizontal_fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentenex.fotospot.MainApplication;
import com.rentenex.fotospot.R;
import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.adapters.HorizontalPagerAdapter;
import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jinstagram.Instagram;
import org.jinstagram.entity.common.Pagination;
import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.exceptions.InstagramException;

public class HorizontalSearchTagFragment extends BaseFragment {

    private static final String TAG = "HorizontalSearchTagFrag";

    private static final String PARENT_ID = "parent_id";

    private ViewPager horizontalViewPager;
    private HorizontalPagerAdapter horizontalPagerAdapter;

    /**
     * Random tag chosen in onCreateView; the receiver reacts only to a "parent_id" extra equal to
     * it.
     */
    private int identifier = 0;
    /**
     * Set on the first selection past page 0, so the first load starts once. A failed load clears
     * it, and the next selection past page 0 tries again.
     */
    private boolean loadedFirstTime = false;
    /**
     * References for onDestroy to cancel; each start replaces the previous one.
     */
    private loadImages loadImagesInstance;
    private loadImagesNextPage loadImagesNextPageInstance;

    private Instagram instagram;
    /**
     * Current page, replaced by each page load on a worker thread; null stops all later page
     * loads.
     */
    private MediaFeed mediaFeed;

    private Settings settings;

    /**
     * The list handed to the adapter in init; both tasks append to it and then notify the adapter.
     */
    private List<MediaFeedData> mediaFeedsList = new ArrayList<>();

    public HorizontalSearchTagFragment() {
    }

    /**
     * Unlike the feed fragment, no position is stored in the arguments.
     */
    public static HorizontalSearchTagFragment newInstance(MediaFeedData mediaFeedData) {
        HorizontalSearchTagFragment fragment = new HorizontalSearchTagFragment();
        Bundle args = MainApplication.putUserAndImageData(mediaFeedData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void updateTransformer() {
        // Null before init, so an early call does nothing.
        if (horizontalViewPager != null) {
            horizontalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 1));
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so no append reaches the adapter after destroy.
        if (loadImagesInstance != null)
            loadImagesInstance.cancel(true);
        if (loadImagesNextPageInstance != null)
            loadImagesNextPageInstance.cancel(true);

        // The adapter is only set in init, which onCreateView runs right after registering, so a
        // non-null adapter means the receiver was registered.
        if (horizontalPagerAdapter != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the application object to be MainApplication, or the cast throws.
        settings = ((MainApplication) getActivity().getApplication()).getSettings();

        View view = inflater.inflate(R.layout.fragment_horizontal_search_tag, container, false);

        // Requires the host activity to be MainActivity.
        instagram = ((MainActivity) getActivity()).getInstagramInstance();
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "back-to-profile".
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("back-to-profile"));

        // Must come before init, which hands it to the adapter; the value lies in 0 to 10000
        // inclusive.
        identifier = new Random().nextInt(10001);
        init(view);
        return view;
    }


    private void init(View view) {
        horizontalViewPager = (ViewPager) view.findViewById(R.id.fragment_horizontal_search_tag_pager);
        // The fixed 100 takes the place of the vertical position the feed fragment passes.
        horizontalPagerAdapter = new HorizontalPagerAdapter(getChildFragmentManager(),
                HorizontalPagerAdapter.TYPE_TAG, MainApplication.getUserAndImageData(getArguments()),
                mediaFeedsList, 100, identifier);

        horizontalViewPager.setAdapter(horizontalPagerAdapter);
        horizontalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 1));
        // One built page is kept on each side of the current page.
        horizontalViewPager.setOffscreenPageLimit(1);

        horizontalViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Goes out on every selection, load or not.
                Intent intent = new Intent("page_scrolled");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                // Page 0 shows without the feed, so the first request waits for the user to swipe
                // past it, and is skipped if the list already has items.
                if (position > 0 && !loadedFirstTime) {
                    loadedFirstTime = true;
                    if (mediaFeedsList.size() == 0)
                        loadImagesInstance = (loadImages) new loadImages().execute();
                }

                // Triggers only on an exact match, six pages before the end: with 26 items, page
                // 20 starts a load, while skipping from 19 to 21 does not. position > 1 rules out
                // lists of 7 or fewer items.
                if (position > 1 && position == mediaFeedsList.size() - 6) {
                    loadImagesNextPageInstance = (loadImagesNextPage) new loadImagesNextPage().execute();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Fetches the recent media of the user in the arguments, then appends it and broadcasts the
     * first load.
     */
    class loadImages extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String message;
            try {
                MediaFeedData userAndImageData = MainApplication.getUserAndImageData(getArguments());

                // Stores the first page in mediaFeed for loadImagesNextPage to continue from.
                mediaFeed = instagram.getRecentMediaFeed(userAndImageData.getUser().getId());
                message = "Success";
            } catch (InstagramException e) {
                e.printStackTrace();
                message = "Error";
            }

            return message;

        }

        @Override
        protected void onPostExecute(String message) {
            // On "Error" there is no notify and no broadcast, and the next swipe tries again.
            if (message.contains("Success")) {
                // On the main thread; reaching here means doInBackground set mediaFeed.
                mediaFeedsList.addAll(mediaFeed.getData());
                horizontalPagerAdapter.notifyDataSetChanged();

                sendBroadcast(message);
            } else
                loadedFirstTime = false;
        }

        private void sendBroadcast(String message) {
            // The action string is the item's created time, so only receivers registered for that
            // value are told.
            Intent intent = new Intent(MainApplication.getUserAndImageData(getArguments()).getCreatedTime());
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            Log.i(TAG, "Loaded first time!");
        }
    }


    /**
     * Replaces mediaFeed with its next page and appends that page.
     */
    class loadImagesNextPage extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                if (mediaFeed != null) {
                    Pagination pagination = mediaFeed.getPagination();
                    // Without pagination there is no next page: mediaFeed goes to null,
                    // onPostExecute adds nothing and later runs make no request.
                    if (pagination != null) {
                        mediaFeed = instagram.getRecentMediaNextPage(pagination);
                    } else
                        mediaFeed = null;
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
            // Null means the end of the feed was reached, and nothing is appended.
            if (mediaFeed != null) {
                mediaFeedsList.addAll(mediaFeed.getData());
                horizontalPagerAdapter.notifyDataSetChanged();

                Log.i(TAG, "Pagination loaded!");
            }
        }
    }






    // Handling the received Intents for the "back-to-profile" event
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            int intentIdentifier = intent.getIntExtra(PARENT_ID, 0);
            // Only the instance with this identifier reacts; a missing extra reads as 0.
            if (intentIdentifier == identifier) {
                // Scrolls back to page 1 with animation.
                horizontalViewPager.setCurrentItem(1, true);

                Log.d("receiver", "Got message: " + intentIdentifier + "   " + identifier);
            }
        }
    };
}
