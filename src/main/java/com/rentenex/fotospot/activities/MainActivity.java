/*
 * Hosts the app's main screen. On start it reads a saved access token; if none is saved, it opens
 * LoginActivity and closes. Otherwise it builds a MyInstagram client and a drawer holding two
 * lists. The first list swaps the content fragment. The second list toggles Blur, Vibration and
 * Zoom in both the shared Settings object and the "pref_name" preferences, or opens dialogs. The
 * fragment field holds the fragment last committed, and back presses and transformer updates are
 * passed on to it.
 */
package com.rentenex.fotospot.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentenex.fotospot.MainApplication;
import com.rentenex.fotospot.R;
import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.database.MyInstagram;
import com.rentenex.fotospot.dialogs.AboutDialog;
import com.rentenex.fotospot.dialogs.LogoutDialog;
import com.rentenex.fotospot.dialogs.TransDialog;
import com.rentenex.fotospot.fragments.BaseBackFragment;
import com.rentenex.fotospot.fragments.BaseFragment;
import com.rentenex.fotospot.login.LoginActivity;
import com.rentenex.fotospot.main_fragments.FeedFragment;
import com.rentenex.fotospot.main_fragments.PopularFragment;
import com.rentenex.fotospot.main_fragments.ProfileFragment;
import com.rentenex.fotospot.main_fragments.SearchFragment;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.jinstagram.auth.model.Token;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, DrawerLayout.DrawerListener {
	public static final String VIBRATION = "vibration";
	public static final String ZOOM = "zoom";
	public static final String TRANS = "trans";
	public static final String BLUR = "blur";
	private static final String MENU_ONE_TIME = "menu_one_time";
	private static final String ACCESS_TOKEN = "access_token";
	/**
	 * Labels and icons are paired by index, and the index is also the position
	 * selectNavigationItem switches on: 0 is refresh, 1 to 4 are content screens and 5 brings in
	 * the settings list.
	 */
	private String[] categoriesTextValues = {"Refresh", "Feed", "Profile", "Popular", "Search", "Settings"};
	private int[] categoriesImageValues = {R.drawable.ic_refresh, R.drawable.ic_feed, R.drawable.ic_profile, R.drawable.ic_hot, R.drawable.ic_search,
			R.drawable.ic_settings};
	/**
	 * Positions match selectSettingsItem; getView swaps the label and icon at 1 to 3 for on/off
	 * text built from settings, so only the other entries appear as written here.
	 */
	private String[] settingsTextValues = {"Scroll Effect", "Blur", "Vibration", "Zoom", "Send Feedback", "About", "Logout"};
	private int[] settingsImageValues = {R.drawable.ic_scroll_effect, R.drawable.ic_blur_off, R.drawable.ic_vibration_disabled, R.drawable.ic_zoom_out, R
			.drawable.ic_feedback, R.drawable.ic_about, R.drawable.ic_logout};
	private ListView navigationListView;
	private ListView settingsListView;
	private DrawerLayout mDrawerLayout;
	private NavigationViewAdapter navigationSettingsViewAdapter;
	private Fragment fragment;
	/**
	 * Position of the content screen now shown, which is 1 to 4 once onCreate has run; refresh
	 * rebuilds this screen, and tapping it again only closes the drawer.
	 */
	private int listPosition = 0;
	private SharedPreferences sharedPreferences;
	private MyInstagram instagram;
	private SharedPreferences.Editor editor;
	private Settings settings;


	public String getAccessToken() {
		// Gives an empty string when no token is saved, and onCreate treats that as logged out.
		return sharedPreferences.getString(ACCESS_TOKEN, "");
	}

	public MyInstagram getInstagramInstance() {
		return instagram;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_main);

		setupTransparentSystemBarsForLmp();

		sharedPreferences = getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		String accessTokenStr = getAccessToken();

		this.settings = ((MainApplication) getApplication()).getSettings();

		// Without a token the drawer and client are never built, so those fields stay null for
		// this instance; finish keeps it off the back stack.
		if (accessTokenStr.equals("")) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			editor = sharedPreferences.edit();
			instagram = new MyInstagram(new Token(accessTokenStr, null), this);

			mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);
			navigationListView = (ListView) findViewById(R.id.activity_main_navigation_list);
			settingsListView = (ListView) findViewById(R.id.activity_main_navigation_settings_list);
			mDrawerLayout.setDrawerListener(this);

			NavigationViewAdapter navigationViewAdapter = new NavigationViewAdapter(this, android.R.layout.simple_list_item_1, R.id
					.navigation_drawer_item_tv, categoriesTextValues, 0);
			// Shows the feed first and sets listPosition to 1; the checked row is set again below
			// once the adapter is attached.
			selectNavigationItem(1);
			navigationListView.setOnItemClickListener(this);
			navigationListView.setAdapter(navigationViewAdapter);
			navigationListView.setItemChecked(1, true);

			navigationSettingsViewAdapter = new NavigationViewAdapter(this, android.R.layout.simple_list_item_1,
					R.id.navigation_drawer_item_tv, settingsTextValues, 1);

			settingsListView.setOnItemClickListener(this);
			settingsListView.setAdapter(navigationSettingsViewAdapter);
			settingsListView.setItemChecked(0, true);

			// The drawer opens by itself only on the first signed-in launch; the flag is saved at
			// once so later launches skip it.
			boolean menuShown = sharedPreferences.getBoolean(MENU_ONE_TIME, false);
			if (!menuShown) {
				mDrawerLayout.openDrawer(Gravity.START);
				editor.putBoolean(MENU_ONE_TIME, true).apply();
			}
		}
	}

	/**
	 * This setups this activity up for translucent system bars (only applies to Lollipop or higher,
	 * otherwise will do nothing).
	 */
	@TargetApi(19)
	private void setupTransparentSystemBarsForLmp() {
		if (isLmpOrAbove()) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// Reads the flags back and ORs in HIDE_NAVIGATION, so the view ends with both layout
			// flags; the first call replaced any earlier flags.
			getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}

	/**
	 * @return True if the current Android version is Lollipop or above.
	 */
	public static boolean isLmpOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * update transform after any setting changes
	 */
	public void updateTransformer() {
		((BaseFragment) fragment).updateTransformer();
	}

	/**
	 * Select an item from navigation drawer menu
	 *
	 * @param position item position
	 */
	private void selectNavigationItem(int position) {
		switch (position) {
			case 0:
				// Refresh recreates the screen at listPosition without changing it, which also
				// moves the check mark back from the refresh row to that screen.
				replaceFragment(listPosition);
				break;
			case 1:
				listPosition = position;
				replaceFragment(position);
				break;
			case 2:
				listPosition = position;
				replaceFragment(position);
				break;
			case 3:
				listPosition = position;
				replaceFragment(position);
				break;
			case 4:
				listPosition = position;
				replaceFragment(position);
				break;
			case 5:
				// Switches the drawer to the settings list by shifting the two lists in opposite
				// directions and hiding the navigation list; the drawer stays open, and
				// onDrawerClosed undoes both shifts when it finds the list GONE.
				navigationListView.setItemChecked(listPosition, true);
				navigationListView.animate().translationXBy(-10000);
				settingsListView.animate().translationXBy(10000);
				navigationListView.setVisibility(View.GONE);
				break;
			default:
				// Any other position falls back to the feed but leaves listPosition as it was.
				replaceFragment(1);
				break;
		}
	}

	/**
	 * Replaces currently selected fragment with new fragment
	 *
	 * @param position position of item in navigation drawer menu
	 */
	private void replaceFragment(int position) {
		switch (position) {
			case 1:
				// A new instance is made on each call, so refreshing or returning to a screen
				// starts it fresh.
				fragment = new FeedFragment();
				break;
			case 2:
				fragment = new ProfileFragment();
				break;
			case 3:
				fragment = new PopularFragment();
				break;
			case 4:
				fragment = new SearchFragment();
				break;
			default:
				break;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
		navigationListView.setItemChecked(position, true);
		navigationListView.requestFocus();
		mDrawerLayout.closeDrawers();
	}

	/**
	 * Shows logout dialog
	 */
	private void logout() {
		mDrawerLayout.closeDrawers();
		LogoutDialog logoutDialog = new LogoutDialog();
		logoutDialog.show(getSupportFragmentManager(), "Logout");
	}

	@Override
	public void onBackPressed() {
		// Back first closes the drawer; only when it is closed does the current fragment handle
		// back, which needs it to be a BaseBackFragment.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
			mDrawerLayout.closeDrawers();
		else
			((BaseBackFragment) fragment).onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == navigationListView) {
			// Tapping the screen already shown only closes the drawer; refresh (0) and settings
			// (5) never equal listPosition, so they always act.
			if (position != listPosition)
				selectNavigationItem(position);
			else
				mDrawerLayout.closeDrawers();
		} else {
			selectSettingsItem(position);
		}
	}

	/**
	 * Perform action for selected item from settings list view
	 *
	 * @param position position of settings item
	 */
	private void selectSettingsItem(int position) {
		// A new editor local to this call, which shadows the editor field.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		switch (position) {
			case 0:
				TransDialog dialog = new TransDialog();
				dialog.show(getSupportFragmentManager(), "Trans");
				mDrawerLayout.closeDrawers();
				break;
			case 1:
				// The stored value and the setter both use the value read before either change, so
				// true becomes false in both. Notifying the adapter after the setter lets getView
				// show the new label.
				editor.putBoolean(BLUR, !settings.isBlur());
				settings.setBlur(!settings.isBlur());
				editor.apply();
				navigationSettingsViewAdapter.notifyDataSetChanged();
				mDrawerLayout.closeDrawers();
				break;
			case 2:
				editor.putBoolean(VIBRATION, !settings.isVibration());
				settings.setVibration(!settings.isVibration());
				editor.apply();
				navigationSettingsViewAdapter.notifyDataSetChanged();
				mDrawerLayout.closeDrawers();
				break;
			case 3:
				editor.putBoolean(ZOOM, !settings.isZoom());
				settings.setZoom(!settings.isZoom());
				editor.apply();
				navigationSettingsViewAdapter.notifyDataSetChanged();
				mDrawerLayout.closeDrawers();
				break;
			case 4:
				sendFeedback();
				mDrawerLayout.closeDrawers();
				break;
			case 5:
				AboutDialog aboutDialog = new AboutDialog();
				aboutDialog.show(getSupportFragmentManager(), "About");
				mDrawerLayout.closeDrawers();
				break;
			case 6:
				logout();
				break;
			default:
				break;
		}
	}

	/**
	 * Opens all email apps in device to send a feedback email
	 */
	private void sendFeedback() {
		String emailTo = "feedback@mail.example";
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", emailTo, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Send Feedback");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
	}


	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {

	}

	@Override
	public void onDrawerClosed(View drawerView) {
		// GONE marks that the settings list was brought in; restoring visibility and undoing the
		// 10000 shifts puts the navigation list back for the next opening.
		if (navigationListView.getVisibility() == View.GONE) {
			navigationListView.setVisibility(View.VISIBLE);
			navigationListView.animate().translationXBy(10000);
			settingsListView.animate().translationXBy(-10000);
		}
	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}


	/**
	 * Renders both drawer lists: type 0 shows the categories with their icons, and any other type
	 * shows the settings list with live on/off labels.
	 */
	class NavigationViewAdapter extends ArrayAdapter<String> {
		private int type;

		public NavigationViewAdapter(Context context, int resource, int textViewResourceId, String[] objects, int type) {
			super(context, resource, textViewResourceId, objects);
			this.type = type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on each call rather than reusing convertView.
			View v = inflater.inflate(R.layout.drawer_navigation_menu_item, parent, false);
			TextView text = (TextView) v.findViewById(R.id.navigation_drawer_item_tv);
			ImageView image = (ImageView) v.findViewById(R.id.navigation_drawer_item_iv);
			if (type == 0) {
				text.setText(categoriesTextValues[position]);
				image.setImageResource(categoriesImageValues[position]);
			} else {
				// Rows 1 to 3 read settings on each call, so a toggle followed by
				// notifyDataSetChanged flips, for example, "Disable Blur" to "Enable Blur" and
				// swaps the icon.
				if (position == 1)
					if (settings.isBlur()) {
						text.setText("Disable Blur");
						image.setImageResource(R.drawable.ic_blur_off);
					} else {
						text.setText("Enable Blur");
						image.setImageResource(R.drawable.ic_blur_on);
					}
				else if (position == 2)
					if (settings.isVibration()) {
						text.setText("Disable Vibration");
						image.setImageResource(R.drawable.ic_vibration_disabled);
					} else {
						text.setText("Enable Vibration");
						image.setImageResource(R.drawable.ic_vibration);
					}
				else if (position == 3)
					if (settings.isZoom()) {
						text.setText("Disable Zoom");
						image.setImageResource(R.drawable.ic_zoom_out);
					} else {
						text.setText("Enable Zoom");
						image.setImageResource(R.drawable.ic_zoom_in);
					}
				else {
					text.setText(settingsTextValues[position]);
					image.setImageResource(settingsImageValues[position]);
				}
			}
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row in both lists stays clickable.
			return true;
		}
	}


}
