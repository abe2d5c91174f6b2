/*
 * Shows popular media in a vertical pager and keeps topping it up with fresh popular results as
 * the user nears the end. The first load and each refill call the same popular-media request,
 * which takes no cursor. Every result passes through addAllWithNoRepetition, which keeps a set of
 * seen media ids, so an item already in the list is not added again. The first task creates the
 * list the adapter is built over, and each refill appends to that list before notifying the
 * adapter.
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
import com.rentenex.fotospot.fragments.BaseBackFragment;
import com.rentenex.fotospot.fragments.BaseFragment;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jinstagram.Instagram;
import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.exceptions.InstagramException;

public class PopularFragment extends BaseBackFragment implements ViewPager.OnPageChangeListener {
	private static final String TAG = "PopularFragment";
	/**
	 * Created by the first load and passed to the adapter; refills append to this same list. It
	 * stays null if the first request throws.
	 */
	private List<MediaFeedData> mediaFeedDataList;
	/**
	 * Latest popular response; each load overwrites it.
	 */
	private MediaFeed mediaFeed;
	private VerticalViewPager verticalViewPager;
	private VerticalPagerAdapter verticalPagerAdapter;
	private Settings settings;
	private RelativeLayout loadingContainer;
	private ProgressBar progressBar;
	private TextView loadingTv;
	private loadImages loadImagesInstance;
	private loadPopularNextPage loadPopularNextPageInstance;
	private Instagram instagram;
	/**
	 * Ids of every item ever added. It is never cleared, so repeats are skipped across all loads
	 * made by this fragment instance.
	 */
	private Set<String> mediaFeedDataHashSet = new HashSet<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		settings = ((MainApplication) getActivity().getApplication()).getSettings();
		View rootView = inflater.inflate(R.layout.fragment_popular, container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View view) {
		verticalViewPager = (VerticalViewPager) view.findViewById(R.id.fragment_popular_vertical_pager);
		loadingContainer = (RelativeLayout) view.findViewById(R.id.fragment_popular_loading_container_rl);
		progressBar = (ProgressBar) view.findViewById(R.id.fragment_popular_progress_bar);
		loadingTv = (TextView) view.findViewById(R.id.fragment_popular_loading_tv);
		loadingContainer.setVisibility(View.GONE);
		instagram = ((MainActivity) getActivity()).getInstagramInstance();
		// The first load starts as soon as the views are found; its onPreExecute shows the loading
		// panel.
		loadImagesInstance = (loadImages) new loadImages().execute();
		verticalViewPager.setOnPageChangeListener(this);
		progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);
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
		// Null before the view exists; the adapter is also null until the first load has finished.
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

	@Override
	public void onDestroy() {
		// Both tasks are cancelled with interruption; a cancelled task skips onPostExecute, so
		// neither touches views after destroy.
		if (loadImagesInstance != null) {
			loadImagesInstance.cancel(true);
		}
		if (loadPopularNextPageInstance != null) {
			loadPopularNextPageInstance.cancel(true);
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
		// Start loading more items a few pages before the end is reached
		if (position == verticalPagerAdapter.getCount() - 6) {
			loadPopularNextPageInstance = (loadPopularNextPage) new loadPopularNextPage().execute();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// Adds only media whose id has not been seen yet
	private void addAllWithNoRepetition(MediaFeed mediaFeedLocal) {
		// Set.add returns false for an id already present, so that item is dropped and response
		// order is kept; with seen {a,b}, a response [b,c,c] adds c once. Called on the background
		// thread by the first load and on the main thread by refills.
		for (int i = 0; i < mediaFeedLocal.getData().size(); i++) {
			if (mediaFeedDataHashSet.add(mediaFeedLocal.getData().get(i).getId())) {
				mediaFeedDataList.add(mediaFeedLocal.getData().get(i));
			}
		}
	}

	class loadImages extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			loadingContainer.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// If this throws, the list is never created, so onPostExecute sees null and shows
				// the error.
				mediaFeed = instagram.getPopularMedia();
				// A fresh list for the first load; 20 is only the starting capacity.
				mediaFeedDataList = new ArrayList<>(20);
				addAllWithNoRepetition(mediaFeed);
			} catch (InstagramException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Success is judged only by the list existing, so a response with no items still
			// builds an empty pager.
			if (mediaFeedDataList != null) {
				loadingContainer.setVisibility(View.GONE);
				verticalPagerAdapter = new VerticalPagerAdapter(getChildFragmentManager(), 0, mediaFeedDataList);
				verticalViewPager.setAdapter(verticalPagerAdapter);
				verticalViewPager.setOffscreenPageLimit(0);
				verticalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 0));
				Log.i(TAG, "Loaded first time!");
			} else {
				loadingContainer.setVisibility(View.VISIBLE);
				progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
				loadingTv.setText("Error check your internet connection!");
			}
		}
	}

	/**
	 * Requests popular media again rather than a next page; only ids not seen before extend the
	 * list.
	 */
	class loadPopularNextPage extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// On failure mediaFeed keeps the previous response, so onPostExecute passes it
				// again and the id set filters all of it out.
				mediaFeed = instagram.getPopularMedia();
			} catch (InstagramException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (mediaFeed != null) {
				addAllWithNoRepetition(mediaFeed);
				// The adapter already holds this list, so notifying it is enough to show the
				// appended pages.
				verticalPagerAdapter.notifyDataSetChanged();
				Log.i(TAG, "Pagination loaded !");
			}
		}
	}
}
