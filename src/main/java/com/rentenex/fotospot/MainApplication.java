/*
 * Sets up the application process and provides shared static helpers for screen geometry, page
 * transitions and passing feed data between screens. onCreate stores the instance for getInstance,
 * installs the icon font module and LeakCanary, opens the private preferences, unmutes the music
 * stream and builds the Settings object, in that order. getNavigationBarSize compares the size the
 * app can use with the real display size. The put and get methods convert jinstagram media and
 * user objects to Bundles and back, using one set of string keys. clearApplicationData needs
 * onCreate to have run first, because it uses the preferences opened there.
 */
package com.rentenex.fotospot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.activeandroid.app.Application;
import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.pager_transformers.AccordingTrans;
import com.rentenex.fotospot.pager_transformers.BackgroundToForegroundTrans;
import com.rentenex.fotospot.pager_transformers.CubeInTrans;
import com.rentenex.fotospot.pager_transformers.DefaultTrans;
import com.rentenex.fotospot.pager_transformers.DepthPageTrans;
import com.rentenex.fotospot.pager_transformers.FlipTrans;
import com.rentenex.fotospot.pager_transformers.ForegroundToBackgroundTrans;
import com.rentenex.fotospot.pager_transformers.ParallaxPagerTrans;
import com.rentenex.fotospot.pager_transformers.RotateDownTrans;
import com.rentenex.fotospot.pager_transformers.ScaleInOutTrans;
import com.rentenex.fotospot.pager_transformers.StackTrans;
import com.rentenex.fotospot.pager_transformers.TabletTrans;
import com.rentenex.fotospot.pager_transformers.ZoomInTrans;
import com.rentenex.fotospot.pager_transformers.ZoomOutPageTrans;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jinstagram.entity.common.Caption;
import org.jinstagram.entity.common.ImageData;
import org.jinstagram.entity.common.Images;
import org.jinstagram.entity.common.Likes;
import org.jinstagram.entity.common.User;
import org.jinstagram.entity.common.VideoData;
import org.jinstagram.entity.common.Videos;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.entity.users.feed.UserFeedData;

public class MainApplication extends Application {

    /**
     * Named labels for positions 3, 12 and 13 in the getTrans switch; the other positions are
     * plain literals.
     */
    private static final short CUBE_IN_TRANSFORMER = 3;
    private static final short ZOOM_IN_TRANSFORMER = 12;
    private static final short ZOOM_OUT_PAGE_TRANSFORMER = 13;
    private static MainApplication instance;
    /**
     * Shared flag that mute and unmute update together with the music stream. It starts true, but
     * the unmute call in onCreate sets it to false.
     */
    public static boolean mute = true;
    public final static boolean enableLeakCanary = true;
    private RefWatcher refWatcher;

    private Settings settings;

    /**
     * Bundle keys shared by the put and get methods below; each pair must use the same constant,
     * or the reader finds null.
     */
    private final static String POSITION = "pos";
    private final static String USER_ID = "user_id";
    private final static String USER_PROFILE_PIC_URL = "user_profile_pic";
    private final static String USER_BIO = "user_bio";
    private final static String USER_WEBSITE = "user_website";
    private final static String USER_USERNAME = "user_username";
    private final static String USER_FULLNAME = "user_fullname";
    private final static String IMG_ID = "img_id";
    private final static String IMG_LINK = "img_link";
    private final static String IMG_CAPTION = "img_caption";
    private final static String IMG_LIKES = "img_likes";
    private final static String IMG_URL = "img_url";
    private final static String IMG_CREATE_TIME = "img_create_time";
    private final static String IMG_USER_HAS_LIKED = "img_user_has_liked";
    private final static String IMG_TYPE = "img_type";
    private final static String VID_URL = "vid_url";

    private static final String TAG = "HorizontalFeedFragment";

    public static MainApplication getInstance() {
        return instance;
    }

    private SharedPreferences sharedPreferences;

    public MainApplication() {

    }

