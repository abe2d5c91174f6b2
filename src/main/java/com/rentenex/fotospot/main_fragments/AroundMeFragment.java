/*
 * Shows media posted near the device's last known GPS position in a vertical pager of full-screen
 * pages. Each time the view is built, onCreateView reads that position and starts a background
 * search. The search fills a list owned by the fragment. Back on the main thread, the task either
 * builds the pager adapter over that list or shows a red spinner with an error text. Selecting a
 * page sends a local "page_scrolled" broadcast. Back returns to the first page before it closes
 * the activity, and updateTransformer reapplies the chosen transition to the pager and to its
 * pages.
 */
package com.rentenex.fotospot.main_fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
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

import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.exceptions.InstagramException;

public class AroundMeFragment extends BaseBackFragment implements ViewPager.OnPageChangeListener {
	private static final String TAG = "AroundMeFrag";
	/**
	 * The search task fills this list and it is handed by reference to the pager adapter, so the
	 * adapter shows exactly what it holds; it is emptied before each new search.
	 */
	private List<MediaFeedData> mediaFeedDataList = new ArrayList<>();
	private MediaFeed mediaFeed;
	private boolean firstTimeLoading = false;
	private VerticalViewPager verticalViewPager;
	private VerticalPagerAdapter verticalPagerAdapter;
	private loadImages loadImagesInstance;
	private Location location;
	private LocationManager mLocationManager;
	private Settings settings;
	private RelativeLayout loadingContainer;
	private ProgressBar progressBar;
	private TextView loadingTv;
	private MyInstagram instagram;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		settings = ((MainApplication) getActivity().getApplication()).getSettings();
		View view = inflater.inflate(R.layout.fragment_around_me, container, false);
		initViews(view);
		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// getLastKnownLocation returns null when the GPS provider has no stored fix; the task then
		// returns "No location" without any request.
		location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// The handle is kept so onDestroy can cancel a search still running. A rebuilt view
		// searches again, so the earlier search and its results go first.
		if (loadImagesInstance != null)
			loadImagesInstance.cancel(true);
		mediaFeedDataList.clear();
		// The cast is needed because execute returns the AsyncTask type; the location becomes the
		// task's only parameter, read as params[0].
		loadImagesInstance = (loadImages) new loadImages().execute(location);
		return view;
	}

	private void initViews(View view) {
		verticalViewPager = (VerticalViewPager) view.findViewById(R.id.fragment_around_me_vertical_pager);
		loadingContainer = (RelativeLayout) view.findViewById(R.id.fragment_around_me_loading_container_rl);
		progressBar = (ProgressBar) view.findViewById(R.id.fragment_around_me_progress_bar);
		loadingTv = (TextView) view.findViewById(R.id.fragment_around_me_loading_tv);
		// Hidden until a search starts; onPreExecute shows it and a successful result hides it
		// again.
		loadingContainer.setVisibility(View.GONE);
		// Requires the host activity to be MainActivity, or this cast throws.
		instagram = ((MainActivity) getActivity()).getInstagramInstance();
		verticalViewPager.setOnPageChangeListener(this);
		// Tints the spinner with the app colour; a failed search later turns the same drawable
		// red.
		progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask never runs onPostExecute, so no view is touched once the fragment
		// is destroyed.
		if (loadImagesInstance != null) {
			loadImagesInstance.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Non-static inner task, so it reads and writes the fragment's fields directly from both
	 * threads.
	 */
	class loadImages extends AsyncTask<Location, Void, String> {

		@Override
		protected void onPreExecute() {
			loadingContainer.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Location... params) {
			// No last known location: nothing to search around
			if (params[0] == null) {
				return "No location";
			}
			String message;
			try {
				mediaFeed = instagram.searchMedia(params[0].getLatitude(), params[0].getLongitude());
				// Appends to the shared list, which onPostExecute reads after this method returns.
				mediaFeedDataList.addAll(mediaFeed.getData());
				message = "Success";
			} catch (InstagramException e) {
				e.printStackTrace();
				message = "Error";
			}
			return message;
		}

		@Override
		protected void onPostExecute(String value) {
			// The list size, not the status string, decides success: a search that returns
			// "Success" with zero items still falls to the else branch.
			if (mediaFeedDataList.size() != 0) {
				Log.i(TAG, "onPostExecute " + mediaFeedDataList.size());
				loadingContainer.setVisibility(View.GONE);
				// The adapter starts at index 0 and keeps the same list object the task filled.
				verticalPagerAdapter = new VerticalPagerAdapter(getChildFragmentManager(), 0, mediaFeedDataList);
				verticalViewPager.setAdapter(verticalPagerAdapter);
				verticalViewPager.setOffscreenPageLimit(0);
				verticalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 0));
				Log.i(TAG, "Loaded first time!");
			} else {
				loadingContainer.setVisibility(View.VISIBLE);
				progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
				// Both "No location" and an empty "Success" end up in the not-found branch.
				if (value.contains("Error")) {
					loadingTv.setText("Error check your internet connection!");
				} else {
					loadingTv.setText("Failed to find people around you!");
				}
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Goes through LocalBroadcastManager, so only receivers inside this app registered for
		// "page_scrolled" get it; the intent carries no page index.
		Intent intent = new Intent("page_scrolled");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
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
		// Null until onCreateView has run, so this check lets the call come at any time.
		if (verticalViewPager != null) {
			verticalViewPager.setPageTransformer(true, MainApplication.getTrans(settings.getTransitionEffect(), 0));
			if (verticalPagerAdapter != null) {
				// Walks every index the adapter reports; each non-null item is cast to
				// BaseFragment and told to refresh its own transformer.
				for (int i = 0; i < verticalPagerAdapter.getCount(); i++) {
					if (verticalPagerAdapter.getItem(i) != null) {
						((BaseFragment) verticalPagerAdapter.getItem(i)).updateTransformer();
					}
				}
			}
		}
	}
}
