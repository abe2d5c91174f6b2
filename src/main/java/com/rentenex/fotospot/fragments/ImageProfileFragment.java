/*
 * Shows one Instagram user's profile page: the name and picture carried in the fragment arguments,
 * a blurred or color-tinted background, and bio, website, counts and follow status fetched in the
 * background. newInstance packs the User, page type and a broadcast identifier into the arguments,
 * and onCreateView reads them, binds the views, paints what is already known and registers a local
 * receiver for that identifier. loadUserInfo fills in the rest when the page becomes visible,
 * sharing userInfo and followBtnStr with onSaveInstanceState, which saves them so
 * onViewStateRestored can repaint without a new request. The receiver and the saved LOAD_STATE end
 * the follow button's loading spinner as success or error.
 */
package com.rentenex.fotospot.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentenex.fotospot.MainApplication;
import com.rentenex.fotospot.R;
import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.activities.WebViewInstagramActivty;
import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.image_transformers.BlurTrans;
import com.rentenex.fotospot.views.ButtonLoad;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jinstagram.Instagram;
import org.jinstagram.entity.common.User;
import org.jinstagram.entity.users.basicinfo.UserInfo;

public class ImageProfileFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "ImageProfileFragment";

    /**
     * Keys into the argument bundle built by newInstance and read back in onCreateView and
     * setValues.
     */
    private static final String FRAGMENT_TYPE = "type";
    private static final String IDENTIFIER = "Identifier";

    private static final String USER_ID = "user_id";
    private static final String USER_USERNAME = "user_username";
    private static final String USER_FULLNAME = "user_fullname";
    private static final String USER_PROFILE_PIC_URL = "user_profile_pic";
    /**
     * Holds the same profile picture URL a second time; setValues reads it to draw the background.
     */
    private static final String BACKGROUND_IMG = "background_img";

    /**
     * Keys into the saved-state bundle, written in onSaveInstanceState and read in
     * onViewStateRestored.
     */
    private static final String FOLLOW_STRING = "follow_str";
    private static final String BIO = "bio";
    private static final String WEBSITE = "website";
    private static final String POSTS_COUNT = "post_count";
    private static final String FOLLOWERS_COUNT = "followers_count";
    private static final String FOLLOWING_COUNT = "following_count";
    private static final String USER_URL = "url";
    private static final String LOAD_STATE = "load_state";
    /**
     * setValues hides the follow button only for TYPE_USER_PROFILE; any other value shows it.
     */
    public static final int TYPE_USER_PROFILE = 0;
    public static final int TYPE_OTHER = 1;
    private ButtonLoad followBtn;
    private CircularImageView profileCiv;
    private TextView userNameTv;
    private ImageView fullImageIv;
    private TextView bioTv;
    private TextView webSiteTv;
    private TextView postsTv, followersTv, followingTv;
    /**
     * Null until the first successful fetch, and once set it is not fetched again, so later loads
     * refresh only the follow status.
     */
    private UserInfo userInfo;
    private User user;
    private Instagram instagram;
    private loadUserInfo loadUserInfoInstance;
    private setColorPalette setColorPaletteInstance;
    /**
     * followBtnStr first holds the raw outgoing status from the server and is then replaced by
     * "Following" or "Follow"; the loading-state string is "Success", "Error" or null.
     */
    private String followBtnStr, onViewRestoreLoadingStateStr;
    private Settings settings;

    public ImageProfileFragment() {
    }

    /**
     * The user must be non-null because its picture URL is read here. The identifier becomes the
     * action of the IntentFilter in setValues, so only broadcasts sent with that action reach this
     * page's receiver.
     */
    public static ImageProfileFragment newInstance(User user, int type, String identifier) {
        Bundle args = MainApplication.putUserData(user);
        args.putInt(FRAGMENT_TYPE, type);
        args.putString(IDENTIFIER, identifier);
        args.putString(BACKGROUND_IMG, user.getProfilePictureUrl());
        ImageProfileFragment imageProfileFragment = new ImageProfileFragment();
        imageProfileFragment.setArguments(args);
        return imageProfileFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before setValues, which needs it to choose between the blur and the palette
        // background.
        settings = ((MainApplication) getActivity().getApplication()).getSettings();
        View view = inflater.inflate(R.layout.fragment_image_profile, container, false);

        user = MainApplication.getUserData(getArguments());
        initView(view);
        setValues();
        // A page already visible before its views existed gets its first load here. A restored
        // view is handled by onViewStateRestored instead.
        if (getUserVisibleHint() && savedInstanceState == null)
            loadUserInfoInstance = (loadUserInfo) new loadUserInfo().execute();

        return view;
    }

    @Override
    public void updateTransformer() {

    }

    /**
     * Cancelling with true keeps onPostExecute from running after the page is gone, so the tasks
     * never touch views of a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (loadUserInfoInstance != null)
            loadUserInfoInstance.cancel(true);
        if (setColorPaletteInstance != null)
            setColorPaletteInstance.cancel(true);
        if (instagram != null)
            instagram = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void initView(View view) {
        followBtn = (ButtonLoad) view.findViewById(R.id.fragment_image_profile_follow_btn);
        profileCiv = (CircularImageView) view.findViewById(R.id.fragment_image_profile_profile_civ);
        userNameTv = (TextView) view.findViewById(R.id.fragment_image_profile_name_tv);
        fullImageIv = (ImageView) view.findViewById(R.id.fragment_image_profile_full_image_iv);
        postsTv = (TextView) view.findViewById(R.id.fragment_image_profile_posts_tv);
        followersTv = (TextView) view.findViewById(R.id.fragment_image_profile_followers_tv);
        followingTv = (TextView) view.findViewById(R.id.fragment_image_profile_following_tv);
        bioTv = (TextView) view.findViewById(R.id.fragment_image_profile_bio_tv);
        webSiteTv = (TextView) view.findViewById(R.id.fragment_image_profile_website_tv);
        // The host activity must be a MainActivity; if it returns no Instagram instance,
        // loadUserInfo reports "Error".
        instagram = ((MainActivity) getActivity()).getInstagramInstance();

        webSiteTv.setOnClickListener(this);
        followBtn.setOnClickListener(this);
    }


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            // Any message containing "Success" as a substring finishes the load; every other
            // message, including an empty one, shows the error state. The result is kept so it
            // survives a rebuild through LOAD_STATE.
            if (followBtn != null)
                if (message.contains("Success")) {
                    followBtn.loadFinish();

                    onViewRestoreLoadingStateStr = "Success";
                } else {
                    followBtn.loadError();
                    onViewRestoreLoadingStateStr = "Error";
                }
            Log.d("receiver", "Got message: " + message);
        }
    };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No user data is saved until userInfo has loaded. On restore, onViewStateRestored then finds
        // no FOLLOW_STRING and starts a fresh load.
        if (userInfo != null) {
            outState.putString(FOLLOW_STRING, followBtnStr);
            outState.putString(BIO, userInfo.getData().getBio());
            outState.putString(WEBSITE, userInfo.getData().getWebsite());
            outState.putInt(POSTS_COUNT, userInfo.getData().getCounts().getMedia());
            outState.putInt(FOLLOWERS_COUNT, userInfo.getData().getCounts().getFollowedBy());
            outState.putInt(FOLLOWING_COUNT, userInfo.getData().getCounts().getFollows());

        }
        // Saved even when userInfo is still null, so a broadcast that arrived before the data
        // keeps its result.
        outState.putString(LOAD_STATE, onViewRestoreLoadingStateStr);
        Log.i(TAG, "onSaveInstanceState ");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Loads the user data each time the page becomes visible. Before the views exist,
            // onCreateView starts the first load instead.
            if (getView() != null)
                loadUserInfoInstance = (loadUserInfo) new loadUserInfo().execute();

        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // The row's broadcast came before this page was rebuilt: end the loading as it did.
            onViewRestoreLoadingStateStr = savedInstanceState.getString(LOAD_STATE);
            // Comparing with the literal first also handles a null LOAD_STATE, which leaves the
            // button as it is.
            if ("Success".equals(onViewRestoreLoadingStateStr))
                followBtn.loadFinish();
            else if ("Error".equals(onViewRestoreLoadingStateStr))
                followBtn.loadError();

            String followStr = savedInstanceState.getString(FOLLOW_STRING);
            // null means no user data was saved, so it has to be loaded again
            if (followStr != null) {

                // Repeats the styling from onPostExecute; a saved "Following" gets the filled
                // white-text style, anything else the follow style.
                if (followStr.contains("Following")) {
                    followStr = "Following";
                    followBtn.setBackgroundResource(R.drawable.buttonshape);
                    followBtn.setTextColor(Color.WHITE);
                } else {
                    followStr = "Follow";
                    followBtn.setBackgroundResource(R.drawable.buttonshape_follow);
                    followBtn.setTextColor(getActivity().getResources().getColor(R.color.button_follow_color));
                }
                followBtn.setText(followStr);

                bioTv.setText(savedInstanceState.getString(BIO));
                webSiteTv.setText(savedInstanceState.getString(WEBSITE));
                // getInt returns 0 for a missing key, so a missing count shows as "0".
                postsTv.setText("" + savedInstanceState.getInt(POSTS_COUNT));
                followersTv.setText("" + savedInstanceState.getInt(FOLLOWERS_COUNT));
                followingTv.setText("" + savedInstanceState.getInt(FOLLOWING_COUNT));
            } else
            if (getUserVisibleHint()) // load now only if the fragment is already visible
                loadUserInfoInstance = (loadUserInfo) new loadUserInfo().execute();

        }
        Log.i(TAG, "onViewStateRestored ");
    }

    private void setValues() {

        Picasso.with(getActivity()).load(user.getProfilePictureUrl())
                .placeholder(R.drawable.bg_user_place_holder)
                .tag(this).into(profileCiv);

        // With blur on, Picasso loads the image through BlurTrans into fullImageIv; otherwise only
        // a background color taken from the image is applied, and the image itself is not set.
        if (settings.isBlur()){
                Picasso.with(getActivity()).load(getArguments().getString(BACKGROUND_IMG)).tag(this)
                        .transform(new BlurTrans(getActivity())).into(fullImageIv);
        } else {
            setColorPaletteInstance = (setColorPalette) new setColorPalette().execute(getArguments().getString(BACKGROUND_IMG));
        }

        userNameTv.setText(user.getFullName());


        int fragmentType = getArguments().getInt(FRAGMENT_TYPE);
        if (fragmentType == TYPE_USER_PROFILE) {// we have to hide when this is our user profile
            followBtn.setVisibility(View.GONE);
        }

        // Registered on every onCreateView call and removed in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(getArguments().getString(IDENTIFIER)));


    }

    /**
     * Blocks on the network, so it is only called from the doInBackground of the tasks below.
     * Returns null when the connection fails with an IOException or when BitmapFactory cannot
     * decode the stream.
     */
    public Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return myBitmap;
    }

    /**
     * The follow button opens WebViewInstagramActivty on the user's public page, passed under the
     * "url" key. The website text opens in a browser through ACTION_VIEW only when it is not
     * empty, so it must hold a URI that Uri.parse accepts.
     */
    @Override
    public void onClick(View v) {
        if (v == followBtn) {
            Intent likePhotoIntent = new Intent(getActivity(), WebViewInstagramActivty.class);
            likePhotoIntent.putExtra(USER_URL, "https://instagram.com/" + user.getUserName());
            startActivity(likePhotoIntent);

        } else if (v == webSiteTv && !webSiteTv.getText().equals("")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webSiteTv.getText().toString()));
            startActivity(browserIntent);
        }

    }

    /**
     * Returns "Success", "Private" or "Error", and onPostExecute chooses what to show by substring
     * match on that value.
     */
    class loadUserInfo extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {

                if (instagram != null && user != null) {
                    if (userInfo == null)
                        userInfo = instagram.getUserInfo(user.getId());
                    // Fetched on every load while userInfo is reused, so the follow status
                    // reflects the latest state each time the page is shown.
                    followBtnStr = instagram.getUserRelationship(user.getId()).getData().getOutgoingStatus();
                    return "Success";
                } else {
                    return "Error";
                }
            } catch (Exception e) {
                // An exception whose message contains "cannot view this resource" is reported as a
                // private account; any other exception prints its stack trace and becomes "Error".
                if (e != null && e.getMessage() != null && e.getMessage().contains("cannot view this resource")) {
                    return "Private";
                } else
                    e.printStackTrace();
            }
            return "Error";
        }

        @Override
        protected void onPostExecute(String message) {
            if (message.contains("Success")) {
                if (followBtnStr != null) {
                    // An outgoing status of "follows" becomes "Following" with a white label; any
                    // other status becomes "Follow" with the follow color.
                    if (followBtnStr.equals("follows")) {
                        followBtnStr = "Following";
                        followBtn.setBackgroundResource(R.drawable.buttonshape);
                        followBtn.setTextColor(Color.WHITE);
                    } else {
                        followBtnStr = "Follow";
                        followBtn.setBackgroundResource(R.drawable.buttonshape_follow);
                        followBtn.setTextColor(getActivity().getResources().getColor(R.color.button_follow_color));
                    }
                }
                followBtn.setText(followBtnStr);
                bioTv.setText(userInfo.getData().getBio());
                webSiteTv.setText(userInfo.getData().getWebsite());
                postsTv.setText("" + userInfo.getData().getCounts().getMedia());
                followersTv.setText("" + userInfo.getData().getCounts().getFollowedBy());
                followingTv.setText("" + userInfo.getData().getCounts().getFollows());
                Log.i(TAG, "User data loaded");
            } else {
                // On "Private" or "Error" the button shows "Follow" and its error state, and the
                // bio either says the user is private or is cleared.
                followBtn.setText("Follow");
                if (message.contains("Private")) {
                    bioTv.setText("User is private");
                } else
                    bioTv.setText("");
                followBtn.loadError();
            }
        }
    }

    /**
     * Downloads the bitmap for the first URL only and tints fullImageIv the same way as
     * setColorPalette.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            return getBitmapFromURL(urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Use the image's vibrant color as the background
            if (result != null) {
                Palette.Swatch vibrantSwatch;
                Palette palette = Palette.generate(result);
                vibrantSwatch = palette.getVibrantSwatch();
                if (vibrantSwatch != null)
                    fullImageIv.setBackgroundColor(vibrantSwatch.getRgb());

            }
        }
    }

    /**
     * Started from setValues when blur is off. Palette.generate runs in onPostExecute on the main
     * thread; a null bitmap or one with no vibrant swatch leaves the background unchanged.
     */
    private class setColorPalette extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            return getBitmapFromURL(urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Use the image's vibrant color as the background
            if (result != null) {
                Palette.Swatch vibrantSwatch;
                Palette palette = Palette.generate(result);
                vibrantSwatch = palette.getVibrantSwatch();

                if (vibrantSwatch != null)
                    fullImageIv.setBackgroundColor(vibrantSwatch.getRgb());

            }
        }
    }
}
