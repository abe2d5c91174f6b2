/*
 * Shows one media item full-screen. newInstance packs the item and a parent id into the arguments,
 * and onCreateView reads them back, finds the views, fills them and branches to an image or a
 * looping video. Images load with Picasso; when zoom is off, and always for video, a background
 * task fetches the still again to tint the backdrop from its vibrant palette colour. The touch,
 * long-press and click handlers share the isLoaded, isScaled and videoStarted flags, and a local
 * "page_scrolled" broadcast pauses a started video.
 */
package com.rentenex.fotospot.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.graphics.Palette;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.rentenex.fotospot.MainApplication;
import com.rentenex.fotospot.R;
import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.activities.WebViewInstagramActivty;
import com.rentenex.fotospot.constants.Settings;
import com.joanzapata.iconify.widget.IconTextView;
import com.ocpsoft.pretty.time.PrettyTime;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.jinstagram.Instagram;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.exceptions.InstagramException;

public class ImageFragment extends BaseFragment implements View.OnLongClickListener,
        View.OnTouchListener, View.OnClickListener {

    private ImageView mainImageIv, mainImageBlurredIv, soundIndicatorIv, initialCoverForVideoIv,
            videoPlayIndicatorIv, gradientTopIv;
    private CircularImageView imageUserCiv;
    private TextView usernameTv, imageCaptionTv;
    private RelativeLayout loadingRl, imageInfoRl, gradientRelativeLayout;
    /**
     * isScaled is true while the image is shown FIT_CENTER; isLoaded turns true only after the
     * Picasso success callback or after the video is prepared, and it gates both zooming and
     * playback.
     */
    private boolean isScaled = false, isLoaded = false;
    private VideoView myVideoView;
    private Instagram instagram;
    private MediaFeedData mediaFeedData;
    private IconTextView likesAndDateITv;
    private Settings settings;
    private PrettyTime prettyTime;
    private ProgressBar progressBar;
    /**
     * Counts taps inside a 250 ms window so onClick can detect a double tap.
     */
    private int doubleClickCount = 0;
    /**
     * videoStarted stays false until the first play, so that first tap also hides the cover image.
     */
    private boolean contentTypeVideo = false, videoStarted = false;
    private setColorPalette setColorPaletteInstance;
    private int parentId;
    /**
     * Because this field is static, it holds the value from the most recent newInstance call and
     * is shared by all instances.
     */
    private static boolean saveimage;
    /**
     * URL is the extra key for the post link sent to the web view activity, and PARENT_ID is the
     * argument key for the parent id.
     */
    private static final String URL = "url", PARENT_ID = "parent_id";


    public static ImageFragment newInstance(MediaFeedData mediaFeedData, int parentId) {

        ImageFragment imageFragment = new ImageFragment();
        // The bundle built here is read back with getUserAndImageData in onCreateView, so the two
        // calls must agree on the format.
        Bundle args = MainApplication.putUserAndImageData(mediaFeedData);
        args.putInt(PARENT_ID, parentId);
        imageFragment.setArguments(args);
        // This overload always resets the shared flag to false.
        saveimage = false;
        return imageFragment;
    }

    public static ImageFragment newInstance(MediaFeedData mediaFeedData,
                                            boolean isImage,
                                            int parentId) {

        ImageFragment imageFragment = new ImageFragment();
        Bundle args = MainApplication.putUserAndImageData(mediaFeedData);
        args.putInt(PARENT_ID, parentId);
        imageFragment.setArguments(args);
        saveimage = isImage;
        return imageFragment;
    }

    /**
     * When a navigation bar size is reported and the API level is at least KITKAT, the top
     * gradient is shown, the info panel is lifted by 48dp and the gradient grows to 148dp.
     * Otherwise the margin is 0 and the gradient is 100dp, so in the first case the gradient is
     * 100 + 48 and still covers the raised panel.
     */
    private void setupProperLayout() {

        int currentapiVersion = Build.VERSION.SDK_INT;
        ViewGroup.LayoutParams gradientLayoutParams = gradientRelativeLayout.getLayoutParams();

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) imageInfoRl.getLayoutParams();
        if (MainApplication.getNavigationBarSize(getActivity()) != null) {
            if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                gradientTopIv.setVisibility(View.VISIBLE);
                marginParams.setMargins(0, 0, 0, MainApplication.convertFromDptoPx(getActivity(), 48));
                gradientLayoutParams.height = MainApplication.convertFromDptoPx(getActivity(), 148);
            } else {
                gradientTopIv.setVisibility(View.GONE);
                marginParams.setMargins(0, 0, 0, MainApplication.convertFromDptoPx(getActivity(), 0));
                gradientLayoutParams.height = MainApplication.convertFromDptoPx(getActivity(), 100);
            }
        } else {
            gradientTopIv.setVisibility(View.GONE);
            marginParams.setMargins(0, 0, 0, MainApplication.convertFromDptoPx(getActivity(), 0));
            gradientLayoutParams.height = MainApplication.convertFromDptoPx(getActivity(), 100);
        }
        // Changed params only take effect once they are set back, and requestLayout then triggers
        // the re-measure.
        imageInfoRl.setLayoutParams(marginParams);
        imageInfoRl.requestLayout();
        gradientRelativeLayout.setLayoutParams(gradientLayoutParams);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a video that has started is paused, so an unprepared or unplayed video is left
            // alone; the receiver is registered in setValues and unregistered in onDestroy.
            if (myVideoView != null) {
                if (videoStarted) {
                    myVideoView.pause();
                    videoPlayIndicatorIv.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The casts require the host activity to be a MainActivity and the application to be a
        // MainApplication.
        settings = ((MainApplication) getActivity().getApplication()).getSettings();
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        instagram = ((MainActivity) getActivity()).getInstagramInstance();
        parentId = getArguments().getInt(PARENT_ID);
        prettyTime = new PrettyTime();
        mediaFeedData = MainApplication.getUserAndImageData(getArguments());
        initViews(view);
        // initViews must run before setValues because setValues uses every view field it assigns.
        setValues();
        return view;
    }

    private void initViews(View view) {

        gradientTopIv = (ImageView) view.findViewById(R.id.fragment_image_gradient_top_iv);
        gradientRelativeLayout = (RelativeLayout) view.findViewById(R.id.fragment_image_gradient_rl);
        loadingRl = (RelativeLayout) view.findViewById(R.id.fragment_image_load_progress_rl);
        mainImageIv = (ImageView) view.findViewById(R.id.fragment_image_main_image_iv);
        myVideoView = (VideoView) view.findViewById(R.id.fragment_image_main_image_vv);
        mainImageBlurredIv = (ImageView) view.findViewById(R.id.fragment_image_main_blur_image_iv);
        imageUserCiv = (CircularImageView) view.findViewById(R.id.fragment_image_profile_pic_civ);
        usernameTv = (TextView) view.findViewById(R.id.fragment_image_username_tv);
        imageCaptionTv = (TextView) view.findViewById(R.id.fragment_image_caption_tv);
        imageInfoRl = (RelativeLayout) view.findViewById(R.id.fragment_image_img_info_relative_layout);
        likesAndDateITv = (IconTextView) view.findViewById(R.id.fragment_image_counts_itv);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_image_load_progress_pb);
        soundIndicatorIv = (ImageView) view.findViewById(R.id.fragment_image_video_sound_iv);
        initialCoverForVideoIv = (ImageView) view.findViewById(R.id.fragment_image_video_cover_iv);
        videoPlayIndicatorIv = (ImageView) view.findViewById(R.id.fragment_image_video_play_iv);
    }

    private void setValues() {

        videoPlayIndicatorIv.setVisibility(View.GONE);
        loadingRl.setVisibility(View.VISIBLE);
        usernameTv.setText("@" + mediaFeedData.getUser().getUserName());
        imageCaptionTv.setText(mediaFeedData.getCaption().getText());
        imageCaptionTv.setMovementMethod(new ScrollingMovementMethod());
        // The icon reflects the app-wide static mute flag, so all pages show the same sound state.
        if (MainApplication.mute)
            soundIndicatorIv.setBackgroundResource(R.drawable.ic_volume_mute);
        else
            soundIndicatorIv.setBackgroundResource(R.drawable.ic_volume_up);
        if (mediaFeedData.isUserHasLiked()) {
            // The created time is a Unix time string in seconds, and multiplying by 1000 gives the
            // milliseconds Date expects: "1400000000" becomes 1400000000000 ms. Brace tokens are
            // icon markers that IconTextView renders, and a liked post colours its heart.
            likesAndDateITv.setText("{fa-clock-o} " + prettyTime.format(new Date(Long.parseLong(mediaFeedData.getCreatedTime()) * 1000))
                    + "  {fa-heart @color/heart_loved} " + mediaFeedData.getLikes().getCount());
        } else {
            likesAndDateITv.setText("{fa-clock-o} " + prettyTime.format(new Date(Long.parseLong(mediaFeedData.getCreatedTime()) * 1000))
                    + "  {fa-heart} " + mediaFeedData.getLikes().getCount());
        }
        progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);
        setupProperLayout();
        Picasso.with(getActivity())
                .load(mediaFeedData.getUser().getProfilePictureUrl())
                .tag(getActivity())
                .placeholder(R.drawable.bg_user_place_holder)
                .into(imageUserCiv);
        // A type containing "image" and a null type both take the image path; any other type is
        // treated as video.
        if (mediaFeedData.getType() != null) {
            if (mediaFeedData.getType().contains("image"))
                setupImage();
            else
                setupVideo();
        } else
            setupImage();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("page_scrolled"));
        addClickListeners();
    }

    /**
     * Blocks on the network, so it must run off the main thread, as it does from
     * setColorPalette.doInBackground. Any exception is logged and null is returned, and the
     * connection is disconnected in finally either way.
     */
    public Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(60 * 1000);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return myBitmap;
    }

    private void setupImage() {

        initialCoverForVideoIv.setVisibility(View.GONE);
        videoPlayIndicatorIv.setVisibility(View.GONE);
        soundIndicatorIv.setVisibility(View.GONE);
        myVideoView.setVisibility(View.GONE);
        mainImageIv.setVisibility(View.VISIBLE);
        Picasso.with(getActivity())
                .load(mediaFeedData.getImages().getStandardResolution().getImageUrl())
                .tag(getActivity())
                .into(mainImageIv, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadingRl.setVisibility(View.GONE);
                        isLoaded = true;
                    }

                    @Override
                    public void onError() {

                    }
                });
        // With zoom on, the image is centre-cropped and the backdrop is hidden; with zoom off, it
        // is fitted and the palette task colours the backdrop visible around it.
        if (settings.isZoom()) {
            mainImageIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            isScaled = false;
            mainImageBlurredIv.setVisibility(View.GONE);
        } else {
            setColorPaletteInstance = (setColorPalette) new setColorPalette().execute(mediaFeedData.getImages().getStandardResolution().getImageUrl());
            mainImageIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            isScaled = true;
            mainImageBlurredIv.setVisibility(View.VISIBLE);
        }
    }

    private void setupVideo() {

        // Video always gets the palette backdrop, and its cover is the still image from the same
        // URL.
        setColorPaletteInstance = (setColorPalette) new setColorPalette().execute(mediaFeedData.getImages().getStandardResolution().getImageUrl());
        Picasso.with(getActivity())
                .load(mediaFeedData.getImages().getStandardResolution().getImageUrl())
                .tag(getActivity())
                .into(initialCoverForVideoIv);
        initialCoverForVideoIv.setVisibility(View.VISIBLE);
        soundIndicatorIv.setVisibility(View.VISIBLE);
        mainImageIv.setVisibility(View.GONE);
        mainImageBlurredIv.setVisibility(View.VISIBLE);
        contentTypeVideo = true;

        try {
            // If the URI cannot be set, the video is never prepared, isLoaded stays false and taps
            // on it do nothing.
            myVideoView.setVideoURI(Uri.parse(mediaFeedData.getVideos().getStandardResolution().getUrl()));
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        myVideoView.requestFocus();
        // Preparation shows the play indicator, enables looping and marks the item loaded, which
        // unlocks playOrPauseVideo.
        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoPlayIndicatorIv.setVisibility(View.VISIBLE);
                mediaPlayer.setLooping(true); // loop the video playback
                loadingRl.setVisibility(View.GONE);
                isLoaded = true;
            }
        });
    }

    private void addClickListeners() {

        mainImageIv.setOnLongClickListener(this);
        mainImageIv.setOnTouchListener(this);
        mainImageIv.setOnClickListener(this);
        // Built-in haptics are turned off, so a long press vibrates only through the explicit
        // Vibrator call when settings allow it.
        mainImageIv.setHapticFeedbackEnabled(false);
        mainImageBlurredIv.setOnClickListener(this);
        imageUserCiv.setOnClickListener(this);
        myVideoView.setOnTouchListener(this);
        myVideoView.setOnClickListener(this);
        soundIndicatorIv.setOnClickListener(this);
    }

    @Override
    public boolean onLongClick(View view) {

        // Fits the image only when it is loaded, currently cropped and zoom is enabled; returning
        // true consumes the long click so onClick does not also fire.
        if (view == mainImageIv && isLoaded && !isScaled && settings.isZoom()) {
            mainImageIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            isScaled = true;
            imageInfoRl.setVisibility(View.GONE);
            if (settings.isVibration()) {
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(30);
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only the release toggles, so one tap plays or pauses once.
        if (view == myVideoView && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            playOrPauseVideo();
        }
        // Release or cancel restores the crop, so the fitted view lasts only while the finger
        // stays down after a long press. Returning false leaves click and long-click detection to
        // the view.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isScaled && settings.isZoom()) {
                imageInfoRl.setVisibility(View.VISIBLE);
                mainImageIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                isScaled = false;
            }
        }
        return false;
    }

    private void playOrPauseVideo() {

        // Handles three states: the first play reveals the video and hides the cover, a playing
        // video pauses, and a paused one resumes. Nothing happens before preparation.
        if (isLoaded && myVideoView != null) {
            if (!videoStarted) {
                myVideoView.setVisibility(View.VISIBLE);
                videoStarted = true;
                initialCoverForVideoIv.setVisibility(View.GONE);
                videoPlayIndicatorIv.setVisibility(View.GONE);
                myVideoView.start();
                myVideoView.setVisibility(View.VISIBLE);
            } else if (myVideoView.isPlaying()) {
                myVideoView.pause();
                videoPlayIndicatorIv.setVisibility(View.VISIBLE);
            } else {
                myVideoView.start();
                videoPlayIndicatorIv.setVisibility(View.GONE);
                initialCoverForVideoIv.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("Video", "onHiddenChanged: " + hidden);
    }

    @Override
    public void onClick(View view) {

        if (view == soundIndicatorIv) {
            if (MainApplication.mute) {
                soundIndicatorIv.setBackgroundResource(R.drawable.ic_volume_up);
                MainApplication.mute = false;
                ((MainApplication) getActivity().getApplication()).unmute();
            } else {
                soundIndicatorIv.setBackgroundResource(R.drawable.ic_volume_mute);
                MainApplication.mute = true;
                ((MainApplication) getActivity().getApplication()).mute();
            }
        } else if (view == imageUserCiv) {
            // The parent id travels with the broadcast so its receiver can tell which parent page
            // this fragment came from.
            Intent i = new Intent("back-to-profile");
            i.putExtra("parent_id", parentId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        } else {
            // The first tap schedules a reset after 250 ms, and a second tap before that opens the
            // post. For example, taps at 0 and 200 ms reach 2 and open the link, while taps at 0
            // and 300 ms see a reset at 250 and count 1 again.
            doubleClickCount++;
            final Handler handler = new Handler();
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    doubleClickCount = 0;
                }
            };
            if (doubleClickCount == 1) {
                handler.postDelayed(r, 250);
            } else if (doubleClickCount == 2) {
                doubleClickCount = 0;
                Intent likePhotoIntent = new Intent(getActivity(), WebViewInstagramActivty.class);
                likePhotoIntent.putExtra(URL, mediaFeedData.getLink());
                startActivity(likePhotoIntent);
            }
        }
    }

    @Override
    public void updateTransformer() {

    }

    /**
     * Sends a like from a background thread and, on failure, shows a toast only if the fragment is
     * still attached to an activity.
     */
    class likePhoto extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... photoIds) {

            boolean hasLiked;
            try {
                instagram.setUserLike(photoIds[0]);
                hasLiked = true;
            } catch (InstagramException e) {
                e.printStackTrace();
                hasLiked = false;
            }
            return hasLiked;
        }


        @Override
        protected void onPostExecute(Boolean hasLiked) {
            if (!hasLiked && getActivity() != null) {
                Toast.makeText(getActivity(), "Cannot like this photo at the moment(Instagram limitation!)",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads the still in doInBackground; onPostExecute runs on the main thread, where a null
     * bitmap or a missing vibrant swatch leaves the backdrop colour unchanged.
     */
    private class setColorPalette extends AsyncTask<String, Void, Bitmap> {
        protected Bitmap doInBackground(String... urls) {
            return getBitmapFromURL(urls[0]);
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                Palette palette = Palette.generate(result);
                Palette.Swatch vibrant =
                        palette.getVibrantSwatch();
                if (vibrant != null) {
                    mainImageBlurredIv.setBackgroundColor(vibrant.getRgb());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (myVideoView != null) {
            // Listeners are cleared before playback stops, and then the palette task is cancelled,
            // which stops its onPostExecute from touching views after destruction.
            myVideoView.setOnPreparedListener(null);
            myVideoView.setOnClickListener(null);
            myVideoView.setOnTouchListener(null);
            myVideoView.stopPlayback();
        }
        if (setColorPaletteInstance != null) {
            setColorPaletteInstance.cancel(true);
        }
        // Matches the registration in setValues, so no pause broadcasts reach a destroyed
        // fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (myVideoView != null) {
            // stopPlayback releases the media player, so the video does not keep playing while the
            // fragment is paused.
            myVideoView.stopPlayback();
        }
    }
}
