/*
 * Drives image and video pages of the feed through their touch handling. The zoom setting decides
 * whether a long press swaps a cropped image for the whole one; a double tap opens the post in a
 * web activity; taps on a video toggle play and pause. The helpers reach the feed's first row, and
 * that row's first page, through nested fragment managers. They also render views to bitmaps to
 * check colours and advance the paused main looper so that delayed image loading and tap timing
 * take effect.
 */
package com.rentenex.fotospot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.activities.WebViewInstagramActivty;
import com.rentenex.fotospot.horizontal_fragments.HorizontalFeedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static android.widget.ImageView.ScaleType.CENTER_CROP;
import static android.widget.ImageView.ScaleType.FIT_CENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Image and video pages (ImageFragment), as page 0 of a row. */
public class ImageFragmentTest extends AppTestBase {

    @Test
    public void zoomOnCropsAndLongPressShowsTheWholeImageUntilRelease() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        View page = firstPage(feedRow(main));
        TextView name = page.findViewById(R.id.fragment_image_username_tv), caption = page.findViewById(R.id.fragment_image_caption_tv),
                counts = page.findViewById(R.id.fragment_image_counts_itv);
        assertEquals("@tomas_travels Ribeira rooftops at sunset", name.getText() + " " + caption.getText());
        // The counts line holds an age in years and a like count of 45. The heart is drawn in the
        // loved colour because the user has liked this post.
        assertTrue(counts.getText().toString().matches(".* years ago .* 45"));
        assertTrue(hasLovedHeart(counts));
        ImageView image = page.findViewById(R.id.fragment_image_main_image_iv);
        View info = page.findViewById(R.id.fragment_image_img_info_relative_layout);
        assertEquals(CENTER_CROP, image.getScaleType());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_image_main_blur_image_iv).getVisibility());
        // Loading completes on the looper's clock, so time is advanced until the progress overlay
        // hides, before any long press is tried.
        waitTicking(() -> page.findViewById(R.id.fragment_image_load_progress_rl).getVisibility() == View.GONE);
        ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
        // With zoom on, a long press shows the whole image, hides the info overlay and vibrates
        // for 30 ms. Lifting the finger restores the crop and the overlay.
        image.performLongClick();
        assertEquals(FIT_CENTER, image.getScaleType());
        assertEquals(View.GONE, info.getVisibility());
        assertTrue(vibrator.isVibrating());
        assertEquals(30, vibrator.getMilliseconds());
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(CENTER_CROP, image.getScaleType());
        assertEquals(View.VISIBLE, info.getVisibility());
        // Time passes before the second long press. With vibration turned off in the settings, the
        // image still switches to the whole view, but the vibrator stays off.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ((MainApplication) app()).getSettings().setVibration(false);
        image.performLongClick();
        assertEquals(FIT_CENTER, image.getScaleType());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void zoomOffFitsOverTheImagesColourAndADoubleTapOpensThePost() throws Exception {
        ((MainApplication) app()).getSettings().setZoom(false);
        MainActivity main = startMain(TOKEN).get();
        View page = firstPage(feedRow(main));
        ImageView image = page.findViewById(R.id.fragment_image_main_image_iv);
        View back = page.findViewById(R.id.fragment_image_main_blur_image_iv);
        assertEquals(FIT_CENTER, image.getScaleType());
        assertEquals(View.VISIBLE, back.getVisibility());
        // The view behind the image ends up filled with a single colour drawable.
        waitUntil(() -> back.getBackground() instanceof ColorDrawable);
        waitTicking(() -> page.findViewById(R.id.fragment_image_load_progress_rl).getVisibility() == View.GONE);
        // Without zoom, a long press leaves the info overlay visible.
        image.performLongClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_image_img_info_relative_layout).getVisibility());
        // Two clicks 300 ms apart are not a double tap and start nothing. Two clicks with no time
        // between them open the post in the web activity, at the server base plus the path for
        // media 3101_1002.
        image.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        image.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        image.performClick();
        image.performClick();
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewInstagramActivty.class.getName(), post.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/p/3101_1002/", post.getStringExtra("url"));
    }

    @Test
    public void videoTapsPlayPauseAndResumeSoundTogglesAndSwipingAwayPauses() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        // Builds a row straight from item 1 of the same feed, the video, at position 0, and hosts
        // it in the activity.
        Fragment row = HorizontalFeedFragment.newInstance(main.getInstagramInstance().getRecentMediaFeed("1002").getData().get(1), 0);
        host(main, row);
        View page = firstPage(row);
        VideoView video = page.findViewById(R.id.fragment_image_main_image_vv);
        View play = page.findViewById(R.id.fragment_image_video_play_iv), cover = page.findViewById(R.id.fragment_image_video_cover_iv);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_image_main_image_iv).getVisibility());
        assertFalse(hasLovedHeart(page.findViewById(R.id.fragment_image_counts_itv)));
        // A tap before the player is prepared does nothing. Calling the captured prepared listener
        // by hand marks the video ready and shows the play button; after that, taps alternate
        // between playing and pausing.
        tap(video);
        assertFalse(video.isPlaying());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.VISIBLE, play.getVisibility());
        tap(video);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        tap(video);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        tap(video);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, play.getVisibility());

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        View sound = page.findViewById(R.id.fragment_image_video_sound_iv);
        assertEquals(View.VISIBLE, sound.getVisibility());
        // The sound button mutes and then unmutes the music stream together with the static flag.
        sound.performClick();
        assertTrue(MainApplication.mute && audio.isStreamMute(AudioManager.STREAM_MUSIC));
        sound.performClick();
        assertFalse(MainApplication.mute || audio.isStreamMute(AudioManager.STREAM_MUSIC));

        ((ViewPager) row.getView()).setCurrentItem(1);
        idle();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    private static Fragment feedRow(MainActivity main) throws Exception {
        Fragment feed = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The feed adds its row fragments after loading, so this waits for both before taking the
        // first.
        waitUntil(() -> feed.getChildFragmentManager().getFragments().size() == 2);
        return feed.getChildFragmentManager().getFragments().get(0);
    }

    private static View firstPage(Fragment row) {
        return row.getChildFragmentManager().getFragments().get(0).getView();
    }

    /** Renders the counts line and looks for the loved heart's colour. */
    private static boolean hasLovedHeart(TextView counts) {
        // createBitmap throws for a zero width or height, so the counts view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(counts.getWidth(), counts.getHeight(), Bitmap.Config.ARGB_8888);
        counts.draw(new Canvas(bitmap));
        int loved = app().getResources().getColor(R.color.heart_loved);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only an exact pixel match with the loved colour counts.
                if (bitmap.getPixel(x, y) == loved) return true;
            }
        }
        return false;
    }

    /** Picasso delivers its results in batches after a delay of the (paused) clock, so let time pass. */
    private static void waitTicking(Callable<Boolean> condition) throws Exception {
        waitUntil(() -> {
            // Each check first advances the main looper by 250 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.call();
        });
    }

    /** A down and an up, then time enough that the next tap is not a double tap. */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
