/*
 * Tests the profile tab, whose pager holds the signed-in user's first image, then the profile
 * page, then the remaining images. It checks the initial 9 pages and which captions are loaded
 * around the current page. It also checks that the user's own profile hides the follow button,
 * that paging near the end grows the adapter to 11, and that switching to the Stack effect moves
 * pages sideways. A second test waits for the connection error with a rejected token.
 */
package com.rentenex.fotospot;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.fragments.ImageFragment;
import com.rentenex.fotospot.fragments.ImageProfileFragment;
import com.rentenex.fotospot.main_fragments.ProfileFragment;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTestBase {

    @Test
    public void profileShowsFirstImageThenTheProfileThenTheRestAndPagesNearTheEnd() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        Fragment profile = open(main, 2);
        assertTrue(profile instanceof ProfileFragment);
        ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.fragment_profile_vertical_pager);
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(9, pager.getAdapter().getCount());
        // Only the pages the pager currently holds have views, so at page 0 just the first caption
        // is present.
        waitUntil(() -> captions(profile).equals(new TreeSet<>(Arrays.asList("Morning light over the river"))));
        View me = null;
        for (Fragment f : profile.getChildFragmentManager().getFragments()) {
            if (f instanceof ImageProfileFragment) me = f.getView();
        }
        assertEquals("Maya Lindqvist", ((TextView) me.findViewById(R.id.fragment_image_profile_name_tv)).getText().toString());
        // The follow button is hidden on the user's own profile.
        assertEquals(View.GONE, me.findViewById(R.id.fragment_image_profile_follow_btn).getVisibility());
        pager.setCurrentItem(2, false);
        // At page 2 the pager holds the image pages on either side, so both their captions show.
        waitUntil(() -> captions(profile).equals(new TreeSet<>(Arrays.asList("Coffee and pastel de nata", "Harbour at dusk"))));
        // Triggers paging from index 3 through the base helper, retrying after a failed try.
        nextPageAfterAFailedTry(i -> pager.setCurrentItem(i, false), () -> pager.getAdapter().getCount(), 3);
        assertEquals(11, pager.getAdapter().getCount());
        // A newly picked effect (Stack) moves this horizontal pager's pages sideways.
        ((MainApplication) main.getApplication()).getSettings().setTransitionEffect(10);
        // updateTransformer applies the effect set just before; index 10 is StackTrans in
        // MainApplication.getTrans.
        main.updateTransformer();
        // ViewPager exposes no getter for its transformer, so the private field is read by
        // reflection.
        Field transformer = ViewPager.class.getDeclaredField("mPageTransformer");
        transformer.setAccessible(true);
        View page = new View(main);
        page.layout(0, 0, 200, 400);
        ((ViewPager.PageTransformer) transformer.get(pager)).transformPage(page, 0.5f);
        // At position 0.5 a 200-wide page ends 100 to the left, which is -width × position.
        assertEquals(-100f, page.getTranslationX(), 0.01f);
        assertEquals(0f, page.getTranslationY(), 0.01f);
    }

    @Test
    public void profileShowsTheConnectionErrorWhenTheCallFails() throws Exception {
        Fragment profile = open(startMain("bad-token").get(), 2);
        TextView loading = (TextView) profile.getView().findViewById(R.id.fragment_profile_loading_tv);
        waitUntil(() -> loading.getText().toString().equals("Error check your internet connection!"));
    }


    /** Captions of the image pages the pager currently holds. */
    private static Set<String> captions(Fragment parent) {
        // A sorted set makes the comparison independent of fragment order and of duplicate
        // captions.
        Set<String> all = new TreeSet<>();
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            // Fragments whose view is gone or not yet made are skipped.
            if (f instanceof ImageFragment && f.getView() != null) {
                all.add(((TextView) f.getView().findViewById(R.id.fragment_image_caption_tv)).getText().toString());
            }
        }
        return all;
    }
}