    /**
     * The preference clear uses commit, so it finishes before the files are deleted. Then every
     * entry in the parent of the cache directory is removed except "lib". For example, with the
     * entries cache, files, shared_prefs and lib, the first three are deleted.
     */
    public void clearApplicationData() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String child : children) {
                if (!child.equals("lib")) {
                    deleteDir(new File(appDir, child));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + child + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Deletes depth first, because File.delete removes a directory only once it is empty. A plain
     * file skips the loop and is deleted at once. The first child that fails stops the walk and
     * returns false, so later siblings and the directory itself stay.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * The application context must be a MainApplication, or the cast throws ClassCastException.
     * The watcher is null until onCreate has run.
     */
    public static RefWatcher getRefWatcher(Context context) {
        MainApplication application = (MainApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Display.getSize reports the area the app can use, which leaves out system decorations such
     * as a navigation bar; getNavigationBarSize compares this with getRealScreenSize.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Returns the full physical display size, including system decorations.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        // Below API 14 neither branch runs, so the point stays at 0,0. On those devices
        // getNavigationBarSize then finds no difference and returns null.
        if (Build.VERSION.SDK_INT >= 17) {
            //new pleasant way to get real metrics
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= 14) {
            //reflection for this weird in-between time

            try {
                // On API 14 to 16 the raw sizes are read through reflection, by looking up
                // getRawWidth and getRawHeight on Display by name.
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.x = (Integer) mGetRawW.invoke(display);
                size.y = (Integer) mGetRawH.invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                // size is left as it is when the raw size can't be read
            }
        }
        return size;
    }

    /**
     * Returns the size of the navigation bar, or null when there is none.
     */
    public static Point getNavigationBarSize(Context context) {
        // Width is checked before height, so a bar on the side wins. In landscape, a usable size
        // of 1794x1080 and a real size of 1920x1080 give (126, 1080). In portrait, 1080x1794
        // against 1080x1920 gives (1080, 126).
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the side
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return null;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A int value to represent px equivalent to dp depending on device density
     */
    public static int convertFromDptoPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // applyDimension scales by the display density, and the int cast truncates. At density
        // 2.625, 16 dp gives 42.0 and becomes 42, while 10 dp gives 26.25 and becomes 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything later in onCreate, or any caller after it, can reach the
        // application through getInstance.
        instance = this;
        Iconify
                .with(new FontAwesomeModule());
        refWatcher = LeakCanary.install(this);
        sharedPreferences = getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        // Puts the music stream and the static flag into the unmuted state at every process start.
        unmute();
        initSettings();
    }

    private void initSettings() {
        settings = new Settings(getApplicationContext());
    }

    /**
     * Returns the instance built in onCreate. If initSettings has not run, each call builds a new
     * Settings that is not stored.
     */
    public Settings getSettings() {
        if (settings != null) {
            return settings;
        } else {
            return new Settings(getApplicationContext());
        }
    }

    /**
     * @param pos grid or spinner adapter position
     * @return corresponding Transition ViewPager Transformer
     */
    public static ViewPager.PageTransformer getTrans(int pos, int orientation) {
        // Positions 0 to 13 each pick one transformer, and any other value falls back to
        // DefaultTrans, the same as position 2. Position 4 also passes 1 to DepthPageTrans, and
        // position 13 ignores orientation. For example, pos 12 with a given orientation returns a
        // new ZoomInTrans for that orientation.
        ViewPager.PageTransformer transformer = null;
        switch (pos) {
            case 0:
                transformer = new AccordingTrans(orientation);
                break;
            case 1:
                transformer = new BackgroundToForegroundTrans(orientation);
                break;
            case 2:
                transformer = new DefaultTrans(orientation);
                break;
            case CUBE_IN_TRANSFORMER:
                transformer = new CubeInTrans(orientation);
                break;
            case 4:
                transformer = new DepthPageTrans(1, orientation);
                break;
            case 5:
                transformer = new FlipTrans(orientation);
                break;
            case 6:
                transformer = new ForegroundToBackgroundTrans(orientation);
                break;
            case 7:
                transformer = new ParallaxPagerTrans(orientation);
                break;
            case 8:
                transformer = new RotateDownTrans(orientation);
                break;
            case 9:
                transformer = new ScaleInOutTrans(orientation);
                break;
            case 10:
                transformer = new StackTrans(orientation);
                break;
            case 11:
                transformer = new TabletTrans(orientation);
                break;
            case ZOOM_IN_TRANSFORMER:
                transformer = new ZoomInTrans(orientation);
                break;
            case ZOOM_OUT_PAGE_TRANSFORMER:
                transformer = new ZoomOutPageTrans();
                break;
            default:
                transformer = new DefaultTrans(orientation);
                break;
        }
        return transformer;
    }

    /**
     * getUser, getImages().getStandardResolution() and getLikes() must be non-null, since each is
     * dereferenced. A null caption is stored as an empty string. The like count is stored as a
     * string, so 42 becomes "42".
     */
    public static Bundle putUserAndImageData(MediaFeedData mediaFeedData) {
        Bundle bundle = new Bundle();
        bundle.putString(USER_BIO, mediaFeedData.getUser().getBio());
        bundle.putString(USER_FULLNAME, mediaFeedData.getUser().getFullName());
        bundle.putString(USER_ID, mediaFeedData.getUser().getId());
        bundle.putString(USER_PROFILE_PIC_URL, mediaFeedData.getUser().getProfilePictureUrl());
        bundle.putString(USER_USERNAME, mediaFeedData.getUser().getUserName());
        bundle.putString(USER_WEBSITE, mediaFeedData.getUser().getWebsiteUrl());
        bundle.putString(IMG_ID, mediaFeedData.getId());
        bundle.putString(IMG_CREATE_TIME, mediaFeedData.getCreatedTime());
        if (mediaFeedData.getCaption() == null) {
            bundle.putString(IMG_CAPTION, "");
        } else {
            bundle.putString(IMG_CAPTION, mediaFeedData.getCaption().getText());
        }
        bundle.putString(IMG_URL, mediaFeedData.getImages().getStandardResolution().getImageUrl());
        bundle.putString(IMG_LIKES, "" + mediaFeedData.getLikes().getCount());
        bundle.putString(IMG_LINK, mediaFeedData.getLink());
        bundle.putBoolean(IMG_USER_HAS_LIKED, mediaFeedData.isUserHasLiked());
        // With a null type, neither IMG_TYPE nor VID_URL is written. The video URL is added only
        // when the type text contains "video", and then getVideos().getStandardResolution() must
        // be non-null.
        if (mediaFeedData.getType() != null) {
            bundle.putString(IMG_TYPE, mediaFeedData.getType());
            if (mediaFeedData.getType().contains("video")) {
                bundle.putString(VID_URL, mediaFeedData.getVideos().getStandardResolution().getUrl());
            }
        }
        return bundle;
    }

    /**
     * Rebuilds the object written by putUserAndImageData. The website key is read here, but only
     * the standard resolution image is restored. A missing string key gives null, and a missing
     * liked flag gives false.
     */
    public static MediaFeedData getUserAndImageData(Bundle bundle) {
        MediaFeedData mediaFeedData = new MediaFeedData();
        mediaFeedData.setUser(new User());
        mediaFeedData.getUser().setBio(bundle.getString(USER_BIO));
        mediaFeedData.getUser().setFullName(bundle.getString(USER_FULLNAME));
        mediaFeedData.getUser().setId(bundle.getString(USER_ID));
        mediaFeedData.getUser().setProfilePictureUrl(bundle.getString(USER_PROFILE_PIC_URL));
        mediaFeedData.getUser().setUserName(bundle.getString(USER_USERNAME));
        mediaFeedData.getUser().setWebsiteUrl(bundle.getString(USER_WEBSITE));
        // A Caption is always attached, so callers get an empty text rather than a null caption
        // when the source had none.
        Caption caption = new Caption();
        caption.setText(bundle.getString(IMG_CAPTION));
        Likes likes = new Likes();
        // The bundle must hold IMG_LIKES as a decimal string, as putUserAndImageData writes it. A
        // missing or non-numeric value makes parseInt throw NumberFormatException.
        likes.setCount(Integer.parseInt(bundle.getString(IMG_LIKES)));
        Images images = new Images();
        ImageData imageData = new ImageData();
        imageData.setImageUrl(bundle.getString(IMG_URL));
        images.setStandardResolution(imageData);
        mediaFeedData.setId(bundle.getString(IMG_ID));
        mediaFeedData.setCaption(caption);
        mediaFeedData.setCreatedTime(bundle.getString(IMG_CREATE_TIME));
        mediaFeedData.setLikes(likes);
        mediaFeedData.setImages(images);
        mediaFeedData.setLink(bundle.getString(IMG_LINK));
        mediaFeedData.setUserHasLiked(bundle.getBoolean(IMG_USER_HAS_LIKED));
        mediaFeedData.setType(bundle.getString(IMG_TYPE));
        // Mirrors the writer: video objects are built only when the stored type contains "video".
        // Otherwise getVideos is left unset.
        if (mediaFeedData.getType() != null && mediaFeedData.getType().contains("video")) {
            Videos videos = new Videos();
            VideoData videoData = new VideoData();
            videoData.setUrl(bundle.getString(VID_URL));
            videos.setStandardResolution(videoData);
            mediaFeedData.setVideos(videos);
        }
        mediaFeedData.setType(bundle.getString(IMG_TYPE));
        return mediaFeedData;
    }

    /**
     * Writes only five user fields and no website. Bundles from this method and from the User
     * overload share the same keys, so getUserData reads either one.
     */
    public static Bundle putUserData(UserFeedData userFeedData) {
        Bundle bundle = new Bundle();
        bundle.putString(USER_BIO, userFeedData.getBio());
        bundle.putString(USER_FULLNAME, userFeedData.getFullName());
        bundle.putString(USER_ID, userFeedData.getId());
        bundle.putString(USER_PROFILE_PIC_URL, userFeedData.getProfilePictureUrl());
        bundle.putString(USER_USERNAME, userFeedData.getUserName());
        return bundle;
    }

    /**
     * Reads the same five user keys. The website is never restored here, even from a Bundle made
     * by putUserAndImageData, which does write it.
     */
    public static User getUserData(Bundle bundle) {
        User user = new User();
        user.setBio(bundle.getString(USER_BIO));
        user.setFullName(bundle.getString(USER_FULLNAME));
        user.setId(bundle.getString(USER_ID));
        user.setProfilePictureUrl(bundle.getString(USER_PROFILE_PIC_URL));
        user.setUserName(bundle.getString(USER_USERNAME));
        return user;
    }

    public static Bundle putUserData(User user) {
        Bundle bundle = new Bundle();
        bundle.putString(USER_BIO, user.getBio());
        bundle.putString(USER_FULLNAME, user.getFullName());
        bundle.putString(USER_ID, user.getId());
        bundle.putString(USER_PROFILE_PIC_URL, user.getProfilePictureUrl());
        bundle.putString(USER_USERNAME, user.getUserName());
        return bundle;
    }

    /**
     * Mutes STREAM_MUSIC and sets the static flag. The flag only tracks calls made through these
     * two methods.
     */
    public void mute() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
        mute = true;
    }

    public void unmute() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
        mute = false;
    }

}
