/*
 * Tests the three kinds of horizontal row: feed, tag search and user search. Each row starts with
 * the item, then its user's profile. The feed and tag rows fetch the user's media only after the
 * first swipe past page 0, while the user row loads at once. Shared helpers check the first two
 * pages, the deferred load after a failed offline try, and paging near the end without uncaught
 * exceptions. They also check that tapping an avatar scrolls only its own row back to the profile.
 */
package com.rentenex.fotospot;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.fragments.ImageFragment;
import com.rentenex.fotospot.fragments.ImageProfileFragment;
import com.rentenex.fotospot.horizontal_fragments.HorizontalSearchTagFragment;
import com.rentenex.fotospot.horizontal_fragments.HorizontalSearchUserFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A row: the item, its user's profile, then that user's media, paged near the end; avatars scroll back to the profile. */
public class RowTest extends AppTestBase {

    @Test
    public void feedRowLoadsTheUsersMediaAfterTheFirstSwipeAndOnlyItsOwnAvatarsScrollBack() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        Fragment feed = main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> feed.getChildFragmentManager().getFragments().size() == 2);
        Fragment row = feed.getChildFragmentManager().getFragments().get(0);
        // A row's root view is its ViewPager.
        ViewPager pager = (ViewPager) row.getView();
        checkItemThenProfile(row);
        // Waiting and idling shows that no load starts by itself: the row still has just its two
        // pages.
        Thread.sleep(300);
        idle();
        assertEquals(2, pager.getAdapter().getCount());
        loadsOnTheFirstSwipeOnline(pager);
        pagesNearTheEndWithoutCrashing(pager, 10);
        ViewPager otherRow = (ViewPager) feed.getChildFragmentManager().getFragments().get(1).getView();
        // Tapping the avatar returns this row to the profile page while the second feed row stays
        // at 0.
        tapAvatar(row);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0, otherRow.getCurrentItem());
    }

    @Test
    public void tagRowLoadsAfterTheFirstSwipe() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        // The tag row is built from the first recent media of the sunset tag and hosted by the
        // base helper.
        Fragment row = host(main, HorizontalSearchTagFragment.newInstance(
                main.getInstagramInstance().getRecentMediaTags("sunset").getData().get(0)));
        assertTrue(row instanceof HorizontalSearchTagFragment);
        ViewPager pager = (ViewPager) row.getView();
        checkItemThenProfile(row);
        loadsOnTheFirstSwipeOnline(pager);
        pagesNearTheEndWithoutCrashing(pager, 10);
        tapAvatar(row);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void userSearchRowLoadsAtOnce() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        Fragment row = host(main, HorizontalSearchUserFragment.newInstance(
                main.getInstagramInstance().searchUser("tomas").getUserList().get(0)));
        ViewPager pager = (ViewPager) row.getView();
        // Reaching 9 pages without any swipe shows the user row loads immediately.
        waitUntil(() -> pager.getAdapter().getCount() == 9);
        checkItemThenProfile(row);
        pagesNearTheEndWithoutCrashing(pager, 9);
        tapAvatar(row);
        assertEquals(1, pager.getCurrentItem());
        // A rebuilt view keeps the items and loads none again.
        rebuildView(main, row);
        finishTasks();
        // 10 is the 9 loaded at once plus the one page added by the paging check.
        assertEquals(10, ((ViewPager) row.getView()).getAdapter().getCount());
    }

    /** A first load that fails adds nothing, and the next swipe past page 0 loads the user's media. */
    private static void loadsOnTheFirstSwipeOnline(ViewPager pager) throws Exception {
        // The swipe happens while offline, so the load fails and the row keeps its two pages.
        offline(() -> pager.setCurrentItem(1));
        assertEquals(2, pager.getAdapter().getCount());
        // Going back to 0 and forward again makes a fresh first swipe past page 0, which now
        // loads.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        waitUntil(() -> pager.getAdapter().getCount() == 10);
    }

    /** Page 0 is user 1002's newest item, page 1 his profile. */
    private static void checkItemThenProfile(Fragment row) {
        List<Fragment> pages = row.getChildFragmentManager().getFragments();
        assertTrue(pages.get(0) instanceof ImageFragment && pages.get(1) instanceof ImageProfileFragment);
        assertEquals("Ribeira rooftops at sunset", text(pages.get(0), R.id.fragment_image_caption_tv));
        assertEquals("Tomás Ortega", text(pages.get(1), R.id.fragment_image_profile_name_tv));
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Page size - 6 fetches the next page, again after a failed try; with all 9 items in, the next trigger finds no next page. */
    private static void pagesNearTheEndWithoutCrashing(ViewPager pager, int count) throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are collected instead of ending the run; the old handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            nextPageAfterAFailedTry(pager::setCurrentItem, () -> pager.getAdapter().getCount(), 2);
            assertEquals(count + 1, pager.getAdapter().getCount());
            // Page 3 triggers paging again, but with no next page left nothing is added;
            // deliverAll runs whatever the trigger queued.
            pager.setCurrentItem(3);
            deliverAll();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        // Comparing the string shows any collected crashes in the failure message.
        assertEquals("[]", crashes.toString());
        assertEquals(count + 1, pager.getAdapter().getCount());
    }

    private static void tapAvatar(Fragment row) {
        // Only the first image page with a view is tapped; the return stops after one tap.
        for (Fragment page : row.getChildFragmentManager().getFragments()) {
            if (page instanceof ImageFragment && page.getView() != null) {
                page.getView().findViewById(R.id.fragment_image_profile_pic_civ).performClick();
                idle();
                return;
            }
        }
    }
}
