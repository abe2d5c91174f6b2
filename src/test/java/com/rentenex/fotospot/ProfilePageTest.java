/*
 * Tests the profile page that sits at index 1 of each row. The first test takes the first feed
 * row's page and checks the name and spinner it shows at once. It waits for the blurred background
 * bitmap, then swipes to the page so its details load. It follows both links through the intents
 * they start, and rebuilds the page by swiping away and back. The second test turns blur off and
 * hosts standalone pages for searched, private and bare users, checking what each shows.
 */
package com.rentenex.fotospot;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.activities.WebViewInstagramActivty;
import com.rentenex.fotospot.fragments.ImageProfileFragment;

import org.jinstagram.entity.common.User;
import org.jinstagram.entity.users.feed.UserFeedData;
import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The profile page (ImageProfileFragment) of a row. */
public class ProfilePageTest extends AppTestBase {

    @Test
    public void profileShowsTheUserOnceVisibleEndsItsSpinnerWithTheRowAndOpensInstagramAndTheWebsite() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        Fragment feed = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The feed adds its two rows as child fragments once loaded; the first row is the one
        // tested.
        waitUntil(() -> feed.getChildFragmentManager().getFragments().size() == 2);
        Fragment row = feed.getChildFragmentManager().getFragments().get(0);
        // Within a row, child 0 is the item and child 1 the profile page.
        View page = row.getChildFragmentManager().getFragments().get(1).getView();
        assertEquals("Tomás Ortega", text(page, R.id.fragment_image_profile_name_tv));
        // The spinner stays on while the row is still loading.
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_load_progress_bar).getVisibility());
        ImageView back = page.findViewById(R.id.fragment_image_profile_full_image_iv);
        waitUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso batches on the clock
            return back.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(26, ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth()); // scaled and blurred
        ((ViewPager) row.getView()).setCurrentItem(1);
        // The details load only once the profile is the current page, so the bio is awaited after
        // the swipe to page 1.
        waitUntil(() -> text(page, R.id.fragment_image_profile_bio_tv).equals("Trains, trams and ferries."));
        assertEquals("http://tomas-travels.example/", text(page, R.id.fragment_image_profile_website_tv));
        // Posts, followers, following and the button label are joined with spaces so one assertion
        // covers all four; the label reads Following for this user.
        assertEquals("9 2 2 Following", text(page, R.id.fragment_image_profile_posts_tv) + " "
                + text(page, R.id.fragment_image_profile_followers_tv) + " "
                + text(page, R.id.fragment_image_profile_following_tv) + " " + text(page, R.id.button_load_text_view));
        // The done icon replaces the spinner once the row's load ends.
        waitUntil(() -> page.findViewById(R.id.button_load_done_iv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.button_load_progress_bar).getVisibility());

        page.findViewById(R.id.fragment_image_profile_follow_btn).performClick();
        // getNextStartedActivity pops the intent the click started, so each click is checked
        // against its own intent.
        Intent follow = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewInstagramActivty.class.getName(), follow.getComponent().getClassName());
        assertEquals("https://instagram.com/tomas_travels", follow.getStringExtra("url"));
        page.findViewById(R.id.fragment_image_profile_website_tv).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://tomas-travels.example/", site.getDataString());
        // Swiped far enough away, the profile page is rebuilt from its saved state on the way back.
        ((ViewPager) row.getView()).setCurrentItem(4, false);
        // The idle after each jump lets the fragment manager destroy the page at 4 and recreate it
        // on the way back to 1.
        idle();
        ((ViewPager) row.getView()).setCurrentItem(1, false);
        idle();
        View rebuilt = null;
        // The loop keeps the last ImageProfileFragment among the row's children, which is the page
        // shown after the rebuild.
        for (Fragment shown : row.getChildFragmentManager().getFragments()) {
            if (shown instanceof ImageProfileFragment) rebuilt = shown.getView();
        }
        // A different view object proves the page was rebuilt; the checks below show its done
        // state came back.
        assertNotSame(page, rebuilt);
        assertEquals(View.VISIBLE, rebuilt.findViewById(R.id.button_load_done_iv).getVisibility());
        assertEquals(View.GONE, rebuilt.findViewById(R.id.button_load_progress_bar).getVisibility());
    }

    @Test
    public void blurOffColoursTheBackgroundAndOthersShowFollowOrPrivate() throws Exception {
        ((MainApplication) app()).getSettings().setBlur(false);
        // The start happens after blur is switched off, so the pages built below read the new
        // setting.
        MainActivity main = startMain(TOKEN).get();
        View tomas = host(main, "tomas");
        ImageView back = tomas.findViewById(R.id.fragment_image_profile_full_image_iv);
        // With blur off, the background becomes a plain colour other than 0xFF424242 and no image
        // is drawn.
        waitUntil(() -> ((ColorDrawable) back.getBackground()).getColor() != 0xFF424242);
        assertNull(back.getDrawable());

        View leo = host(main, "urban");
        waitUntil(() -> text(leo, R.id.fragment_image_profile_bio_tv).equals("Ink, wash and city corners."));
        // A public user not followed shows Follow on the button.
        assertEquals("Follow", text(leo, R.id.button_load_text_view));

        View hana = host(main, "quiet");
        waitUntil(() -> text(hana, R.id.fragment_image_profile_bio_tv).equals("User is private"));
        assertEquals("Follow", text(hana, R.id.button_load_text_view));
        // A private user shows the error icon, and tapping its website text starts no activity.
        assertEquals(View.VISIBLE, hana.findViewById(R.id.button_load_error_iv).getVisibility());
        hana.findViewById(R.id.fragment_image_profile_website_tv).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // A bare user with only id 9999 set ends with the error icon shown and an empty bio.
        User nobody = new User();
        nobody.setId("9999");
        View unknown = host(main, nobody);
        waitUntil(() -> unknown.findViewById(R.id.button_load_error_iv).getVisibility() == View.VISIBLE);
        assertEquals("", text(unknown, R.id.fragment_image_profile_bio_tv));
    }

    /** The first user found, on a profile page hosted as the user search row makes it. */
    private static View host(MainActivity main, String query) throws Exception {
        // searchUser runs the search directly through the app's Instagram instance; the first hit
        // is stored with putUserData and read back as the User the page is built from.
        UserFeedData user = main.getInstagramInstance().searchUser(query).getUserList().get(0);
        return host(main, MainApplication.getUserData(MainApplication.putUserData(user)));
    }

    private static View host(MainActivity main, User user) {
        // The page is built with TYPE_OTHER and the user's own id, then hosted in main, and its
        // view is returned.
        return host(main, ImageProfileFragment.newInstance(user, ImageProfileFragment.TYPE_OTHER, user.getId())).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
