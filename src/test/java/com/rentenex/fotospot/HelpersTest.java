/*
 * Exercises the application class's static helpers and two small custom views. It covers packing
 * feed items and users and reading them back, dp-to-pixel and screen-size arithmetic, recursive
 * directory deletion, muting the music stream, and a blur transformation. The fields helper
 * flattens a feed item into one list, so a whole item can be compared with a single equality
 * check.
 */
package com.rentenex.fotospot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.view.View;

import com.rentenex.fotospot.database.MyInstagram;
import com.rentenex.fotospot.image_transformers.BlurTrans;
import com.rentenex.fotospot.views.ButtonLoad;
import com.rentenex.fotospot.views.SearchBar;

import org.jinstagram.auth.model.Token;
import org.jinstagram.entity.common.User;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.entity.users.feed.UserFeedData;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HelpersTest extends AppTestBase {

    /**
     * Lists the user's values and the item's values in a fixed order. The last entry, index 13, is
     * the standard-resolution video URL, or null for an image, so both kinds of item fit the same
     * list.
     */
    private static List<Object> fields(MediaFeedData m) {
        User u = m.getUser();
        return Arrays.asList(u.getId(), u.getUserName(), u.getFullName(), u.getBio(), u.getProfilePictureUrl(), u.getWebsiteUrl(),
                m.getId(), m.getCreatedTime(), m.getLink(), m.getType(), m.isUserHasLiked(), m.getLikes().getCount(),
                m.getImages().getStandardResolution().getImageUrl(),
                m.getVideos() == null ? null : m.getVideos().getStandardResolution().getUrl());
    }

    @Test
    public void mediaAndUsersSurviveTheBundleRoundTrips() throws Exception {
        MyInstagram ig = new MyInstagram(new Token(TOKEN, null), app());
        List<MediaFeedData> recent = ig.getRecentMediaFeed("1002").getData();
        // The first item of user 1002's recent feed is an image and the second is a video, as the
        // id check below confirms.
        MediaFeedData image = recent.get(0), video = recent.get(1);
        assertEquals(Arrays.asList("3101_1002", "3102_1002"), Arrays.asList(image.getId(), video.getId()));
        // Clearing the caption first shows that a missing caption comes back as a caption with
        // empty text, not as a failure.
        video.setCaption(null);
        MediaFeedData back = MainApplication.getUserAndImageData(MainApplication.putUserAndImageData(video));
        assertEquals(fields(video), fields(back));
        assertTrue(fields(back).get(13).toString().endsWith("/media/clip.mp4"));
        assertEquals("", back.getCaption().getText());
        back = MainApplication.getUserAndImageData(MainApplication.putUserAndImageData(image));
        assertEquals(fields(image), fields(back));
        assertEquals(image.getCaption().getText(), back.getCaption().getText());
        assertTrue(back.isUserHasLiked());

        UserFeedData found = ig.searchUser("tomas").getUserList().get(0);
        User user = MainApplication.getUserData(MainApplication.putUserData(found));
        assertEquals(Arrays.asList(found.getId(), found.getUserName(), found.getFullName(), found.getBio(), found.getProfilePictureUrl()),
                Arrays.asList(user.getId(), user.getUserName(), user.getFullName(), user.getBio(), user.getProfilePictureUrl()));
        // A user that has already been read back can be packed again. A packed feed item can also
        // be read as just its user, whose id is the item owner's id.
        assertEquals(found.getUserName(), MainApplication.getUserData(MainApplication.putUserData(user)).getUserName());
        assertEquals(video.getUser().getId(), MainApplication.getUserData(MainApplication.putUserAndImageData(video)).getId());
    }

    @Test
    public void dpAreTruncatedToPixelsAndTheNavigationBarIsWhatTheAppCannotUse() {
        // xxhdpi is a density of 3.0, so 16 dp gives exactly 48 px. hdpi is 1.5, so 7 dp gives
        // 10.5, and the expected 10 shows the fraction is dropped, not rounded.
        RuntimeEnvironment.setQualifiers("xxhdpi");
        assertEquals(48, MainApplication.convertFromDptoPx(app(), 16));
        RuntimeEnvironment.setQualifiers("hdpi");
        assertEquals(10, MainApplication.convertFromDptoPx(app(), 7));

        // The usable size follows the qualifiers at 3 px per dp: 360 by 598 dp is 1080 by 1794 px.
        // The real display is 1080 by 1920, so the missing 126 px is a bar along the bottom, as
        // wide as the screen.
        screen("w360dp-h598dp-xxhdpi", 1080, 1920);
        assertEquals(new Point(1080, 1794), MainApplication.getAppUsableScreenSize(app()));
        assertEquals(new Point(1080, 1920), MainApplication.getRealScreenSize(app()));
        assertEquals(new Point(1080, 126), MainApplication.getNavigationBarSize(app()));
        // Sideways, 598 dp is 1794 px against a real width of 1920, so the bar is 126 px wide at
        // the side. At 640 dp the width is 1920 px, usable and real sizes match, and no bar is
        // reported.
        screen("w598dp-h360dp-xxhdpi", 1920, 1080);
        assertEquals(new Point(126, 1080), MainApplication.getNavigationBarSize(app()));
        screen("w640dp-h360dp-xxhdpi", 1920, 1080);
        assertNull(MainApplication.getNavigationBarSize(app()));
    }

    /** The usable size follows the qualifiers, the real size the display. */
    private static void screen(String qualifiers, int realWidth, int realHeight) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(realWidth);
        display.setRealHeight(realHeight);
    }

    @Test
    public void deleteDirRemovesATreeButStopsAtAChildItCannotDelete() throws Exception {
        File root = Files.createTempDirectory("del").toFile();
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/f").createNewFile();
        new File(root, "c").createNewFile();
        // This copy lists a child that does not exist. Deletion therefore fails after "a" is
        // removed and before "c" is reached, so it stops at the first failure and reports false.
        File stubborn = new File(root.getPath()) {
            @Override
            public String[] list() {
                return new String[]{"a", "ghost", "c"};
            }
        };
        assertFalse(MainApplication.deleteDir(stubborn));
        assertFalse(new File(root, "a").exists());
        assertTrue(new File(root, "c").exists());
        // A plain File for the same path then removes what is left, including the root.
        assertTrue(MainApplication.deleteDir(root));
        assertFalse(root.exists());
    }

    @Test
    public void muteAndUnmuteSetTheMusicStreamAndTheFlag() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        MainApplication application = MainApplication.getInstance();
        assertFalse(MainApplication.mute);
        // mute and unmute change both the static flag and the system music stream, so the test
        // checks each of them.
        application.mute();
        assertTrue(MainApplication.mute);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        application.unmute();
        assertFalse(MainApplication.mute);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void blurShrinksTheImageAndBlendsTheEdgeBetweenColours() {
        // Builds a 100 by 50 source whose left half is red and right half is blue.
        Bitmap sharp = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(Color.RED);
        for (int x = 50; x < 100; x++) {
            for (int y = 0; y < 50; y++) {
                sharp.setPixel(x, y, Color.BLUE);
            }
        }
        Bitmap blurred = new BlurTrans(app()).transform(sharp);
        // The 100 by 50 source comes out at 40 by 20, a scale of 0.4. Column 20 maps back to
        // source column 50, the red-blue boundary, so its pixel must mix both colours, while the
        // outer columns keep them pure.
        assertEquals(40, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        assertEquals(Color.RED, blurred.getPixel(0, 10));
        assertEquals(Color.BLUE, blurred.getPixel(39, 10));
        int edge = blurred.getPixel(20, 10);
        assertTrue(Color.red(edge) > 40 && Color.blue(edge) > 40);
        // The transformation recycles its input, so the source bitmap cannot be used after the
        // call.
        assertTrue(sharp.isRecycled());
    }

    @Test
    public void buttonLoadSwapsTheSpinnerForDoneOrErrorAndSearchBarGivesItsField() {
        ButtonLoad button = new ButtonLoad(app(), null);
        View spinner = button.findViewById(R.id.button_load_progress_bar);
        View done = button.findViewById(R.id.button_load_done_iv);
        View error = button.findViewById(R.id.button_load_error_iv);
        // A new button shows only the spinner. Each finish or error call hides the other two
        // indicators, so exactly one is visible at a time.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), Arrays.asList(spinner.getVisibility(), done.getVisibility(), error.getVisibility()));
        button.loadFinish();
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), Arrays.asList(spinner.getVisibility(), done.getVisibility(), error.getVisibility()));
        button.loadError();
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), Arrays.asList(spinner.getVisibility(), done.getVisibility(), error.getVisibility()));

        SearchBar bar = new SearchBar(app(), null);
        // The search bar returns the same edit field it inflated as its direct child, not a
        // different view.
        assertSame(bar.findViewById(R.id.searchbar_search_et), bar.getSearchBarTv());
        assertSame(bar, bar.getSearchBarTv().getParent());
    }
}
